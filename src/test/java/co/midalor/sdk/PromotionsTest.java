/*
 * Checks that the promotions manager's recommended-app cache is empty for a newly signed-in user
 * and fills after an update, once the social graph holds another application.
 */
package co.midalor.sdk;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromotionsTest extends SocialTestSupport {

    /** The recommended apps the server lists are fetched into the cache. */
    @Test
    public void recommendedAppsAreFetched() throws Exception {
        social().graph.addApplication("Other Game");
        startSignedIn("pia");
        assertTrue(MidaLor.promotionsManager.getRecommendedApps().isEmpty());
        // ok waits for the completion listener and fails on any error, so the size check sees the
        // updated cache.
        ok(MidaLor.promotionsManager::updateRecommendedApps);
        assertTrue(MidaLor.promotionsManager.getRecommendedApps().size() > 0);
    }
}
