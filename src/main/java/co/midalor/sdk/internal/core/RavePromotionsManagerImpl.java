/*
 * Lists recommended apps, at most 100, from the me cache when logged in and from the common cache
 * otherwise. updateRecommendedApps refreshes that same cache, on the matching manager, after
 * setting the completion callback there.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveApplication;
import co.midalor.sdk.core.RavePromotionsManager;
import co.midalor.sdk.internal.dao.Application;

import java.util.ArrayList;
import java.util.List;

public class RavePromotionsManagerImpl extends RaveCoreSupport implements RavePromotionsManager {
    private static final String TAG = "RavePromotionsManager";

    public RavePromotionsManagerImpl(Context context) {
        super(context);
    }

    @Override
    public List<RaveApplication> getRecommendedApps() {
        assertInitialized();
        List<Application> appList;
        // The login state picks the cache, so results fetched while logged out aren't read after
        // login, and the reverse.
        if (MidaLor.isLoggedIn())
            appList = MidaLor.getManager().getMeManager().getCache().loadApps(0, 100);
        else
            appList = MidaLor.getManager().getCommonManager().getCache().loadApps(0, 100);

        List<RaveApplication> result = new ArrayList<>();
        // A null cache result gives an empty list.
        if (appList != null) {
            for (Application dao : appList)
                result.add(new RaveApplicationImpl(dao));
        }
        return result;
    }

    @Override
    public void updateRecommendedApps(RaveCompletionListener completionListener) {
        assertInitialized();
        if (MidaLor.isLoggedIn()) {
            MidaLor.getManager().getMeManager().setOperationCallback(
                    createCompletionCallback(TAG, completionListener));
            MidaLor.getManager().getMeManager().getGameRecommendations(0, 100);
        } else {
            MidaLor.getManager().getCommonManager().setOperationCallback(
                    createCompletionCallback(TAG, completionListener));
            MidaLor.getManager().getCommonManager().getGameRecommendations(0, 100);
        }
    }

}
