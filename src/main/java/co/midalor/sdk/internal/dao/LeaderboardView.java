/*
 * Entity for a stored leaderboard query: the leaderboard key and the query parameters, plus a
 * lazily loaded list of Score rows whose LeaderboardViewId equals this view's id. The list can
 * load only after LeaderboardViewDao.attachEntity has passed in the session. The first
 * getScoreList call then queries ScoreDao and caches the result until resetScoreList clears it.
 */
package co.midalor.sdk.internal.dao;

import de.greenrobot.dao.DaoException;

import java.util.List;

public class LeaderboardView {

    /**
     * Row id; it is also the value matched against ScoreDao.Properties.LeaderboardViewId when
     * scores are loaded.
     */
    private Long id;
    private String leaderboardKey;
    private Integer qPage;
    private Integer qPageSize;
    private String qUserUuid;
    private Integer qScore;
    private Integer qAdjacent;
    private Boolean qIsFriends;

    /**
     * transient so it is left out of Java serialization; it is set only through __setDaoSession.
     */
    private transient DaoSession daoSession;
    /**
     * null means not loaded yet; getScoreList fills it on first use.
     */
    private List<Score> scoreList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLeaderboardKey() {
        return leaderboardKey;
    }

    public void setLeaderboardKey(String leaderboardKey) {
        this.leaderboardKey = leaderboardKey;
    }

    public Integer getQPage() {
        return qPage;
    }

    public void setQPage(Integer qPage) {
        this.qPage = qPage;
    }

    public Integer getQPageSize() {
        return qPageSize;
    }

    public void setQPageSize(Integer qPageSize) {
        this.qPageSize = qPageSize;
    }

    public String getQUserUuid() {
        return qUserUuid;
    }

    public void setQUserUuid(String qUserUuid) {
        this.qUserUuid = qUserUuid;
    }

    public Integer getQScore() {
        return qScore;
    }

    public void setQScore(Integer qScore) {
        this.qScore = qScore;
    }

    public Integer getQAdjacent() {
        return qAdjacent;
    }

    public void setQAdjacent(Integer qAdjacent) {
        this.qAdjacent = qAdjacent;
    }

    public Boolean getQIsFriends() {
        return qIsFriends;
    }

    public void setQIsFriends(Boolean qIsFriends) {
        this.qIsFriends = qIsFriends;
    }

    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    /**
     * Synchronized together with resetScoreList so that a reset and a load on different threads do
     * not interleave.
     */
    public synchronized List<Score> getScoreList() {
        if (scoreList == null) {
            if (daoSession == null) {
                // Hit for an entity built by hand or never attached by the DAO, since there is no
                // session to query.
                throw new DaoException("Entity is detached from DAO context");
            }
            // The cached list does not follow later changes to scores; call resetScoreList to
            // reload on the next get.
            scoreList = daoSession.getScoreDao().queryBuilder()
                    .where(ScoreDao.Properties.LeaderboardViewId.eq(id)).list();
        }
        return scoreList;
    }

    public synchronized void resetScoreList() {
        scoreList = null;
    }
}
