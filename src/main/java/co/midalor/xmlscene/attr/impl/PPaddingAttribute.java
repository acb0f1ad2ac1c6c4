/*
 * Reads up to four padding values in dp from the attribute value and applies them to the built
 * view in pixels.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import co.midalor.xmlscene.attr.AttrUtil;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

public class PPaddingAttribute implements IXMLSceneAttribute {

	private static final String PADDING_VALUE_SEPARATOR = ",";
	
	protected float paddingTop;
	protected float paddingBottom;
	protected float paddingRight;
	protected float paddingLeft;

	@Override
	public void setupValue(String value) {
		// Resetting first means parts left out of the value count as 0 rather than keeping values
		// from an earlier call.
		paddingBottom = paddingTop = paddingRight = paddingLeft = 0.f;
		if (TextUtils.isEmpty(value)) {
			return;
		}

		String attr = AttrUtil.removeBraces(value);
		// Parts are read in the order top, left, bottom, right: "4,8" gives top 4 and left 8, with
		// bottom and right 0.
		String[] paddings = attr.split(PADDING_VALUE_SEPARATOR);
		int length = paddings.length;
		if (length > 0) {
			paddingTop = getValue(paddings[0]);
		}

		if (length > 1) {
			paddingLeft = getValue(paddings[1]);
		}

		if (length > 2) {
			paddingBottom = getValue(paddings[2]);
		}

		if (length > 3) {
			paddingRight = getValue(paddings[3]);
		}

	}

	@Override
	public void apply(Context context, XMLSceneViewBuilder xmlSceneViewBuilder) {
	}

	@Override
	public void apply(BuildingResult buildingResult) {
		if (buildingResult == null || buildingResult.view == null) {
			return;
		}

		View view = buildingResult.view;
		Context context = view.getContext();
		// setPadding takes left, top, right, bottom, which differs from the order the parts are
		// parsed in.
		view.setPadding(getDipPadding(context, paddingLeft),
				getDipPadding(context, paddingTop),
				getDipPadding(context, paddingRight),
				getDipPadding(context, paddingBottom));
	}

	protected float getValue(String value) {
		try {
			return Float.valueOf(value);
		} catch (NumberFormatException e) {
			// A part that is not a number counts as 0 instead of failing the whole value.
			return 0;
		}
	}

	private int getDipPadding(Context context, float padding) {
		// The dp value is scaled by display density and truncated: 8 dp at density 1.5 gives 12
		// px, and 3 dp gives 4 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				padding, context.getResources().getDisplayMetrics());
	}

	@Override
	public void onPreBuildView(Context context,
			IXMLSceneConcreteViewBuilder parentBuilder,
			IXMLSceneConcreteViewBuilder concreteViewBuilder) {
		
	}
}
