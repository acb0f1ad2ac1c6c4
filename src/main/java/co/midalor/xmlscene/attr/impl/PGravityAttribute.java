/*
 * Turns a '|'-separated gravity string into Android Gravity flags and sets them on a built
 * LinearLayout. Other views are ignored, and the pre-build hook and the builder hook are empty.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

public class PGravityAttribute implements IXMLSceneAttribute {

	private int gravity = 0;

	@Override
	public void setupValue(String value) {
		// Blank or whitespace-only text keeps the previously parsed gravity, which starts at 0.
		if (!TextUtils.isEmpty(value)) {
			String trimmed = value.trim();
			if (!TextUtils.isEmpty(trimmed)) {
				gravity = gravityFromString(trimmed);
			}
		}
	}

	@Override
	public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder pBuilder, IXMLSceneConcreteViewBuilder builder) {
	}

	@Override
	public void apply(BuildingResult bResult) {
		if (bResult == null) {
			return;
		}
		if (bResult.view instanceof LinearLayout) {
			((LinearLayout) bResult.view).setGravity(gravity);
		}
	}

	/**
	 * Lower-cases the text, splits it on '|', trims each part and ORs in the matching flags, so
	 * "Left | Center_Vertical" gives Gravity.LEFT | Gravity.CENTER_VERTICAL. Unknown parts add
	 * nothing, and null gives 0.
	 */
	public static int gravityFromString(String s) {
		int result = 0;
		if (s != null) {
			String[] parts = s.toLowerCase().split("\\|");
			for (String part : parts) {
				part = part.trim();
				switch (part) {
					case GravityConstants.LEFT:
						result |= Gravity.LEFT;
						break;
					case GravityConstants.RIGHT:
						result |= Gravity.RIGHT;
						break;
					case GravityConstants.CENTER:
						// CENTER already includes both center axes, so combining it with
						// center_horizontal or center_vertical changes nothing.
						result |= Gravity.CENTER;
						break;
					case GravityConstants.TOP:
						result |= Gravity.TOP;
						break;
					case GravityConstants.BOTTOM:
						result |= Gravity.BOTTOM;
						break;
					case GravityConstants.CENTER_HORIZONTAL:
						result |= Gravity.CENTER_HORIZONTAL;
						break;
					case GravityConstants.CENTER_VERTICAL:
						result |= Gravity.CENTER_VERTICAL;
						break;
				}
			}
		}
		return result;
	}

	@Override
	public void apply(Context context, XMLSceneViewBuilder builder) {
	}

	/**
	 * The accepted lower-case keywords; the switch in gravityFromString needs them to be
	 * compile-time string constants.
	 */
	private static final class GravityConstants {
		public static final String CENTER = "center";

		public static final String CENTER_HORIZONTAL = "center_horizontal";

		public static final String CENTER_VERTICAL = "center_vertical";

		public static final String LEFT = "left";

		public static final String RIGHT = "right";

		public static final String TOP = "top";

		public static final String BOTTOM = "bottom";
	}
}
