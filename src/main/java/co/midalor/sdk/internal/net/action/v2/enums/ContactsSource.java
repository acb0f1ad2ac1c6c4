/*
 * Maps each contacts source to an optional postfix that extends a request path, and lets a caller
 * attach an extra-data string to a constant and read it back.
 */
package co.midalor.sdk.internal.net.action.v2.enums;

import android.text.TextUtils;

public enum ContactsSource {
    GG(null),
    FACEBOOK("facebook"),
    GOOGLE("google_id"),
    CONTACTS(null);
    
    private String mExtraData;
    private final String mPostfix;

    private ContactsSource(String postfix) {
        this.mPostfix = postfix;
    }

    public String getPathWithSource(String path) {
        // A null or empty postfix, as for GG and CONTACTS, returns path as is; GOOGLE turns path p
        // into p/google_id.
        if (TextUtils.isEmpty(this.mPostfix)) {
            return path;
        }
        StringBuilder sb = new StringBuilder(path);
        sb.append("/");
        sb.append(this.mPostfix);
        return sb.toString();
    }

    public String getExtraData() {
        return this.mExtraData;
    }

    public ContactsSource setExtraData(String extraData) {
        this.mExtraData = extraData;
        return this;
    }
}
