package co.midalor.sdk.internal.cache;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.RaveSystemManager;
import co.midalor.sdk.internal.dao.AppDataKey;
import co.midalor.sdk.internal.dao.Follower;
import co.midalor.sdk.internal.dao.Friend;
import co.midalor.sdk.internal.dao.Score;
import co.midalor.sdk.internal.dao.UserApplication;

/**
 * Decides when the cached data of a user is dropped: all of it on logout, all but the new current
 * user when another user's session starts. Application-wide tables (gift types, pending actions)
 * are kept.
 */
public class RaveCachePolicy {

    public RaveCachePolicy(Context context) {
    }

    /** What was cached in an earlier run stays until the login system reports another user. */
    public void onRaveInit() {
    }

    /** A login of the same user keeps the cache; a different user goes through resetForNewUser. */
    public void onLogin() {
    }

    public void onLogout() {
        MidaLor.getManager().getMeManager().getCache().clear();
        clearUserTables();
    }

    public void resetForNewUser() {
        MidaLor.getManager().getMeManager().getCache().clearExcept(MidaLor.getCurrentUser().getRaveId());
        clearUserTables();
    }

    private void clearUserTables() {
        RaveSystemManager manager = MidaLor.getManager();
        manager.clearEntityCache(Score.class);
        manager.clearEntityCache(UserApplication.class);
        manager.clearEntityCache(Friend.class);
        manager.clearEntityCache(Follower.class);
        manager.clearEntityCache(AppDataKey.class);
    }
}
