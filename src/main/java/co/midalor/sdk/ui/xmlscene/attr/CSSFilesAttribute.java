/*
 * Keeps the raw CSS file list from the XML and, once the view exists, stores it as a view tag
 * under R.id.css_attribute. The builder stage and the pre-build stage do nothing.
 */
package co.midalor.sdk.ui.xmlscene.attr;

import android.content.Context;

import co.midalor.sdk.R;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * Names the CSS files (space separated) a scene loads when the view is built.
 */
public class CSSFilesAttribute implements IXMLSceneAttribute {

	private String cssFiles;

	@Override
	public void setupValue(String value) {
		cssFiles = value;
	}

	@Override
	public void apply(Context context, XMLSceneViewBuilder builder) {
	}

	@Override
	public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder parentBuilder,
			IXMLSceneConcreteViewBuilder builder) {
	}

	@Override
	public void apply(BuildingResult buildingResult) {
		if (buildingResult != null && buildingResult.view != null) {
			// The string is stored exactly as given: it is not trimmed or split, and it may be
			// null if setupValue never ran.
			buildingResult.view.setTag(R.id.css_attribute, cssFiles);
		}
	}
}
