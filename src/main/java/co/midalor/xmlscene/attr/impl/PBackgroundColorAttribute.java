/*
 * Parses a color string with Color.parseColor and paints it as the built view's background; every
 * other hook is empty.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

public class PBackgroundColorAttribute implements IXMLSceneAttribute {

	private Integer color;

	@Override
	public void setupValue(String value) {
		if (TextUtils.isEmpty(value)) {
			// Null means no color, and apply then leaves the view's background untouched. This
			// covers both empty text and strings that parseColor rejects, such as unknown names.
			color = null;
			return;
		}
		try {
			color = Color.parseColor(value);
		} catch (IllegalArgumentException e) {
			color = null;
		}
	}

	@Override
	public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder pBuilder, IXMLSceneConcreteViewBuilder builder) {
	}

	@Override
	public void apply(BuildingResult bResult) {
		if (color != null && bResult != null && bResult.view != null) {
			bResult.view.setBackgroundColor(color);
		}
	}

	@Override
	public void apply(Context context, XMLSceneViewBuilder builder) {
	}
}
