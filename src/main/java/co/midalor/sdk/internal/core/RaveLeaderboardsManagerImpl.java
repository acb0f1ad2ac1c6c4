/*
 * Serves leaderboard data from the local "me" cache and asks the me-manager to refresh it, setting
 * the completion callback on that manager before each fetch. Submitting a score first saves it in
 * the local cache. For non-guests it then queues a persistent POST through WorkManager and
 * forwards the score to each connect plugin listed in the leaderboard mirror setting. Reading
 * scores turns cached rows into RaveScore objects and then merges in the local high score. That
 * score replaces the user's server entry when it is at least as good, and guests always get it
 * inserted. The insert lands at its computed rank, and the positions of the entries after it are
 * shifted to match.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;

import androidx.work.OneTimeWorkRequest;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveLeaderboard;
import co.midalor.sdk.core.RaveLeaderboardsManager;
import co.midalor.sdk.core.RaveLeaderboardsRequest;
import co.midalor.sdk.core.RaveScore;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.RaveSafeCallbackExecutor;
import co.midalor.sdk.internal.cache.RaveMeCache;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;
import co.midalor.sdk.internal.dao.Leaderboard;
import co.midalor.sdk.internal.dao.LeaderboardView;
import co.midalor.sdk.internal.dao.Score;
import co.midalor.sdk.internal.net.RavePersistentPostRequestWorker;
import co.midalor.util.logger.RaveLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RaveLeaderboardsManagerImpl extends RaveCoreSupport implements RaveLeaderboardsManager, RaveCoreLeaderboards {
    private static final String TAG = "RaveLeaderboardsManager";

    /**
     * Path template; the leaderboard key fills the placeholder, e.g. key "level1" gives
     * "/me/application/leaderboards/level1/scores".
     */
    private static final String PATH_ME_APPLICATION_LEADERBOARDS_SCORES = "/me/application/leaderboards/%s/scores";

    public RaveLeaderboardsManagerImpl(Context context) {
        super(context);
    }

    @Override
    public void updateLeaderboards(RaveCompletionListener completionListener) {
        assertInitialized();
        // The callback is set before the fetch so that the fetch's completion is routed to this
        // listener.
        MidaLor.getManager().getMeManager().setOperationCallback(
                createCompletionCallback(TAG, completionListener));
        MidaLor.getManager().getMeManager().getLeaderboards();
    }

    @Override
    public List<RaveLeaderboard> getLeaderboards() {
        assertInitialized();
        RaveMeCache cache = MidaLor.getManager().getMeManager().getCache();
        List<RaveLeaderboard> result = new ArrayList<>();
        // Each cached leaderboard is wrapped; an empty cache yields an empty list, not null.
        for (Leaderboard leaderboardDao : cache.loadLeaderboards())
            result.add(new RaveLeaderboardImpl(leaderboardDao));
        return result;
    }

    @Override
    public RaveLeaderboard getLeaderboard(String key) {
        assertInitialized();
        RaveMeCache cache = MidaLor.getManager().getMeManager().getCache();
        Leaderboard leaderboard = cache.loadLeaderboardByKey(key);
        // An unknown key gives null rather than an error, which the
        // getHighScore/getGlobalPosition/getFriendsPosition helpers rely on.
        if (leaderboard == null) return null;
        return new RaveLeaderboardImpl(leaderboard);
    }

    @Override
    public void submitScore(String homebaseLeaderboardKey, int score, RaveCompletionListener callback) {
        assertInitialized();
        callback = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, callback);

        // Already logged in?
        if (!MidaLor.isLoggedIn()) {
            // Fails before anything is cached, so scores are never stored without a login.
            callback.onComplete(new RaveException("Not logged in"));
            return;
        }

        // One timestamp is shared by the local cache entry and the server submission.
        Date now = new Date();

        // Save local
        RaveMeCache cache = MidaLor.getManager().getMeManager().getCache();
        // Saved locally for every logged-in user, guests included, so injectLocalGlobalScore can
        // later show it in score lists.
        cache.saveScoreToLocalLB(homebaseLeaderboardKey, score, now);

        // If guest, just save and quit
        if (MidaLor.isLoggedInAsGuest()) {
            // Guests never reach the server; success is reported as soon as the local save is
            // done.
            callback.onComplete(null);
            return;
        }

        submitScoreDirect(homebaseLeaderboardKey, score, now, callback);
    }

    @Override
    public void submitScoreDirect(String homebaseLeaderboardKey, int score, Date date, RaveCompletionListener callback) {

        // Body
        JSONObject requestBody;

        try {
            // Body shape is {"leaderboard": {"score": n, "timestamp": serverDate}}.
            requestBody = new JSONObject()
                    .put("leaderboard", new JSONObject()
                            .put("score", score)
                            .put("timestamp", toServerDate(date)));

        } catch (JSONException e) {
            // A JSON failure is reported and nothing is queued or mirrored.
            callback.onComplete(new RaveException(e));
            return;
        }

        String path = String.format(PATH_ME_APPLICATION_LEADERBOARDS_SCORES, homebaseLeaderboardKey);

        // Success is reported before the POST is even enqueued, so it means "queued", not
        // "accepted by the server".
        callback.onComplete(null);

        // The POST runs later in a WorkManager worker, which keeps queued work across process
        // restarts.
        OneTimeWorkRequest idWorkRequest = RavePersistentPostRequestWorker.buildRequest(path, requestBody.toString());
        getServerGateway().getWorkManager().enqueue(idWorkRequest);

        // Mirror to connections if configured
        List<String> mirrorList = RaveSettings.getAsList(RaveSettings.DataMirror.Leaderboards);
        // A null setting means no mirroring is configured.
        if (mirrorList != null) {
            for (String plugin : mirrorList) {
                // A missing plugin is logged and skipped, and the rest of the list is still
                // processed; mirrored submits get a null callback, so their outcome is ignored.
                RaveConnectPlugin raveConnectPlugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(plugin);
                if (raveConnectPlugin == null) {
                    RaveLog.e(TAG, "Listed mirror plugin for leaderboards is not found [" + plugin + "]");
                } else
                    raveConnectPlugin.mirrorSubmitScore(homebaseLeaderboardKey, score, null);
            }
        }
    }


    @Override
    public List<RaveScore> getLeaderboardScores(RaveLeaderboardsRequest request) {
        // The listener is only installed when one is given; otherwise any earlier callback on the
        // me-manager stays in place.
        assertInitialized();
        if (request.getListener() != null) {
            MidaLor.getManager().getMeManager().setOperationCallback(
                    createCompletionCallback(TAG, request.getListener()));
        }

        // Update parameter or has listener?  Otherwise rely on cache only
        if(request.getListener() != null || request.requestUpdate())
            MidaLor.getManager().getMeManager().getLeaderboardScores(request);

        // The return value always comes from the cache, even when a fetch was just started above.
        RaveMeCache cache = MidaLor.getManager().getMeManager().getCache();
        LeaderboardView leaderboardDao = cache.loadLeaderboardView(request);
        return postProcess(request.getKey(), request.getVersion(), leaderboardDao);
    }

    @Override
    public void updateLeaderboard(String key, RaveCompletionListener callback) {
        assertInitialized();
        MidaLor.getManager().getMeManager().setOperationCallback(
                createCompletionCallback(TAG, callback));
        MidaLor.getManager().getMeManager().getLeaderboard(key);
    }

    /**
     * A missing cached view still yields a list, and the local high score may still be merged into
     * it.
     */
    private List<RaveScore> postProcess(String key, int version, LeaderboardView leaderboardDao) {
        List<RaveScore> result;
        if (leaderboardDao != null)
            result = convert(leaderboardDao.getScoreList());
        else
            result = new ArrayList<>();
        injectLocalGlobalScore(key, version, leaderboardDao, result);
        return result;
    }

    private List<RaveScore> convert(List<Score> scoreList) {
        // A null score list gives an empty result.
        List<RaveScore> result = new ArrayList<>(scoreList != null ? scoreList.size() : 0);
        if (scoreList != null)
            for (Score dao : scoreList)
                result.add(new RaveScoreImpl(dao));

        return result;
    }

    /**
     * Merges the cached local high score for this key and version into the server page in result,
     * keeping the positions consistent. It edits the list in place.
     */
    private void injectLocalGlobalScore(String key, int version, LeaderboardView leaderboardDao, List<RaveScore> result) {
        RaveMeCache cache = MidaLor.getManager().getMeManager().getCache();
        // No local leaderboard for this key and version leaves the list unchanged.
        Leaderboard localLeaderboardDao = cache.loadLeaderboardByKeyAndVersion(key, version);

        if (localLeaderboardDao == null) return;


        String raveId = getCachedRaveID();

        // Guests are matched by the same fixed id that createFakeScore gives guest entries.
        if (MidaLor.isLoggedInAsGuest())
            raveId = "00000000000000000000000000000000";


        Integer localHighscore = localLeaderboardDao.getHighScore();

        // Without a local high score there is nothing to merge.
        if (localHighscore == null) return;

        boolean isAsc = localLeaderboardDao.getIsAsc();

        // The starting value for the best-score search depends on sort order: largest int when
        // lower is better, 0 when higher is better.
        int bestScore = isAsc ? Integer.MAX_VALUE : 0;
        int index = -1;
        Integer oldScore = null;
        boolean removedOld = false;

        // One pass finds the best score on the page and the index of the user's entry (the last
        // match wins).
        for (int i = 0; i < result.size(); i++) {
            RaveScore score = result.get(i);
            if (scoreIsBetter(isAsc, score.getScore(), bestScore))
                bestScore = score.getScore();
            if (score.getUserRaveId().equals(raveId)) {
                oldScore = score.getScore();
                index = i;
            }
        }

        // Ties count as better, so an equal local score also replaces the server entry; e.g.
        // descending, server 80 and local 90 removes the 80 row.
        if (oldScore != null && scoreIsBetter(isAsc, localHighscore, oldScore)) {
            removeScore(index, result);
            removedOld = true;
        }

        // Guest users always get their local score injected
        if (!removedOld && !MidaLor.isLoggedInAsGuest()) return;

        // Special case for total top scores
        if (leaderboardDao != null && leaderboardDao.getQPage() != null && leaderboardDao.getQPage() == 1
                && scoreIsBetter(isAsc, localHighscore, bestScore)) {
            // Trim current list if filled page (QPageSize) otherwise append new score to end
            boolean trim = leaderboardDao.getQPageSize() >= 0 && result.size() >= leaderboardDao.getQPageSize() && !removedOld;
            // First page and the local score beats every listed score: it goes to the top with
            // position 1. A full page is trimmed by one, unless an old entry was already removed
            // and freed the slot.
            injectScore(localHighscore, 1, result, 0, trim);
            return;
        }


        // Look at the list to see where the new score would fit. Scores are in Rave Order.
        int insertPosition = 0;
        // insertPosition counts rows passed; localPos holds the global position of the row where
        // the scan stops.
        boolean foundPosition = false;
        int localPos = 0;
        Integer prevScore = 0;

        // Looks for the first row the local score beats while not beating the row before it. E.g.
        // descending [100, 90, 70] with local 80: row 0 is skipped, 80 doesn't beat 90, then 80
        // beats 70, so it is found at index 2 and takes the 70 row's position.
        for (RaveScore score : result) {
            localPos = score.getPosition();
            if (insertPosition > 0 && !scoreIsBetter(isAsc, localHighscore, prevScore)) {
                if (scoreIsBetter(isAsc, localHighscore, score.getScore())) {
                    foundPosition = true;
                    break;
                }
            }
            prevScore = score.getScore();
            insertPosition++;
        }

        if (foundPosition) {
            // Trims the last row when the page is already at its page size, so the page length
            // stays the same.
            boolean trim = leaderboardDao != null && leaderboardDao.getQPageSize() >= 0 && result.size() >= leaderboardDao.getQPageSize();
            injectScore(localHighscore, localPos, result, insertPosition, trim);
            return;
        }


        // No slot found: a score that beats everything goes first with position 1, otherwise it is
        // appended after the last row with that row's position plus one. An empty list with a
        // non-negative descending score takes the first branch.
        if (scoreIsBetter(isAsc, localHighscore, bestScore)) {
            injectScore(localHighscore, 1, result, 0, false);
        } else
            injectScore(localHighscore, localPos + 1, result, insertPosition, false);
    }

    /**
     * Each later row's position moves up by one before the row is dropped. The cast holds because
     * every element comes from convert or createFakeScore.
     */
    private void removeScore(int index, List<RaveScore> list) {
        // Adjust global position
        for (int i = index + 1; i < list.size(); i++) {
            RaveScore score = list.get(i);
            ((RaveScoreImpl) score).overridePosition(score.getPosition() - 1);
        }

        list.remove(index);
    }

    /**
     * Rows from insertPosition onward move down one position, then the new entry is inserted. When
     * trim is set, the last row is dropped to keep the page length.
     */
    private void injectScore(Integer score, Integer globalPosition, List<RaveScore> result, int insertPosition, boolean trim) {
        // Adjust global position
        for (int i = insertPosition; i < result.size(); i++) {
            RaveScore before = result.get(i);
            ((RaveScoreImpl) before).overridePosition(before.getPosition() + 1);
        }
        // Inject
        RaveScore fakeScore = createFakeScore(score, globalPosition);
        result.add(insertPosition, fakeScore);

        // Trim list size
        if (trim)
            result.remove(result.size() - 1);
    }

    /**
     * Builds the entry for the local score: guests get the fixed guest id and the name "Guest".
     * The current user is used when available, otherwise the cached meta user with an empty
     * picture URL.
     */
    private RaveScore createFakeScore(int score, int globalPosition) {
        if (MidaLor.isLoggedInAsGuest()) {
            Score dao = new Score(-1l, "00000000000000000000000000000000", "Guest", "", score, globalPosition, -1l);
            return new RaveScoreImpl(dao);
        }

        // Real user?
        RaveUser user = MidaLor.getCurrentUser();
        if (user != null) {
            Score dao = new Score(-1l, user.getRaveId(), user.getDisplayName(), user.getPictureURL(), score, globalPosition, -1l);
            return new RaveScoreImpl(dao);
        }

        String raveId = getCachedRaveID();
        String displayName = getCachedDisplayName();
        Score dao = new Score(-1l, raveId, displayName, "", score, globalPosition, -1l);
        return new RaveScoreImpl(dao);
    }


    /**
     * Null when the leaderboard isn't cached; the same holds for the two position getters below.
     */
    @Override
    public Integer getHighScore(String key) {
        assertInitialized();
        RaveLeaderboard raveLeaderboard = getLeaderboard(key);
        if (raveLeaderboard != null)
            return raveLeaderboard.getHighScore();
        return null;
    }

    @Override
    public Integer getGlobalPosition(String key) {
        assertInitialized();
        RaveLeaderboard raveLeaderboard = getLeaderboard(key);
        if (raveLeaderboard != null)
            return raveLeaderboard.getGlobalPosition();
        return null;
    }

    @Override
    public Integer getFriendsPosition(String key) {
        assertInitialized();
        RaveLeaderboard raveLeaderboard = getLeaderboard(key);
        if (raveLeaderboard != null)
            return raveLeaderboard.getFriendsPosition();
        return null;
    }

    /**
     * Null when no meta user is cached, in which case no server row can match the user.
     */
    private String getCachedRaveID() {
        RaveMetaUser user = ((RaveCoreAuthentication) MidaLor.authenticationManager).getMetaUser();

        if (user == null) return null;
        return user.getRaveId();

    }

    private String getCachedDisplayName() {
        RaveMetaUser user = ((RaveCoreAuthentication) MidaLor.authenticationManager).getMetaUser();

        if (user == null) return null;
        return user.getDisplayName();

    }

    /**
     * Ties count as better in both orders. Ascending means lower wins: value 5 against 7 is true.
     * Descending means higher wins: 5 against 7 is false.
     */
    private boolean scoreIsBetter(boolean ascending, int value, int unto) {
        if (ascending)
            return unto >= value;

        return value >= unto;
    }

}
