/*
 * Recommended apps: a getter for the list and an update call with a completion listener.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;

import java.util.List;

public interface RavePromotionsManager {
    List<RaveApplication> getRecommendedApps();

    void updateRecommendedApps(RaveCompletionListener completionListener);
}
