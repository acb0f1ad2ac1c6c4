/*
 * Member row entity: the shared GroupUser fields plus a role string.
 */
package co.midalor.sdk.internal.dao;

public class GroupMember extends GroupUser {

    private String role;

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
