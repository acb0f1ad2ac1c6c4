/*
 * Lists a group's join invites; the key stays on the action for its getter.
 */
package co.midalor.sdk.internal.net.action.v2.groups;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;

/**
 * GET groups/{key}/invites
 */
public class GetGroupJoinInvites extends AbsNetworkAction<Void> {
    private static final long serialVersionUID = 1L;

    private String mGroupKey;

    public GetGroupJoinInvites(String groupKey) {
        // Example: key g1 gives g1/invites under the groups segment.
        super(groupKey + "/invites", ActionMethod.GET);
        mGroupKey = groupKey;
    }

    public String getGroupKey() {
        return mGroupKey;
    }
}
