/*
 * Lets a scene element name a different registered view type to be built. apply(Context,
 * XMLSceneViewBuilder) replaces the builder's view name only when XMLSceneViewFactory has a
 * builder for the given name, so an unknown or empty name leaves the original view type in place;
 * the other hooks do nothing.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.text.TextUtils;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewFactory;

public class PImplementerAttribute implements IXMLSceneAttribute {
	private String implementerName;
	
	@Override
	public void setupValue(String value) {
		implementerName = value;
	}

	@Override
	public void apply(Context context, XMLSceneViewBuilder xmlSceneViewBuilder) {
		if (xmlSceneViewBuilder == null || TextUtils.isEmpty(implementerName)) {
			return;
		}
		if (XMLSceneViewFactory.getInstance().hasBuilderForViewName(implementerName)) {
			xmlSceneViewBuilder.setViewName(implementerName);
		}
	}

	@Override
	public void apply(BuildingResult buildingResult) {
		
	}

	@Override
	public void onPreBuildView(Context context,
			IXMLSceneConcreteViewBuilder parentBuilder,
			IXMLSceneConcreteViewBuilder concreteViewBuilder) {
		
	}

}
