/*
 * Queued action record: an action string and a sent flag, stored by PendingActionDao in the
 * PENDING_ACTION table.
 */
package co.midalor.sdk.internal.dao;

public class PendingAction {

    private Long id;
    private Boolean sent;
    private String action;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getSent() {
        return sent;
    }

    public void setSent(Boolean sent) {
        this.sent = sent;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
