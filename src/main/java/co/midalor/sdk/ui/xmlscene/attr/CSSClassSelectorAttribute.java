/*
 * Turns a space-separated class list into a CSS selector registered on the built view. setupValue
 * builds a " .a .b" suffix, apply(Context, XMLSceneViewBuilder) records the element name, and
 * apply(BuildingResult) registers name plus suffix. viewName is set only by the builder-stage
 * apply, so that stage must run before the result stage.
 */
package co.midalor.sdk.ui.xmlscene.attr;

import android.content.Context;

import co.midalor.sdk.ui.xmlscene.RaveXMLSceneUtils;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * The space separated CSS classes of a view, selected in CSS as ".name" (with its element name).
 */
public class CSSClassSelectorAttribute implements IXMLSceneAttribute {

	private String selectors;
	private String viewName;

	@Override
	public void setupValue(String value) {
		StringBuilder result = new StringBuilder();
		// Trimming first and splitting on runs of spaces turns "  a  b " into ["a", "b"], giving "
		// .a .b".
		for (String name : value.trim().split(" +")) {
			// An empty value splits into one empty string, which is skipped here, so selectors
			// ends up "".
			if (!name.isEmpty()) {
				result.append(" .").append(name);
			}
		}
		selectors = result.toString();
	}

	@Override
	public void apply(Context context, XMLSceneViewBuilder builder) {
		viewName = builder.getViewName();
	}

	@Override
	public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder parentBuilder,
			IXMLSceneConcreteViewBuilder builder) {
	}

	@Override
	public void apply(BuildingResult buildingResult) {
		if (buildingResult != null && buildingResult.view != null) {
			RaveXMLSceneUtils.addCssSelector(buildingResult.view, viewName + selectors);
		}
	}
}
