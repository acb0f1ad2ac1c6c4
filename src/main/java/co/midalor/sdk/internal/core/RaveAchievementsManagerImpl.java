package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.core.RaveAchievementsManager;

/**
 * The achievements of the application for the current user.
 */
public class RaveAchievementsManagerImpl extends RaveCoreSupport implements RaveAchievementsManager {

    public RaveAchievementsManagerImpl(Context context) {
        super(context);
    }
}
