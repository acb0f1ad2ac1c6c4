/*
 * Keeps a static list of providers and routes each logged placement to every enabled one. While
 * placements are suppressed, by setSuppressed or by consent pending since initialize, each
 * placement is stored per provider in sDeferred instead. replayDeferred sends the stored
 * placements once both flags are clear. The singleton's monitor guards the static state, and
 * providers are called on copies taken under it.
 */
package com.telvator.bfglib;

import android.app.Activity;

import com.telvator.bfglib.bfgGdpr.bfgGdprManager;
import com.telvator.bfglib.bfgGdpr.bfgPolicyListener;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands logged placements to the registered providers. While placements are suppressed (by the
 * game, a modal, or a consent still to be given) they are deferred and replayed once allowed.
 */
public class bfgPlacementsInternal extends bfgPlacements {
    private static final String TAG = "bfgPlacements";

    public interface PlacementProvider {
        void logPlacement(String placement);

        boolean isPresenting();

        boolean isEnabled();

        void onPause();

        void onResume(Activity activity);
    }

    private static final bfgPlacementsInternal sInstance = new bfgPlacementsInternal();
    private static final List<PlacementProvider> sProviders = new ArrayList<>();
    /**
     * A LinkedHashMap keeps insertion order, and that order is the replay order.
     */
    private static final Map<String, List<PlacementProvider>> sDeferred = new LinkedHashMap<>();
    private static boolean sSuppressed;
    private static boolean sAwaitingConsent;

    public static bfgPlacementsInternal sharedInstance() {
        return sInstance;
    }

    public static void initialize(boolean requiresGdprConsent) {
        synchronized (sInstance) {
            // Set before the listener is added, so placements logged until consent completes are
            // deferred.
            sAwaitingConsent = requiresGdprConsent;
        }
        if (requiresGdprConsent) {
            // Told on every way consent ends (answered, nothing to answer, or an error).
            bfgGdprManager.addPolicyListener(new bfgPolicyListener() {
                public void willShowPolicies() {
                }

                // Clears the consent flag and replays what was deferred, unless the game still
                // suppresses placements.
                public void onPoliciesCompleted() {
                    synchronized (sInstance) {
                        sAwaitingConsent = false;
                    }
                    sInstance.replayDeferred();
                }
            });
        }
    }

    public static void registerProvider(PlacementProvider provider) {
        synchronized (sInstance) {
            if (!sProviders.contains(provider)) {
                sProviders.add(provider);
            }
        }
    }

    public static boolean placementsAreSuppressed() {
        synchronized (sInstance) {
            return sSuppressed || sAwaitingConsent;
        }
    }

    /**
     * Only the latest deferral of a placement is kept for each provider.
     */
    public static void deferPlacement(String placement, PlacementProvider provider) {
        synchronized (sInstance) {
            // Removing and then re-putting moves the placement to the end of the map. For example,
            // deferring A, then B, then A again replays B and then A.
            List<PlacementProvider> waiting = sDeferred.remove(placement);
            if (waiting == null) {
                waiting = new ArrayList<>();
            }
            if (!waiting.contains(provider)) {
                waiting.add(provider);
            }
            sDeferred.put(placement, waiting);
        }
    }

    public static boolean getDebugMode() {
        return bfgSettings.getBoolean(bfgSettings.BFG_SETTING_PLACEMENT_DEBUG_MODE, false);
    }

    public static void onResume(Activity activity) {
        for (PlacementProvider provider : providers()) {
            provider.onResume(activity);
        }
    }

    public static void onPause(Activity activity) {
        for (PlacementProvider provider : providers()) {
            provider.onPause();
        }
    }

    void logPlacementWithProviders(String placement) {
        for (PlacementProvider provider : providers()) {
            if (!provider.isEnabled()) {
                continue;
            }
            // Checked for each provider, so suppression that starts partway through the loop
            // applies to the remaining providers.
            if (placementsAreSuppressed()) {
                bfgLog.debug(TAG, "Deferring placement " + placement);
                deferPlacement(placement, provider);
            } else if (provider.isPresenting()) {
                bfgLog.debug(TAG, "Already presenting, placement dropped: " + placement);
            } else {
                provider.logPlacement(placement);
            }
        }
    }

    void setSuppressed(boolean suppress) {
        synchronized (this) {
            sSuppressed = suppress;
        }
        // Called on every change; replayDeferred returns at once while either flag is set.
        replayDeferred();
    }

    private void replayDeferred() {
        Map<String, List<PlacementProvider>> deferred;
        synchronized (this) {
            if (sSuppressed || sAwaitingConsent || sDeferred.isEmpty()) {
                return;
            }
            // Copies and clears the map under the lock, then calls providers outside it, so a
            // provider that defers again does not change the map being iterated.
            deferred = new LinkedHashMap<>(sDeferred);
            sDeferred.clear();
        }
        for (Map.Entry<String, List<PlacementProvider>> entry : deferred.entrySet()) {
            for (PlacementProvider provider : entry.getValue()) {
                provider.logPlacement(entry.getKey());
            }
        }
    }

    private static List<PlacementProvider> providers() {
        synchronized (sInstance) {
            // Returns a copy, so callers iterate without holding the lock.
            return new ArrayList<>(sProviders);
        }
    }
}
