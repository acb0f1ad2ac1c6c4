package co.midalor.sdk.internal.net.action.v2.enums;

/**
 * The field of a contacts post that carries the values.
 */
public enum ContactsPostField {
    USERNAMES("usernames"),
    EMAILS("emails");

    private final String mJsonName;

    ContactsPostField(String jsonName) {
        mJsonName = jsonName;
    }

    public String getJsonName() {
        return mJsonName;
    }
}
