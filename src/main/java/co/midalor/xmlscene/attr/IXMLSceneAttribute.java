package co.midalor.xmlscene.attr;

import android.content.Context;

import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * One XML attribute of a scene element. setupValue gets the XML value; apply(Context,
 * XMLSceneViewBuilder) runs on the parsed element, onPreBuildView before its view is made and
 * apply(BuildingResult) on the built view.
 */
public interface IXMLSceneAttribute {

    void setupValue(String value);

    void apply(Context context, XMLSceneViewBuilder builder);

    void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder parentBuilder,
            IXMLSceneConcreteViewBuilder builder);

    void apply(BuildingResult buildingResult);
}
