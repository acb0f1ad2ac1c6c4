/*
 * Holds one row of the RAVE_GROUP table as mutable fields that GroupDao maps to columns by
 * position. Every flag is a Boolean object, so it can be null as well as true or false, and
 * unboxing a null flag throws. Adding or moving a field needs the same change in GroupDao's
 * Properties, createTable, bindValues and readEntity.
 */
package co.midalor.sdk.internal.dao;

public class Group {

    /**
     * Null for a group that has not been inserted; GroupDao.updateKeyAfterInsert sets it from the
     * SQLite row id.
     */
    private Long id;
    private String key;
    private String displayName;
    private Boolean isPrivate;
    private Boolean isVisible;
    private String accountHandle;
    private String appId;
    private Boolean isAdmin;
    /**
     * Kept separate from id, the local row id, and from key; GroupDao stores it in its own
     * GROUP_ID column.
     */
    private String groupId;
    private String scope;
    private Boolean isClosed;
    private Boolean isUserMember;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Boolean getIsPrivate() {
        return isPrivate;
    }

    public void setIsPrivate(Boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public Boolean getIsVisible() {
        return isVisible;
    }

    public void setIsVisible(Boolean isVisible) {
        this.isVisible = isVisible;
    }

    public String getAccountHandle() {
        return accountHandle;
    }

    public void setAccountHandle(String accountHandle) {
        this.accountHandle = accountHandle;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Boolean getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(Boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public Boolean getIsClosed() {
        return isClosed;
    }

    public void setIsClosed(Boolean isClosed) {
        this.isClosed = isClosed;
    }

    public Boolean getIsUserMember() {
        return isUserMember;
    }

    public void setIsUserMember(Boolean isUserMember) {
        this.isUserMember = isUserMember;
    }
}
