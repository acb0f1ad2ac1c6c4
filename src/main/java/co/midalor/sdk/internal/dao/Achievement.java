/*
 * Holds one achievement row as AchievementDao loads or saves it. Each field maps to one column of
 * the ACHIEVEMENT table and is null when that column is NULL.
 */
package co.midalor.sdk.internal.dao;

public class Achievement {

    /**
     * Null until the entity is inserted; AchievementDao then sets it to the new row id.
     */
    private Long id;
    private String key;
    private String uuid;
    private String name;
    private String description;
    private Integer sorter;
    /**
     * Stored as 0 or 1. A null value means the column was NULL, which is not the same as false.
     */
    private Boolean unlocked;
    private String imageUrl;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getSorter() {
        return sorter;
    }

    public void setSorter(Integer sorter) {
        this.sorter = sorter;
    }

    public Boolean getUnlocked() {
        return unlocked;
    }

    public void setUnlocked(Boolean unlocked) {
        this.unlocked = unlocked;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
