/*
 * Holds one row of the SCORE table as ScoreDao reads and writes it: a user's score and position on
 * a leaderboard view, with the user's display name and profile image URL copied in.
 * leaderboardViewId is a plain id, with no related object loaded through it. Every field is a
 * boxed type that nothing checks, so any of them may be null.
 */
package co.midalor.sdk.internal.dao;

public class Score {

    /**
     * Null until ScoreDao.updateKeyAfterInsert stores the row id SQLite assigned on insert.
     */
    private Long id;
    private String userUuid;
    private String userDisplayName;
    private String userProfileImageUrl;
    private Integer score;
    private Integer position;
    private Long leaderboardViewId;

    /**
     * ScoreDao.readEntity uses this constructor and then fills the fields from a cursor.
     */
    public Score() {
    }

    /**
     * Sets all seven fields at once, in the same order as the SCORE columns.
     */
    public Score(Long id, String userUuid, String userDisplayName, String userProfileImageUrl, Integer score,
            Integer position, Long leaderboardViewId) {
        this.id = id;
        this.userUuid = userUuid;
        this.userDisplayName = userDisplayName;
        this.userProfileImageUrl = userProfileImageUrl;
        this.score = score;
        this.position = position;
        this.leaderboardViewId = leaderboardViewId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserUuid() {
        return userUuid;
    }

    public void setUserUuid(String userUuid) {
        this.userUuid = userUuid;
    }

    public String getUserDisplayName() {
        return userDisplayName;
    }

    public void setUserDisplayName(String userDisplayName) {
        this.userDisplayName = userDisplayName;
    }

    public String getUserProfileImageUrl() {
        return userProfileImageUrl;
    }

    public void setUserProfileImageUrl(String userProfileImageUrl) {
        this.userProfileImageUrl = userProfileImageUrl;
    }

    public Integer getScore() {
        return score;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Long getLeaderboardViewId() {
        return leaderboardViewId;
    }

    public void setLeaderboardViewId(Long leaderboardViewId) {
        this.leaderboardViewId = leaderboardViewId;
    }
}
