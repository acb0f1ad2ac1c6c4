package co.midalor.sdk.ui.xmlscene.builder.widget;

/**
 * The connect-friends widget for the Facebook plugin.
 */
public class AddFacebookFriendsWidget extends RaveConnectFriendsWidget {

    public AddFacebookFriendsWidget() {
        setPluginKeyName("Facebook");
    }
}
