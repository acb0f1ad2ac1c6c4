/*
 * Fetches random users of an application, reusing CheckUser.Response because the reply carries a
 * users list.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.users.CheckUser;

/**
 * GET me/applications/{appId}/users/random[?include_online&limit] -> {"data":{"users":[..]}};
 * without an application id, the current application's.
 */
public class GetRandomUsersForApplication extends AbsNetworkAction<Void> {
    private static final long serialVersionUID = 1L;

    public GetRandomUsersForApplication(String applicationId, Boolean includeOnline, Integer limit) {
        // A null id picks application/users/random for the current application; id a1 gives
        // applications/a1/users/random.
        super((applicationId == null ? "application" : "applications/" + applicationId) + "/users/random",
                ActionMethod.GET, CheckUser.Response.class);
        // Null options are left out; a Boolean true is sent as the text true.
        if (includeOnline != null) {
            pQueryMap.put("include_online", includeOnline.toString());
        }
        if (limit != null) {
            pQueryMap.put("limit", limit.toString());
        }
    }
}
