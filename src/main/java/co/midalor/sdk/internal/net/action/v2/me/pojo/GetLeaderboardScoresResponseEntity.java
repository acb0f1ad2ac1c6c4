/*
 * Holds the scores reply in private fields behind getters and setters; the outer object wraps
 * data, which wraps the Score list.
 */
package co.midalor.sdk.internal.net.action.v2.me.pojo;

import co.midalor.sdk.internal.dao.Score;

import java.io.Serializable;
import java.util.List;

/**
 * {"data":{"scores":[{"user_uuid","user_display_name","user_profile_image_url","score","position"}]}}
 */
public class GetLeaderboardScoresResponseEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null until setData runs, and scores inside it is null until set.
     */
    private ContainerForLeaderboardScores data;

    /**
     * Uses getters and setters rather than public fields, unlike the other reply classes here.
     */
    public ContainerForLeaderboardScores getData() {
        return data;
    }

    public void setData(ContainerForLeaderboardScores data) {
        this.data = data;
    }

    public static class ContainerForLeaderboardScores implements Serializable {
        private static final long serialVersionUID = 1L;

        private List<Score> scores;

        public List<Score> getScores() {
            return scores;
        }

        public void setScores(List<Score> scores) {
            this.scores = scores;
        }
    }
}
