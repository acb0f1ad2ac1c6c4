package co.midalor.sdk.ui.xmlscene.builder.widget;

/**
 * The connect widget for the Phonebook plugin.
 */
public class PhoneBookConnectWidget extends RaveConnectWidget {

    public PhoneBookConnectWidget() {
        setPluginKeyName("Phonebook");
    }
}
