package co.midalor.sdk.ui.xmlscene.builder.widget;

/**
 * The connect-friends widget for the Google plugin.
 */
public class AddGoogleFriendsWidget extends RaveConnectFriendsWidget {

    public AddGoogleFriendsWidget() {
        setPluginKeyName("Google");
    }
}
