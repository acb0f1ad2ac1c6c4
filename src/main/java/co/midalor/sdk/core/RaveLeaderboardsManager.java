/*
 * Declares leaderboard operations: update calls that take a listener, getters for all
 * leaderboards, one leaderboard or a page of scores, and score submission. The per-key getters
 * return single fields of one leaderboard as boxed Integer values.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;

import java.util.List;

public interface RaveLeaderboardsManager {
    void updateLeaderboards(RaveCompletionListener completionListener);

    List<RaveLeaderboard> getLeaderboards();

    RaveLeaderboard getLeaderboard(String key);

    void submitScore(String leaderboardKey, int score, RaveCompletionListener callback);

    List<RaveScore> getLeaderboardScores(RaveLeaderboardsRequest request);

    void updateLeaderboard(String key, RaveCompletionListener callback);

    Integer getHighScore(String key);

    Integer getGlobalPosition(String key);

    Integer getFriendsPosition(String key);
}
