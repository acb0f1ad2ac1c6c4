/*
 * Supplies rave ids and a cached hmid for reporting. raveId reads the current id from
 * CachedRaveIds and, while MidaLor is not initialized, keeps the first non-null id it sees as a
 * volatile fallback. nonNullRaveId falls back to that volatile id and then to DEFAULT_RAVE_ID. The
 * hmid comes from the MidaLor current user and is refreshed when a RaveIdChanged notification
 * arrives. Marking the rave modal as showing also suppresses placements.
 */
package com.telvator.bfglib.bfgreporting;

import co.midalor.sdk.MidaLor;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgPlacements;

public class bfgRaveInternal {

    private static final String TAG = "bfgRaveInternal";

    public static final String BFG_RAVE_ID_CHANGED = "RaveIdChanged";
    public static final String DEFAULT_RAVE_ID = "00000000000000000000000000000000";

    private static bfgRaveInternal sSharedInstance = new bfgRaveInternal();

    private String mVolatileRaveId = null;
    private boolean mIsShowingRaveModal = false;
    private String mHmid = null;

    private bfgRaveInternal() { }

    public static synchronized bfgRaveInternal sharedInstance() {
        // Runs on every call, not once. The handler is named by string, so the string must match
        // handleRaveIdChanged.
        NSNotificationCenter.defaultCenter().addObserver(sSharedInstance, "handleRaveIdChanged", BFG_RAVE_ID_CHANGED, null);
        return sSharedInstance;
    }

    public String raveId() {
        String currentRaveId = CachedRaveIds.getInstance().getCurrentRaveId();
        if (!MidaLor.isInitialized() && mVolatileRaveId == null) {
            //if rave isn't active and we don't have a volatile rave id, then store the current rave id so that we can continue to return it
            mVolatileRaveId = currentRaveId;
        }

        return currentRaveId;
    }

    public String nonNullRaveId() {
        String rid = raveId();
        if (rid == null) {
            // Example: if raveId returns null and the volatile id is "x", the result is "x". If
            // both are null, the result is DEFAULT_RAVE_ID.
            rid = mVolatileRaveId;
        }
        if (rid == null) {
            rid = DEFAULT_RAVE_ID;
        }
        return rid;
    }

    public String hmid() {
        // Once set, the hmid is not queried again here. Only updateHmidCache replaces it. Failures
        // are recorded and the method may return null.
        if (mHmid == null) {
            try {
                if (bfgRave.sharedInstance().isRaveInitialized() && MidaLor.getCurrentUser() != null) {
                    mHmid = MidaLor.getCurrentUser().getThirdPartyId();
                }
            } catch (Exception e) {
                e.printStackTrace();
                bfgCrashlytics.getInstance().recordException(e);
            }
        }

        return mHmid;
    }

    public void setVolatileRaveId(String volatileRaveId) {
        mVolatileRaveId = volatileRaveId;
    }

    public String getVolatileRaveId() {
        return mVolatileRaveId;
    }

    public void clearVolatileId() {
        mVolatileRaveId = null;
    }


    public boolean showingRaveModal() {
        return mIsShowingRaveModal;
    }

    public void setShowingRaveModal(boolean showingRaveModal) {
        mIsShowingRaveModal = showingRaveModal;
        // Keeps placement suppression in step with the modal flag.
        bfgPlacements.sharedInstance().setSuppressPlacement(showingRaveModal);
    }

    /*****************************************************************
     * NSNotification handlers
     ****************************************************************/
    public void handleRaveIdChanged(NSNotification notification) {
        updateHmidCache();
    }

    /*****************************************************************
     * Private methods
     ****************************************************************/
    private void updateHmidCache() {
        try {
            // If rave is not initialized or there is no current user, the old cached hmid is kept.
            if (bfgRave.sharedInstance().isRaveInitialized() && MidaLor.getCurrentUser() != null) {
                mHmid = MidaLor.getCurrentUser().getThirdPartyId();
            }
        } catch (Exception e) {
            e.printStackTrace();
            bfgCrashlytics.getInstance().recordException(e);
        }
    }
}
