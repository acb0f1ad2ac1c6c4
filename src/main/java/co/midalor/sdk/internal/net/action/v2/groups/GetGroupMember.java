/*
 * Fetches one member of one group; both the group key and the member uuid stay readable through
 * getters.
 */
package co.midalor.sdk.internal.net.action.v2.groups;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;

/**
 * GET groups/{key}/members/{uuid}
 */
public class GetGroupMember extends AbsNetworkAction<Void> {
    private static final long serialVersionUID = 1L;

    private String mGroupKey;
    private String mUuid;

    public GetGroupMember(String groupKey, String uuid) {
        // Example: key g1 and uuid u2 give g1/members/u2.
        super(groupKey + "/members/" + uuid, ActionMethod.GET);
        mGroupKey = groupKey;
        mUuid = uuid;
    }

    public String getGroupKey() {
        return mGroupKey;
    }

    public String getUuid() {
        return mUuid;
    }
}
