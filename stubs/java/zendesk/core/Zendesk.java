// Stand-in for the Zendesk Support SDK (a support desk service, not reachable here): the desk's
// account settings and the identity of the user who talks to it.
package zendesk.core;

import android.content.Context;

public enum Zendesk {
    INSTANCE;

    private String mUrl;
    private Identity mIdentity;

    public void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
        if (zendeskUrl == null || !zendeskUrl.endsWith("/")) {
            throw new IllegalArgumentException("baseUrl must end in /: " + zendeskUrl);
        }
        mUrl = zendeskUrl;
    }

    public boolean isInitialized() {
        return mUrl != null;
    }

    public Identity getIdentity() {
        return mIdentity;
    }

    public void setIdentity(Identity identity) {
        mIdentity = identity;
    }
}
