/*
 * An attribute that carries no behaviour: setupValue keeps nothing, and both apply overloads and
 * onPreBuildView return without acting, so the element is built unchanged.
 */
package co.midalor.sdk.ui.xmlscene.attr;

import android.content.Context;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * Accepted on scene elements; no widget here takes a value from it.
 */
public class SubjectAttribute implements IXMLSceneAttribute {

	@Override
	public void apply(Context context, XMLSceneViewBuilder builder) {
	}

	@Override
	public void apply(BuildingResult buildingResult) {
	}

	@Override
	public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder rootBuilder, IXMLSceneConcreteViewBuilder builder) {
	}

	@Override
	public void setupValue(String value) {
	}
}
