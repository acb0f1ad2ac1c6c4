package co.midalor.sdk.internal.core;

import co.midalor.sdk.RaveCompletionListener;

import java.util.Date;

/**
 * The leaderboards manager's members for the SDK's own use.
 */
public interface RaveCoreLeaderboards {
    void submitScoreDirect(String homebaseLeaderboardKey, int score, Date date, RaveCompletionListener callback);
}
