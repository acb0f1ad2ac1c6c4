/*
 * Lists the members of one group and keeps the key for its getter.
 */
package co.midalor.sdk.internal.net.action.v2.groups;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;

/**
 * GET groups/{key}/members
 */
public class GetGroupMembers extends AbsNetworkAction<Void> {
    private static final long serialVersionUID = 1L;

    private String mGroupKey;

    public GetGroupMembers(String groupKey) {
        // Example: key g1 gives g1/members, without the member uuid that GetGroupMember adds.
        super(groupKey + "/members", ActionMethod.GET);
        mGroupKey = groupKey;
    }

    public String getGroupKey() {
        return mGroupKey;
    }
}
