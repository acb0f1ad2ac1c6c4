/*
 * Chooses a layout strategy from a value such as "type arg1 arg2" and hands it to the concrete
 * view builder before the view is built. It reports High priority, and its only effect happens in
 * onPreBuildView.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.text.TextUtils;

import co.midalor.xmlscene.attr.AttributePriority;
import co.midalor.xmlscene.attr.IXMLScenePrioritizedAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IStrategizedLayout;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.layout.LayoutType;

public class PLayoutAttribute implements IXMLScenePrioritizedAttribute {

	private LayoutType layoutType;
	private String attributes = null;

	@Override
	public AttributePriority getPriority() {
		return AttributePriority.High;
	}

	@Override
	public void setupValue(String value) {
		value = value.trim();
		if (!TextUtils.isEmpty(value)) {
			// The first space-separated token names the layout type and the trimmed rest is kept
			// as its arguments: "X a b" looks up "X" and keeps "a b". An unknown type leaves
			// layoutType null and attributes untouched.
			String[] args = value.split(" ");
			if (args.length > 0) {
				layoutType = LayoutType.findTypeByName(args[0]);
				if (layoutType != null) {
					attributes = value.substring(args[0].length()).trim();
				}
			}
		}
	}

	@Override
	public void apply(Context context, XMLSceneViewBuilder xmlSceneViewBuilder) {
	}

	@Override
	public void onPreBuildView(Context context,
			IXMLSceneConcreteViewBuilder parentBuilder,
			IXMLSceneConcreteViewBuilder concreteViewBuilder) {
		// Builders that do not implement IStrategizedLayout get no strategy from this attribute.
		if (layoutType != null && concreteViewBuilder instanceof IStrategizedLayout) {
			((IStrategizedLayout) concreteViewBuilder).setLayoutStrategy(layoutType.getLayoutStrategy(attributes));
		}
	}

	@Override
	public void apply(BuildingResult buildingResult) {
	}
}
