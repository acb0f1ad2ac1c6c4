/*
 * Turns Firebase Analytics data collection on or off according to whether the
 * THIRDPARTYTARGETEDADVERTISING policy control was accepted. initialize creates the singleton and
 * checks through reflection that Firebase Analytics is present. If it is, the current choice is
 * applied and a policy listener is registered; otherwise the object is torn down. When the policy
 * flow completes, the listener applies the choice again and then tears down, which unregisters it
 * and drops the context, so at most one update follows initialize.
 */
package com.telvator.bfglib.bfgreporting;

import android.content.Context;

import com.telvator.bfglib.bfgGdpr.bfgPolicyListener;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Handles Policy control to enable Firebase Analytics data-collection.
 */

public class FirebaseAnalyticsPolicyEnforcement {
    private static final String TAG = FirebaseAnalyticsPolicyEnforcement.class.getSimpleName();

    // lazily initialized instance of the FirebaseAnalytics class, or null if not present
    private Context context;
    /**
     * Caches the resolved Firebase object so the reflection lookup runs only until it succeeds.
     */
    private FirebaseAnalytics firebaseAnalyticsInstance = null;

    /**
     * Replaced on every initialize call and cleared by tear-down only while it still refers to the
     * object being torn down.
     */
    private static FirebaseAnalyticsPolicyEnforcement instance; // singleton instance

    private FirebaseAnalyticsPolicyEnforcement(Context context) {
        this.context = context;
    }

    public static void initialize(Context context) {
        instance = new FirebaseAnalyticsPolicyEnforcement(context);

        if (instance.firebaseAnalyticsIsIncludedInGame()) {
            instance.setAnalyticsCollectionEnabled(bfgManager.didAcceptPolicyControl("THIRDPARTYTARGETEDADVERTISING"));
            bfgManager.addPolicyListener(instance.policyListener);
        } else {
            instance.tearDownInstanceDependencies();
        }
    }

    private boolean firebaseAnalyticsIsIncludedInGame() {
        return (getFirebaseAnalyticsInstance() != null);
    }

    /**
     * Class.forName is tried before FirebaseAnalytics is touched, so a build without the library
     * returns null here instead of failing.
     */
    private FirebaseAnalytics getFirebaseAnalyticsInstance() {
        if (firebaseAnalyticsInstance != null) {
            // already resolved
            return firebaseAnalyticsInstance;
        }

        Class firebaseAnalyticsTargetClass;

        try {
            firebaseAnalyticsTargetClass = Class.forName("com.google.firebase.analytics.FirebaseAnalytics");
        } catch (Exception noFirebaseAnalytics) {
            // FirebaseAnalytics is not on the classpath.
            return null;
        }

        if (firebaseAnalyticsTargetClass != null) {
            firebaseAnalyticsInstance = FirebaseAnalytics.getInstance(context);
        }

        if (firebaseAnalyticsInstance == null) {
            bfgLog.w(TAG, "Unable to resolve FirebaseAnalytics instance. Probably not built into the game.");
        }

        return firebaseAnalyticsInstance;
    }

    private void setAnalyticsCollectionEnabled(boolean collectionEnabled) {
        FirebaseAnalytics instance = getFirebaseAnalyticsInstance();
        if (instance != null) {
            instance.setAnalyticsCollectionEnabled(collectionEnabled);
        }
    }

    /**
     * Checking identity keeps a newer object created by a later initialize from being cleared by
     * an older one.
     */
    private void tearDownInstanceDependencies() {
        bfgManager.removePolicyListener(policyListener);

        firebaseAnalyticsInstance = null;
        context = null;
        if (instance == this) {
            instance = null;
        }
    }

    // managing life-cycle and event-listening for the policies json update
    private final bfgPolicyListener policyListener = new bfgPolicyListener() {
        @Override
        public void willShowPolicies() {
            // doesn't matter here
        }

        @Override
        public void onPoliciesCompleted() {
            // The choice is read again at completion because the policy flow that just ended may
            // have changed it since initialize.
            final boolean thirdPartyTargetedAdvertisingPolicy = bfgManager.didAcceptPolicyControl("THIRDPARTYTARGETEDADVERTISING");
            FirebaseAnalyticsPolicyEnforcement.this.setAnalyticsCollectionEnabled(thirdPartyTargetedAdvertisingPolicy);

            tearDownInstanceDependencies();
        }
    };
}
