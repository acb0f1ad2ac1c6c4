/*
 * Carries the connectedMessage text from scene markup to connect widgets. Only onPreBuildView
 * acts: it hands the stored message to the builder when that builder is one of four connect widget
 * types and ignores all others, while both apply methods do nothing. setupValue has to run before
 * the view is built, or the widget receives null.
 */
package co.midalor.sdk.ui.xmlscene.attr;

import android.content.Context;

import co.midalor.sdk.ui.xmlscene.builder.widget.FacebookConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.GoogleConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectFriendsWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectWidget;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * Specifies custom text to be displayed by connect-widget instances
 */

public class ConnectedMessageAttribute implements IXMLSceneAttribute {

	private static final String TAG = "ConnectedMessageAttribute";

	public static final String ATTRIBUTE_NAME = "connectedMessage";

	private String message;

	@Override
	public void apply(Context context, XMLSceneViewBuilder builder) {
	}

	@Override
	public void apply(BuildingResult buildingResult) {
	}

	@Override
	public void setupValue(String message) {
		// Stored unchanged; null or empty values are passed on as they are.
		this.message = message;
	}

	@Override
	public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder rootBuilder,
			IXMLSceneConcreteViewBuilder builder) {
		// The first matching instanceof branch wins, so RaveConnectFriendsWidget is checked ahead
		// of RaveConnectWidget; if one extends the other, keep that order.
		if (builder instanceof FacebookConnectWidget) {
			((FacebookConnectWidget) builder).setConnectedMessage(message);
		} else if (builder instanceof GoogleConnectWidget) {
			((GoogleConnectWidget) builder).setConnectedMessage(message);
		} else if (builder instanceof RaveConnectFriendsWidget) {
			((RaveConnectFriendsWidget) builder).setConnectedMessage(message);
		} else if (builder instanceof RaveConnectWidget) {
			((RaveConnectWidget) builder).setConnectedMessage(message);
		}
	}
}
