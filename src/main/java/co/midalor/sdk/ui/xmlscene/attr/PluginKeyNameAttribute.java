/*
 * Carries the pluginKeyName value from scene markup to connect widgets. setupValue stores the raw
 * string, and onPreBuildView passes it to the builder when it is a RaveConnectFriendsWidget or a
 * RaveConnectWidget. Other builders are ignored, and both apply methods do nothing.
 */
package co.midalor.sdk.ui.xmlscene.attr;

import android.content.Context;

import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectFriendsWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectWidget;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

public class PluginKeyNameAttribute implements IXMLSceneAttribute {

	private static final String TAG = "ConnectedMessageAttribute";

	public static final String ATTRIBUTE_NAME = "pluginKeyName";

	/**
	 * Holds the plugin key name as given, including null or empty.
	 */
	private String message;

	@Override
	public void apply(Context context, XMLSceneViewBuilder builder) {
	}

	@Override
	public void apply(BuildingResult buildingResult) {
	}

	@Override
	public void setupValue(String message) {
		this.message = message;
	}

	@Override
	public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder rootBuilder,
			IXMLSceneConcreteViewBuilder builder) {
		// The friends widget is checked first, so if it is also a RaveConnectWidget it takes only
		// this branch.
		if (builder instanceof RaveConnectFriendsWidget) {
			((RaveConnectFriendsWidget) builder).setPluginKeyName(message);
		} else if (builder instanceof RaveConnectWidget) {
			((RaveConnectWidget) builder).setPluginKeyName(message);
		}
	}
}
