/*
 * Holds one row of the FOLLOWER table as plain mutable fields, with no checks in the setters.
 * FollowerDao reads and writes every field by column position, so adding or reordering a field
 * here needs matching changes to that DAO's Properties, createTable, bindValues and readEntity.
 */
package co.midalor.sdk.internal.dao;

public class Follower {

    /**
     * Null until the row is inserted, after which FollowerDao.updateKeyAfterInsert stores the
     * SQLite row id here; when set, it is bound as the _id column.
     */
    private Long id;
    private String listKey;
    private String type;
    private String raveId;
    private String username;
    private String displayName;
    private String realname;
    private String pImageUrl;
    private String sources;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getListKey() {
        return listKey;
    }

    public void setListKey(String listKey) {
        this.listKey = listKey;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRaveId() {
        return raveId;
    }

    public void setRaveId(String raveId) {
        this.raveId = raveId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public String getPImageUrl() {
        return pImageUrl;
    }

    public void setPImageUrl(String pImageUrl) {
        this.pImageUrl = pImageUrl;
    }

    public String getSources() {
        return sources;
    }

    public void setSources(String sources) {
        this.sources = sources;
    }
}
