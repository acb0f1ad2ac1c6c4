package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveScore;
import co.midalor.sdk.internal.dao.Score;

/**
 * One row of a leaderboard page, read from the cached score row.
 */
public class RaveScoreImpl implements RaveScore {

    private final Score score;
    private Integer position;

    public RaveScoreImpl(Score score) {
        this.score = score;
        this.position = score.getPosition();
    }

    @Override
    public Integer getScore() {
        return score.getScore();
    }

    @Override
    public String getUserRaveId() {
        return score.getUserUuid();
    }

    @Override
    public Integer getPosition() {
        return position;
    }

    /**
     * Moves the row when a local score is put into the page; the cached row is not changed.
     */
    public void overridePosition(int position) {
        this.position = position;
    }
}
