package co.midalor.sdk.ui.xmlscene.builder.widget;

/**
 * The connect-friends widget for the Phonebook plugin.
 */
public class AddPhoneContactsWidget extends RaveConnectFriendsWidget {

    public AddPhoneContactsWidget() {
        setPluginKeyName("Phonebook");
    }
}
