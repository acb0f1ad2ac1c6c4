/*
 * Lists a group's blocked users; the key stays on the action for its getter.
 */
package co.midalor.sdk.internal.net.action.v2.groups;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;

/**
 * GET groups/{key}/blocked
 */
public class GetGroupBlockedUsers extends AbsNetworkAction<Void> {
    private static final long serialVersionUID = 1L;

    private String mGroupKey;

    public GetGroupBlockedUsers(String groupKey) {
        // Example: key g1 gives g1/blocked, sent as groups/g1/blocked.
        super(groupKey + "/blocked", ActionMethod.GET);
        mGroupKey = groupKey;
    }

    public String getGroupKey() {
        return mGroupKey;
    }
}
