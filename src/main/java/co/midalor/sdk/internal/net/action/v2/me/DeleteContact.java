/*
 * Removes one contact of the current user, keeping its id for the getter.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;

/**
 * DELETE me/contacts/{raveId}
 */
public class DeleteContact extends AbsNetworkAction<Void> {
    private static final long serialVersionUID = 1L;

    private String mRaveId;

    public DeleteContact(String raveId) {
        // Example: id r1 gives contacts/r1, sent as me/contacts/r1.
        super("contacts/" + raveId, ActionMethod.DELETE);
        mRaveId = raveId;
    }

    public String getRaveId() {
        return mRaveId;
    }
}
