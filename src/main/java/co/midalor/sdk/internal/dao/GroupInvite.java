/*
 * Invite row entity: the shared GroupUser fields plus the time the invite was sent.
 */
package co.midalor.sdk.internal.dao;

import java.util.Date;

public class GroupInvite extends GroupUser {

    private Date sentAt;

    public Date getSentAt() {
        return sentAt;
    }

    public void setSentAt(Date sentAt) {
        this.sentAt = sentAt;
    }
}
