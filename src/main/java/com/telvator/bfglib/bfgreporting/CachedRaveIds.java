/*
 * Keeps the current and prior Rave user ids, each with an authentication level, in memory and
 * mirrors them to a private SharedPreferences file. getInstance builds one shared object lazily,
 * and its constructor loads the four stored values. Each reader first calls getMissingRaveId,
 * which fills an empty current id from the auth provider's cached user once that provider is
 * initialized. setNewRaveId moves the current pair into the prior slot when the id changes, and
 * saveCacheToDisk writes all four values on a background task. In unit-testing mode, getInstance
 * returns whatever setInstance stored and never builds an object.
 */
package com.telvator.bfglib.bfgreporting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUser;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.rave.AuthenticationProvider;
import com.telvator.bfglib.rave.RaveProvider;

public class CachedRaveIds {
    private static final String TAG = CachedRaveIds.class.getSimpleName();

    private static final String PREF_NAME = "CachedRaveIds";
    private static final String CURRENT_RAVE_ID_KEY = "CurrentRaveId";
    private static final String CURRENT_AUTHENTICATION_KEY = "CurrentAuthentication";
    private static final String PRIOR_RAVE_ID_KEY = "PriorRaveId";
    private static final String PRIOR_AUTHENTICATION_KEY = "PriorAuthentication";

    /**
     * Integer codes stored under the authentication keys; GUEST (0) is also the read default, so a
     * missing key or a failed load counts as guest.
     */
    private static final int AUTHENTICATION_GUEST = 0;
    private static final int AUTHENTICATION_PERSONALIZED = 1;
    private static final int AUTHENTICATION_AUTHENTICATED = 2;

    private static CachedRaveIds sSharedInstance;
    /**
     * Static and shared by every instance; consulted by getMissingRaveId and
     * isCurrentAuthenticated, and replaceable through setAuthProvider.
     */
    private static AuthenticationProvider auth = new RaveProvider();

    private String mCurrentRaveId;
    private int mCurrentAuthentication;
    private int mPriorAuthentication;

    private String mPriorRaveId;

    /**
     * Without a context the fields keep their Java defaults (null ids, level 0 = guest), and the
     * missing-id lookup below is still tried.
     */
    private CachedRaveIds() {
        if (bfgManager.getBaseContext() != null) {
            SharedPreferences prefs = bfgManager.getBaseContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

            mCurrentRaveId = prefs.getString(CURRENT_RAVE_ID_KEY, null);
            mCurrentAuthentication = prefs.getInt(CURRENT_AUTHENTICATION_KEY, AUTHENTICATION_GUEST);

            mPriorRaveId = prefs.getString(PRIOR_RAVE_ID_KEY, null);
            mPriorAuthentication = prefs.getInt(PRIOR_AUTHENTICATION_KEY, AUTHENTICATION_GUEST);
        } else {
            bfgLog.e(TAG, "No context defined for bfgManager. Can't load cached Rave IDs");
        }

        // May reach setNewRaveId, so constructing the object can already schedule a disk write.
        getMissingRaveId();
    }

    public static void setAuthProvider(AuthenticationProvider authProvider) {
        auth = authProvider;
    }

    /**
     * Ignored outside unit-testing mode, so production code cannot swap the shared object.
     */
    public static void setInstance(CachedRaveIds instance) {
        if (bfgUtils.unitTesting()) {
            sSharedInstance = instance;
        }
    }

    /**
     * Only this accessor is synchronized; the instance methods that change the ids are not.
     */
    public static synchronized CachedRaveIds getInstance() {
        if (bfgUtils.unitTesting()) {
            return sSharedInstance;
        }

        if (sSharedInstance == null) {
            sSharedInstance = new CachedRaveIds();
        }

        return sSharedInstance;
    }

    /**
     * The RaveId used before the current one
     * @return A String RaveId previously held by this device
     */
    public String getPriorRaveId() {
        return mPriorRaveId;
    }

    /**
     * The RaveId currently held by this device
     * @return A String RaveID uniquely identifying the last user who played on this device
     */
    public String getCurrentRaveId() {
        getMissingRaveId();

        return mCurrentRaveId;
    }

    public boolean isCurrentGuest() {
        getMissingRaveId();

        return mCurrentAuthentication == AUTHENTICATION_GUEST;
    }

    public boolean isCurrentPersonalized() {
        getMissingRaveId();

        return mCurrentAuthentication == AUTHENTICATION_PERSONALIZED;
    }

    public boolean isCurrentAuthenticated() {
        getMissingRaveId();

        // Once the provider is initialized, the live SDK state wins and the cached level is only
        // the fallback before initialization.
        if (auth.isInitialized()) {
            return MidaLor.isAuthenticated();
        }

        return mCurrentAuthentication == AUTHENTICATION_AUTHENTICATED;
    }

    public boolean isPriorGuest() {
        getMissingRaveId();

        return mPriorAuthentication == AUTHENTICATION_GUEST;
    }

    /**
     * Example: current "abc"/guest and a user "ABC" now PERSONALIZED only change the level to 1,
     * and the prior slot is untouched. A user "xyz" moves "abc"/guest into prior and stores "xyz"
     * with its level.
     */
    public void setNewRaveId(RaveUser user) {
        if (!bfgAssert.isNotNull(user, "user param cannot be null in setNewRaveId")) {
            return;
        }

        String raveId = user.getRaveId();

        // IDs are compared ignoring case. The same ID with a new account state updates the stored
        // level but not the prior slot.
        if (mCurrentRaveId == null || !mCurrentRaveId.equalsIgnoreCase(raveId)) {
            mPriorRaveId = mCurrentRaveId;
            mPriorAuthentication = mCurrentAuthentication;

            mCurrentRaveId = raveId;
            mCurrentAuthentication = getAuthenticationState(user.getAccountState());

            saveCacheToDisk();
        } else {
            int authentication = getAuthenticationState(user.getAccountState());
            if (authentication != mCurrentAuthentication) {
                mCurrentAuthentication = authentication;
                saveCacheToDisk();
            }
        }
    }

    /**
     * Anonymous, none and any other state all collapse to guest, so only two states are told apart
     * from guest.
     */
    private int getAuthenticationState(RaveUser.RaveUserState state) {
        switch (state) {
            case AUTHENTICATED:
                return AUTHENTICATION_AUTHENTICATED;
            case PERSONALIZED:
                return AUTHENTICATION_PERSONALIZED;
            case ANONYMOUS:
            case NONE:
            default:
                return AUTHENTICATION_GUEST;
        }
    }

    /**
     * The task reads the fields when it runs, not when it is scheduled, so it writes whatever
     * values are current by then; commit blocks only the background thread.
     */
    private void saveCacheToDisk() {
        AsyncTask<Void, Void, Void> task =  new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (bfgManager.getBaseContext() != null) {
                    SharedPreferences prefs = bfgManager.getBaseContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    editor.putString(CURRENT_RAVE_ID_KEY, mCurrentRaveId);
                    editor.putInt(CURRENT_AUTHENTICATION_KEY, mCurrentAuthentication);

                    editor.putString(PRIOR_RAVE_ID_KEY, mPriorRaveId);
                    editor.putInt(PRIOR_AUTHENTICATION_KEY, mPriorAuthentication);

                    editor.commit();
                } else {
                    bfgLog.e(TAG, "No context defined for bfgManager. Can't save cached Rave IDs");
                }

                return null;
            }
        };

        task.execute();
    }

    private void getMissingRaveId() {
        // Runs the lookup only while the current id is empty and the provider is ready, so a
        // stored id is never overwritten here.
        if (bfgTextUtils.isEmpty(mCurrentRaveId) && auth.isInitialized()) {
            setNewRaveId(auth.getCachedCurrentUser());
        }
    }
}
