/*
 * Deletes one group; the key is the whole path and is also kept for reading back.
 */
package co.midalor.sdk.internal.net.action.v2.groups;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;

/**
 * DELETE groups/{key}
 */
public class DeleteGroup extends AbsNetworkAction<Void> {
    private static final long serialVersionUID = 1L;

    /**
     * Kept so the key can be read back from the action itself after sending.
     */
    private String mGroupKey;

    public DeleteGroup(String groupKey) {
        super(groupKey + "", ActionMethod.DELETE);
        mGroupKey = groupKey;
    }

    public String getGroupKey() {
        return mGroupKey;
    }
}
