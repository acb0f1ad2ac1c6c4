package co.midalor.sdk.ui.xmlscene.builder.widget;

/**
 * The connect widget for the Google plugin.
 */
public class GoogleConnectWidget extends RaveConnectWidget {

    public GoogleConnectWidget() {
        setPluginKeyName("Google");
    }
}
