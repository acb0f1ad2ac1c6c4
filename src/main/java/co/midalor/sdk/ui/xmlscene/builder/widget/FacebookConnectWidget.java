package co.midalor.sdk.ui.xmlscene.builder.widget;

/**
 * The connect widget for the Facebook plugin.
 */
public class FacebookConnectWidget extends RaveConnectWidget {

    public FacebookConnectWidget() {
        setPluginKeyName("Facebook");
    }
}
