/*
 * Fetches the contacts who use a given application, reusing GetContacts.Response because the reply
 * has the same shape.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;

/**
 * GET me/applications/{appId}/contacts -> {"data":{"contacts":[..]}}: the contacts who use the
 * application.
 */
public class GetFriendsForApplication extends AbsNetworkAction<Void> {
    private static final long serialVersionUID = 1L;

    /**
     * Kept only for getApplicationId; the path already carries the id.
     */
    private String mApplicationId;

    public GetFriendsForApplication(String applicationId) {
        super("applications/" + applicationId + "/contacts", ActionMethod.GET, GetContacts.Response.class);
        mApplicationId = applicationId;
    }

    public String getApplicationId() {
        return mApplicationId;
    }
}
