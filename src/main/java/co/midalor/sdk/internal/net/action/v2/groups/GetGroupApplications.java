/*
 * Lists the applications of one group, keeping the key so it can be read back from the action.
 */
package co.midalor.sdk.internal.net.action.v2.groups;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;

/**
 * GET groups/{key}/applications
 */
public class GetGroupApplications extends AbsNetworkAction<Void> {
    private static final long serialVersionUID = 1L;

    private String mGroupKey;

    public GetGroupApplications(String groupKey) {
        // The key comes first because the groups controller adds the groups segment.
        super(groupKey + "/applications", ActionMethod.GET);
        mGroupKey = groupKey;
    }

    public String getGroupKey() {
        return mGroupKey;
    }
}
