/*
 * Holds the seven fields common to group member, block and invite rows, each a nullable object
 * type. GroupUserDao writes them in this order as statement parameters 1 to 7 and reads them back
 * from cursor offsets 0 to 6.
 */
package co.midalor.sdk.internal.dao;

/** The columns that the group tables of people share: members, blocks, invites and applications. */
public abstract class GroupUser {

    /**
     * Primary key: GroupUserDao.updateKeyAfterInsert overwrites it with the SQLite row id after an
     * insert, and getKey hands it to greenDAO for updates and deletes.
     */
    private Long id;
    private String key;
    private String uuid;
    private String username;
    private String displayName;
    private String name;
    private String profileImageUrl;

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

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }
}
