/*
 * Sets the divider height of a ListView from a named style: none hides the dividers, and
 * single-line draws a 1 dp line. Other views are ignored.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ListView;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

public class PSeparatorStyleAttribute implements IXMLSceneAttribute {

	private enum Style {
		/**
		 * Names are matched case-insensitively, so "Single-Line" also selects SingleLine.
		 */
		None("none"), SingleLine("single-line");

		String styleName;

		Style(String styleName) {
			this.styleName = styleName;
		}
	}

	private Style style = Style.None;

	@Override
	public void setupValue(String value) {
		// An empty or unmatched value keeps the current style, which starts as None.
		if (!TextUtils.isEmpty(value)) {
			for (Style s : Style.values()) {
				if (s.styleName.equalsIgnoreCase(value)) {
					style = s;
				}
			}
		}
	}

	@Override
	public void apply(Context context, XMLSceneViewBuilder xmlSceneViewBuilder) {
	}

	@Override
	public void apply(BuildingResult buildingResult) {
		if (buildingResult == null || buildingResult.view == null
				|| !(buildingResult.view instanceof ListView)) {
			return;
		}
		switch (style) {
		case None:
			((ListView) buildingResult.view).setDividerHeight(0);
			break;

		case SingleLine:

			// 1 dp is scaled by density and truncated: 1 px at density 1.5, and 0 px at density
			// 0.75.
			int dividerHeight = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 1, buildingResult.view
							.getContext().getResources().getDisplayMetrics());

			((ListView) buildingResult.view).setDividerHeight(dividerHeight);

		// SingleLine reaches this case by falling through, and it only breaks.
		default:
			break;
		}
	}

	@Override
	public void onPreBuildView(Context context,
			IXMLSceneConcreteViewBuilder parentBuilder,
			IXMLSceneConcreteViewBuilder concreteViewBuilder) {
		
	}
}
