/*
 * Switches the builder to the "DirectionalViewPager" view name when the value parses as true. A
 * false or null result leaves the view name as it was, and the other hooks do nothing.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;

import co.midalor.xmlscene.attr.AttrUtil;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

public class PPagingEnabledAttribute implements IXMLSceneAttribute {

	private Boolean pagingEnabled;

	@Override
	public void setupValue(String value) {
		this.pagingEnabled = AttrUtil.parseBoolean(value);
	}

	@Override
	public void apply(Context context, XMLSceneViewBuilder xmlSceneViewBuilder) {
		if (pagingEnabled != null && pagingEnabled) {
			xmlSceneViewBuilder.setViewName("DirectionalViewPager");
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
