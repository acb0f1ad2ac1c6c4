/*
 * Keeps the id string from the XML and, once the view exists, stores it as a view tag under a
 * fixed key. Both builder-stage hooks are empty, so only the result-stage apply does anything.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.constants.XMLSceneGlobalConstants;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * Tags the built view with its XML id, which is how scenes find their views.
 */
public class PIdAttribute implements IXMLSceneAttribute {

    protected String id;

    @Override
    public void setupValue(String value) {
        id = value;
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
        // A null result, or a build that made no view, is skipped quietly, so that view simply
        // carries no id.
        if (buildingResult != null && buildingResult.view != null) {
            buildingResult.view.setTag(XMLSceneGlobalConstants.XML_SCENE_VIEW_ID_TAG_KEY, id);
        }
    }
}
