/*
 * Robolectric test in which two players submit scores to a new leaderboard, then read its high
 * score, position and a page of scores. SocialTestSupport supplies the social server, whose graph
 * holds every submitted score. After each submission, submit waits until the graph shows it, so
 * later reads see both scores.
 */
package co.midalor.sdk;

import static org.junit.Assert.assertEquals;

import co.midalor.sdk.core.RaveLeaderboardsRequest;
import co.midalor.sdk.core.RaveScore;
import co.midalor.sdk.internal.cache.RaveMeCache;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardsTest extends SocialTestSupport {

    /**
     * Waits for the submit callback and then polls the graph's scores map (leaderboard key to
     * player id to score) until this player's entry appears; getOrDefault covers a leaderboard
     * with no scores yet.
     */
    private static void submit(String key, int score) throws Exception {
        ok(l -> MidaLor.leaderboardsManager.submitScore(key, score, l));
        Map<String, Map<String, Integer>> scores = social().graph.scores;
        String me = MidaLor.getCurrentUser().getRaveId();
        waitFor(() -> scores.getOrDefault(key, Map.of()).containsKey(me));
    }

    /**
     * Two players submit scores; the leaderboard comes through the action pipeline into the
     * cache with the high score and position, and its score page lists both in order.
     */
    @Test
    public void scoresGivePositions() throws Exception {
        // A fresh key per run keeps scores from other runs off this leaderboard.
        String key = "lb" + System.nanoTime();
        social().graph.addLeaderboard(key, "Top", false);
        startSignedIn("jon");
        submit(key, 50);
        String firstId = MidaLor.getCurrentUser().getRaveId();
        ok(l -> MidaLor.logOut(l));
        String second = "kim" + System.nanoTime() + "@example.com";
        ok(l -> MidaLor.authenticationManager.signUpWithEmail(second, "secret1", l));
        ok(l -> MidaLor.authenticationManager.signInWithEmail(second, "secret1", l));
        submit(key, 80);

        // The leaderboard is fetched for the current player, the second one, whose 80 beats 50 and
        // so ranks first.
        ok(MidaLor.leaderboardsManager::updateLeaderboards);
        assertEquals(Integer.valueOf(80), MidaLor.leaderboardsManager.getHighScore(key));
        assertEquals(Integer.valueOf(1), MidaLor.leaderboardsManager.getGlobalPosition(key));

        // NOT_SPECIFIED fills the request fields this page does not use.
        int none = RaveMeCache.NOT_SPECIFIED;
        // The call with a listener loads page 1 (up to 10 scores); the same request with a null
        // listener then returns that page as a list.
        ok(l -> MidaLor.leaderboardsManager.getLeaderboardScores(
                new RaveLeaderboardsRequest(key, none, 1, 10, null, none, none, false, false, l)));
        List<RaveScore> page = MidaLor.leaderboardsManager.getLeaderboardScores(
                new RaveLeaderboardsRequest(key, none, 1, 10, null, none, none, false, false, null));
        assertEquals(2, page.size());
        // At index 1 sits the first player: 50 ranks below 80, so position 2.
        assertEquals(Integer.valueOf(2), page.get(1).getPosition());
        assertEquals(firstId, page.get(1).getUserRaveId());
        assertEquals(Integer.valueOf(50), page.get(1).getScore());
    }
}
