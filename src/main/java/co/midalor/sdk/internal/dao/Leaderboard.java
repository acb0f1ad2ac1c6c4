/*
 * Plain leaderboard record that LeaderboardDao stores one field per column in the LEADERBOARD
 * table. All thirteen fields are nullable object types, and their order matches the column order.
 */
package co.midalor.sdk.internal.dao;

import java.util.Date;

public class Leaderboard {

    /**
     * Primary key; LeaderboardDao.updateKeyAfterInsert writes the SQLite row id here after an
     * insert.
     */
    private Long id;
    private String key;
    private String name;
    private String description;
    /**
     * Stored as an Integer in the SORTER column; no code here interprets its value.
     */
    private Integer sorter;
    /**
     * Kept in the IS_ASC INTEGER column and read back through readBoolean.
     */
    private Boolean isAsc;
    /**
     * version and latestVersion are separate INTEGER columns; nothing in the DAO compares them.
     */
    private Integer version;
    private Integer latestVersion;
    private Integer highScore;
    /**
     * Kept in the HIGH_SCORE_TIMESTAMP INTEGER column and read back through readDate.
     */
    private Date highScoreTimestamp;
    private Integer globalPosition;
    private Integer contactsPosition;
    private Integer entries;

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

    public Boolean getIsAsc() {
        return isAsc;
    }

    public void setIsAsc(Boolean isAsc) {
        this.isAsc = isAsc;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(Integer latestVersion) {
        this.latestVersion = latestVersion;
    }

    public Integer getHighScore() {
        return highScore;
    }

    public void setHighScore(Integer highScore) {
        this.highScore = highScore;
    }

    public Date getHighScoreTimestamp() {
        return highScoreTimestamp;
    }

    public void setHighScoreTimestamp(Date highScoreTimestamp) {
        this.highScoreTimestamp = highScoreTimestamp;
    }

    public Integer getGlobalPosition() {
        return globalPosition;
    }

    public void setGlobalPosition(Integer globalPosition) {
        this.globalPosition = globalPosition;
    }

    public Integer getContactsPosition() {
        return contactsPosition;
    }

    public void setContactsPosition(Integer contactsPosition) {
        this.contactsPosition = contactsPosition;
    }

    public Integer getEntries() {
        return entries;
    }

    public void setEntries(Integer entries) {
        this.entries = entries;
    }
}
