package co.midalor.sdk.ui.xmlscene.attr;

import android.content.Context;

import co.midalor.sdk.ui.xmlscene.RaveXMLSceneUtils;
import co.midalor.xmlscene.attr.impl.PIdAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * The XML id, which also selects the view in CSS as "#id" (and by its element name).
 */
public class CSSIdSelectorAttribute extends PIdAttribute {

	private String viewName;

	@Override
	public void apply(Context context, XMLSceneViewBuilder builder) {
		viewName = builder.getViewName();
	}

	@Override
	public void apply(BuildingResult buildingResult) {
		super.apply(buildingResult);
		if (buildingResult != null && buildingResult.view != null && id != null) {
			RaveXMLSceneUtils.addCssSelector(buildingResult.view, viewName + " #" + id.trim());
		}
	}
}
