package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.view.View;

import co.midalor.xmlscene.IOnTapListenerProvider;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * Sends taps on the view to the listener registered under the given name. The name is looked up
 * at each tap, so listeners registered after the scene is built are found too.
 */
public class POnTapAttribute implements IXMLSceneAttribute {

    private String listenerName;

    @Override
    public void setupValue(String value) {
        listenerName = value;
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
        if (buildingResult == null || buildingResult.view == null || buildingResult.builder == null) {
            return;
        }
        final IOnTapListenerProvider provider = buildingResult.builder.getOnTapListenerProvider();
        if (provider == null) {
            return;
        }
        buildingResult.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View.OnClickListener listener = provider.getListenerByName(listenerName);
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }
}
