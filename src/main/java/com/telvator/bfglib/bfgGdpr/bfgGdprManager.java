/*
 * Runs a singleton consent-policy flow. At startup it reads stored consent state. On session-start
 * notifications it fetches a policy list for the device language and country and keeps only the
 * policies the player has not completed, then starts a dialog-host activity to show them. Fetch
 * results return through onSuccess or onFailed, which show dialogs, auto-opt-in to default
 * controls, or complete the flow. Dialog events arrive as NSNotificationCenter callbacks, and
 * static will-show and completed flags let the listener registry replay missed events. initialize
 * must run before getInstance, which waits on a gateway that initialize opens.
 */
package com.telvator.bfglib.bfgGdpr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgOnCompleteListener;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Use this class to manage and opt-in players to various policies based
 * on a server-defined policy configuration. The manager provides a method to notify listeners of whether or not
 * policies are displaying or have completed.
 */
public class bfgGdprManager implements bfgOnCompleteListener<JSONArray>
{
    /**
     * Policy ID under which setPolicyAccepted records controls that the app accepts or declines
     * directly rather than through a dialog.
     */
    public static final String MANUAL_THIRD_PARTY_TRACKING_POLICY_ID = "00000000-0000-0000-0000-000000000000";
    /**
     * Starting value of the request tag that counts resends after an HTTP 500 reply; 3 allows
     * three resends, so up to four attempts in total.
     */
    public static final int RETRIES_FOR_500_STATUS = 3;

    private static final String TAG = bfgGdprManager.class.getSimpleName();
    private static final String UNKNOWN_LOCALE_VALUE = "unknown";
    private static final boolean DEBUG_MODE = false;
    private static final String ONETIME_SHOW_GDPR = "onetimeShowGdpr";
    private static final String GDPR_OVERRIDE_SETTINGS_PATH_KEY = "gdpr_path";
    /**
     * Used in the Volley DefaultRetryPolicy: each attempt waits up to 2000 ms and Volley makes no
     * retries of its own, so the multiplier of 1 has no effect.
     */
    private static final int POLICY_FETCH_TIMEOUT_MS = 2000;
    private static final int POLICY_FETCH_MULTIPLIER = 1;
    private static final int POLICY_FETCH_RETRY_COUNT = 0;
    /**
     * Delay after which the progress dialog's timer calls handleError, completing the flow as if
     * the network had failed.
     */
    private static final int PROGRESS_TIMEOUT_MS = 10000;
    /**
     * Phase values held in mCurrentPhase; COMPLETED (0) is the idle state that lets a session
     * start trigger a new consent check.
     */
    private static final int FETCHING = 1;
    private static final int DISPLAYING = 2;
    private static final int COMPLETED = 0;

    // Error Codes and Event Key
    private static final int NETWORK_ERROR = 1;
    /**
     * Error arrays given to onFailed hold two ints: index 0 is the type (NETWORK_ERROR or
     * SERVICE_ERROR) and index 1 is one of the codes below, which logError maps to a report
     * message.
     */
    private static final int SERVICE_ERROR = 2;
    private static final int ERROR_CODE_UNKNOWN = 100;
    private static final int ERROR_CODE_SERVICE = 101;
    private static final int ERROR_CODE_NO_INTERNET = 102;
    private static final int ERROR_CODE_TIMEOUT = 103;
    private static final int ERROR_CODE_INVALID_JSON = 104;
    private static final int ERROR_CODE_INVALID_JSON_OBJECT = 105;
    private static final int ERROR_CODE_FAILED_REQUIREMENTS = 106;
    /**
     * logError reports 200 with the same unknown message as 100.
     */
    private static final int ERROR_CODE_NO_PHASE_2 = 200;
    private static final String BFG_GDPR_ERROR_EVENT_KEY = "policyError";

    // Sample policies resource
    private static final String SAMPLE_POLICIES_RESOURCE_TYPE = "raw";
    /**
     * Raw resource that loadSamplePolicies parses instead of calling the server when the helper
     * enables sample policies.
     */
    private static final String SAMPLE_POLICIES_RESOURCE_NAME = "sample_policies";

    /**
     * Set once by initialize and never cleared in this class; a second initialize returns early.
     */
    private static bfgGdprManager sInstance = null;

    /**
     * Guards sPolicyListeners during add, remove and the UI-thread broadcast loops so that each
     * loop sees a stable set.
     */
    private static final Object POLICY_LISTENER_LOCK = new Object();
    private static ConcurrentLinkedQueue<bfgPolicyListener> sPolicyListeners = new ConcurrentLinkedQueue<bfgPolicyListener>();
    /**
     * True while policies will show or are showing; cleared on completion, when no policies are
     * outstanding, or when the dialog host is destroyed early.
     */
    private static boolean sWillShowOrShowingPolicies = false;
    /**
     * Set once the flow completes, or at startup when the module is disabled; addPolicyListener
     * compares it with sWillShowOrShowingPolicies to choose which event to replay.
     */
    private static boolean sPoliciesCompleted = false;
    /**
     * Listeners removed by removePolicyListener, matched by toString(); notifyOnRegister becomes
     * true when a show or a completion happens while they are away.
     */
    private static final ArrayList<ListenerPair> sUnregisteredPolicyListeners = new ArrayList<ListenerPair>();

    /**
     * Closed until initialize finishes; getInstance waits on it, and addPolicyListener replays
     * state only after it is open.
     */
    private static Gateway sGateway = new Gateway(bfgGdprManager.class.getSimpleName());

    private int mCurrentPhase;
    /**
     * Request being sent, kept so that the error listener can resend it on HTTP 500 and read its
     * retry tag; cleared on a response or on the final error.
     */
    private bfgGdprRequest mOutstandingConfigFetchRequest;
    /**
     * Progress timeout; cancelled when real dialogs are shown, when the dialog closes, or when the
     * host is destroyed early.
     */
    private Timer mShowProgressExpirationTimer;
    private Context mContext;
    /**
     * Parsed from the latest response; also asked for a duplicate policy ID when validation fails.
     */
    private bfgGdprConfig mDialogConfigs;
    /**
     * True from the start of a consent check until onSuccess, onFailed or the offline branch of
     * sendRequest, so that overlapping checks are ignored.
     */
    private boolean mInFlight;
    /**
     * True from starting the dialog host until it is closed or destroyed; decides whether new
     * policies are posted to a running host or start a new one.
     */
    private boolean mIsShowing;
    /**
     * Fetched policies that the player has not completed yet, handed to the dialog host.
     */
    private Vector<bfgGdprConfig.bfgGdprPolicyConfig> mOutstandingPolicies;
    /**
     * Set when initialize has already started a check, so that the first session-start
     * notification does not start a second one.
     */
    private boolean mSkipColdStartFetch = false;
    private boolean mShouldIgnoreNextSessionStart;

    /**
     * Identifies a removed listener by its toString() value; equals compares only id, so indexOf,
     * contains and remove match whatever notifyOnRegister holds.
     */
    private static class ListenerPair
    {
        public String id;
        public boolean notifyOnRegister;

        public ListenerPair(String instanceId, boolean notifyOnRegister) {
            this.id = instanceId;
            this.notifyOnRegister = notifyOnRegister;
        }

        @Override
        public boolean equals(Object o) {
            if (o != null && o instanceof ListenerPair) {
                ListenerPair p = (ListenerPair) o;
                return id.equals(p.id);
            }

            return false;
        }
    }

    /**
     * Gets the singleton.
     *
     * @return The singleton.
     */
    public static bfgGdprManager getInstance()
    {
        // Waits until initialize opens the gateway, so callers on other threads never see a
        // half-built manager.
        sGateway.waitUntilOpen();
        if (sInstance == null) {
            throw new NullPointerException("Attempt to use singleton that has not been initialized");
        }
        return sInstance;
    }

    /**
     * Check if user consent is required.
     * @return true/false
     */
    public boolean isConsentRequired() {
        // Both conditions come from stored helper state; no network check is made.
        return bfgGdprPolicyHelper.moduleIsEnabled() && bfgGdprPolicyHelper.isConsentRequired();
    }

    /**
     * Cold-starts the manager
     * @param context the context
     */
    public static void initialize(final Context context)
    {
        bfgLog.debug(TAG, "STARTUP: initialize called");
        // Only the first call builds the manager; later calls are logged and ignored, so a
        // different context passed later is not applied.
        if (sInstance != null) {
            bfgLog.w(TAG, "STARTUP: Duplicate initialize skipped - non-null instance");
            return;
        }

        bfgGdprManager manager = new bfgGdprManager();
        // Published before setup so that code below, such as checkIfConsentRequired and the
        // listener replay, can reach sInstance.
        sInstance = manager;

        // Stored settings load before the upgrade check and the flag reads below, which depend on
        // them.
        bfgGdprPolicyHelper.loadSettings();
        loadOverrides();
        manager.oneTimePolicyCheckForUpgrade();
        manager.mContext = context;
        manager.setCurrentPhase(COMPLETED);

        // The second argument names the method of this class that handles each notification, so
        // renaming a handler breaks its registration.
        NSNotificationCenter.defaultCenter().addObserver(manager, "on_policy_shown", "gdpr_policy_shown", null);
        NSNotificationCenter.defaultCenter().addObserver(manager, "on_policy_accepted", "gdpr_policy_accepted", null);
        NSNotificationCenter.defaultCenter().addObserver(manager, "on_policy_declined", "gdpr_policy_declined", null);
        NSNotificationCenter.defaultCenter().addObserver(manager, "on_policies_completed", "gdpr_policies_completed", null);
        NSNotificationCenter.defaultCenter().addObserver(manager, "on_warm_or_cold_start", "bfg_session_start", null);

        // Listener state starts from stored flags: required consent means policies will show, and
        // a disabled module counts as already completed.
        sWillShowOrShowingPolicies = bfgGdprPolicyHelper.isConsentRequired();
        sPoliciesCompleted = bfgGdprPolicyHelper.moduleIsDisabled();
        // With consent pending, the check starts now, and mSkipColdStartFetch makes the next
        // session-start notification skip its own check.
        if (sWillShowOrShowingPolicies && !sPoliciesCompleted) {
            sInstance.mSkipColdStartFetch = true;
            sInstance.checkIfConsentRequired(context);
        }

        bfgLog.debug(TAG, "initialize completed");
        // Opened last so that getInstance callers wait for the whole setup above.
        sGateway.open();
    }

    /**
     * Stores the policy ID carried as the notification object, skipping the write when it matches
     * the last recorded ID.
     */
    public void on_policy_shown(final NSNotification notification)
    {
        String policyId = (String) notification.getObject();
        String previouslyShownPolicy = bfgGdprPolicyHelper.getLastShownPolicyId();
        if (previouslyShownPolicy != null && previouslyShownPolicy.equals(policyId)) {
            // Already recorded as the last shown policy.
            return;
        } else {
            bfgGdprPolicyHelper.markPolicyAsShown(policyId);
        }
    }

    /**
     * Expects a Bundle with a "policy_id" string and a serializable "controls" list. A null ID or
     * a wrong value type is reported with ERROR_CODE_UNKNOWN and nothing is stored; a null
     * controls list is passed on as it is.
     */
    public void on_policy_accepted(final NSNotification notification)
    {
        try {
            Bundle policyInfo = (Bundle) notification.getObject();
            String policyId = policyInfo.getString("policy_id");
            if (policyId == null) {
                bfgLog.e(TAG, "Unexpected null policy ID - aborting policy accept");
                logError(ERROR_CODE_UNKNOWN, "Unexpected null policy ID in accepted notification");
                return;
            }

            ArrayList<String> policyControlIds = (ArrayList) policyInfo.getSerializable("controls");
            bfgLog.debug(TAG, "on_policy_accepted called for policy " + policyId);
            bfgGdprPolicyHelper.markPolicyAsAccepted(policyId, policyControlIds);
        } catch (ClassCastException e) {
            bfgLog.e(TAG, "Unexpected value type - aborting policy accept");
            logError(ERROR_CODE_UNKNOWN, "Unexpected object type/structure for accepted notification");
        }
    }

    /**
     * Takes the same payload as on_policy_accepted, but both the ID and the controls list must be
     * non-null before the decline is stored.
     */
    public void on_policy_declined(final NSNotification notification)
    {
        try {
            Bundle policyInfo = (Bundle) notification.getObject();
            String policyId = policyInfo.getString("policy_id");
            ArrayList<String> policyControlIds = (ArrayList) policyInfo.getSerializable("controls");

            if (policyId != null && policyControlIds != null) {
                bfgLog.debug(TAG, "on_policy_declined called for policy " + policyId);
                bfgGdprPolicyHelper.markPolicyAsDeclined(policyId, policyControlIds);
            } else {
                bfgLog.e(TAG, "Unexpected null - aborting policy decline");
                logError(ERROR_CODE_UNKNOWN, "Unexpected null policy ID in declined notification");
            }
        } catch (ClassCastException e) {
            bfgLog.e(TAG, "Unexpected value type - aborting policy decline");
            logError(ERROR_CODE_UNKNOWN, "Unexpected object type/structure for declined notification");
        }

    }

    /**
     * Completion posted from the dialog side is treated as a normal completion without error.
     */
    public void on_policies_completed(final NSNotification notification)
    {
        onPoliciesCompleted(false);
    }

    /**
     * Handles bfg_session_start. The first notification after an initialize that already started a
     * check is consumed; later ones start a check only when the manager is idle and an activity is
     * resumed.
     */
    public void on_warm_or_cold_start(final NSNotification notification)
    {
        if (mSkipColdStartFetch) {
            bfgLog.debug(TAG, "Not fetching on cold-start notification - first fetch initiated during initialization");
            mSkipColdStartFetch = false;
            return;
        }

        // Fetch only if not currently fetching or displaying, and an activity is resumed.
        if (isComplete() && bfgManager.activitiesStateResumed()) {
            checkIfConsentRequired(mContext);
        }
    }

    /**
     * Runs one consent check. A disabled module completes at once, no connectivity goes through
     * handleError, and an in-flight check is not repeated. Otherwise it announces upcoming
     * policies when consent is already required and fetches the configuration, whose result
     * arrives in onSuccess or onFailed.
     */
    private void checkIfConsentRequired(Context context)
    {
        if (bfgGdprPolicyHelper.moduleIsDisabled()) {
            bfgLog.debug(TAG, "Policies have been disabled in settings");
            notifyAndComplete(false);
            return;
        }
        if (bfgConnectivity.connectivityForInternetConnection() == 0) {
            this.handleError(mContext.getString(R.string.network_error_title), mContext.getString(R.string.network_error_message));
            return;
        }
        if (mInFlight == true) {
            bfgLog.debug(TAG, "Ignoring consent check request - already in-flight");
            // A repeated request during a fetch still brings up the progress dialog when the
            // player must consent.
            if (bfgGdprPolicyHelper.isConsentRequired() && !mIsShowing) {
                showProgress(); // Show Progress dialog in case it didn't already show...
            }

            return;
        }
        // Cleared again by onSuccess, onFailed or the offline path in sendRequest.
        mInFlight = true;

        mContext = context;
        if (bfgGdprPolicyHelper.isConsentRequired()) {
            bfgLog.debug(TAG, "Will show policies - consent required");
            synchronized (sUnregisteredPolicyListeners) {
                // Entries for removed listeners are dropped, so a listener that registers again
                // later is treated as new and receives the current state from addPolicyListener.
                sUnregisteredPolicyListeners.clear();
            }

            onWillShowPolicies();
        } else {
            bfgLog.debug(TAG, "Won't show policies - consent not required");
            // When consent is not required, listeners hear completion before the fetch below
            // starts, and the fetch then moves the phase back to FETCHING.
            notifyAndComplete(false);
        }

        // The fetch runs in both branches so that new policies are found; onPoliciesDownloaded
        // shows them at once only if the will-show flag is set.
        if (bfgGdprPolicyHelper.moduleIsEnabled()) { // fetch whether or not consent required...
            fetchGdprConfig(context, this);
        } else {
            setCurrentPhase(COMPLETED);
        }
    }

    /**
     * Returns true if the policies are showing or will show shortly.
     *
     * @return True if the policies are showing or will show shortly.
     */
    public boolean isShowing()
    {
        // Reads the shared static flag, so it also reflects changes made by static paths such as
        // onDialogHostDestroyed.
        return sWillShowOrShowingPolicies;
    }

    /**
     * Sets whether or not the specified policy control was accepted. The
     * control is recorded under the manual third-party tracking policy ID.
     *
     * @param policyControlId
     *            The policy control ID.
     * @param accepted
     *            accepted state
     */
    public void setPolicyAccepted(final String policyControlId, final boolean accepted)
    {
        // A null ID is ignored.
        if (bfgAssert.nullParameter(policyControlId, "policyControlId")) {
            return;
        }
        // The single control is wrapped in a one-element list because the helper marks lists of
        // controls.
        ArrayList<String> singlePolicyControlStringList = new ArrayList<String>(1);
        singlePolicyControlStringList.add(policyControlId);
        if (accepted == true) {
            bfgGdprPolicyHelper.markPolicyAsAccepted(MANUAL_THIRD_PARTY_TRACKING_POLICY_ID, singlePolicyControlStringList);
        } else {
            bfgGdprPolicyHelper.markPolicyAsDeclined(MANUAL_THIRD_PARTY_TRACKING_POLICY_ID, singlePolicyControlStringList);
        }
    }

    /**
     * Adds a policy listener that will receive events for policies showing
     * and completing. A listener that registers while policies are showing or
     * after they completed may be notified immediately.
     *
     * @param policyListener The policy listener.
     */
    public static void addPolicyListener(final bfgPolicyListener policyListener)
    {
        if (policyListener == null) {
            bfgLog.e(TAG, "Unable to add policy listener. Listener instance cannot be null");
            return;
        }

        synchronized (POLICY_LISTENER_LOCK) {
            // A listener that is already present is ignored, so it gets neither duplicate
            // broadcasts nor a second replay.
            if (!sPolicyListeners.contains(policyListener)) {
                sPolicyListeners.add(policyListener);
                // Replay happens only after initialize has opened the gateway; listeners added
                // earlier receive only later broadcasts.
                if (sGateway.isOpen()) {
                    int listenerIndex = -1;
                    synchronized (sUnregisteredPolicyListeners) {
                        // The lookup matches by toString() only, so the false passed here does not
                        // affect which entry is found.
                        listenerIndex = sUnregisteredPolicyListeners.indexOf(new ListenerPair(policyListener.toString(), false));
                        if (listenerIndex != -1) {
                            // A returning listener gets a replay only if a show or a completion
                            // happened while it was removed; its entry is removed below in either
                            // case.
                            if (sUnregisteredPolicyListeners.get(listenerIndex).notifyOnRegister == true) {
                                // A replay needs a resumed activity, or the startup check that is
                                // still waiting for its skipped session start.
                                if (sInstance != null && (bfgManager.activitiesStateResumed() || sInstance.mSkipColdStartFetch)) {
                                    // Notify the re-registering listener of events it missed while unregistered.
                                    sInstance.raisePolicyEvent(policyListener, sWillShowOrShowingPolicies, sPoliciesCompleted);
                                } else {
                                    bfgLog.e(TAG, "Unable to notify new listener - GDPR manager not initialized");
                                }
                            }
                            sUnregisteredPolicyListeners.remove(listenerIndex);
                        }
                    }
                    if (listenerIndex == -1) {
                        // Flags that differ mean only one event is raised: willShowPolicies for
                        // (true, false) or onPoliciesCompleted for (false, true). When the flags
                        // are equal, as before any check, nothing is raised.
                        if (sInstance != null && sWillShowOrShowingPolicies != sPoliciesCompleted) {
                            // The listener was never unregistered; notify it of the current state.
                            if (bfgManager.activitiesStateResumed() || sInstance.mSkipColdStartFetch) {
                                sInstance.raisePolicyEvent(policyListener, sWillShowOrShowingPolicies, sPoliciesCompleted);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes a policy listener that will no longer receive events if the
     * listener is currently active.
     *
     * @param policyListener The policy listener.
     */
    public static void removePolicyListener(final bfgPolicyListener policyListener)
    {
        // Records the listener by toString() so that a later addPolicyListener can replay events
        // missed in between; repeated removals add only one entry.
        if (policyListener != null) {
            synchronized (POLICY_LISTENER_LOCK) {
                sPolicyListeners.remove(policyListener);
            }
            synchronized (sUnregisteredPolicyListeners) {
                ListenerPair pair = new ListenerPair(policyListener.toString(), false); // Default false until we see whether or not we need to notifyOnRegister.
                if (sUnregisteredPolicyListeners.contains(pair) == false) {
                    sUnregisteredPolicyListeners.add(pair);
                }
            }
        } else {
            bfgLog.w(TAG, "Attempt to remove null policy listener");
        }
    }

    /**
     * Resets the shared flags; initialize sets them from stored state after construction.
     */
    private bfgGdprManager()
    {
        sWillShowOrShowingPolicies = false;
        sPoliciesCompleted = false;
        mShouldIgnoreNextSessionStart = true;
    }

    /**
     * Does nothing unless the phase is FETCHING or DISPLAYING. Otherwise it stops the progress
     * timeout, stores the gdpr_finish_dialog setting, posts the gdpr_finish_dialog notification,
     * and marks the dialog as not showing.
     */
    private void closeDialog()
    {
        if (!isDisplaying() && !isFetching()) {
            bfgLog.debug(TAG, "not closing dialog - not showing");
            return;
        }

        bfgLog.debug(TAG, "closing dialog");
        if (mShowProgressExpirationTimer != null) {
            mShowProgressExpirationTimer.cancel();
        }

        bfgSettings.set("gdpr_finish_dialog", true);
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("gdpr_finish_dialog", null), 0L);
        mIsShowing = false;
    }

    /**
     * Unless a dialog host is already up, marks consent as required, shows progress and broadcasts
     * willShowPolicies on the UI thread. Removed listeners are flagged in every case so they get
     * the event when they return.
     */
    private void onWillShowPolicies() {
        bfgLog.debug(TAG, "onWillShowPolicies called - " + sWillShowOrShowingPolicies);
        if (!mIsShowing) {
            bfgGdprPolicyHelper.setConsentRequired(true);
            showProgress();

            bfgUtils.runOnUiThread(new Runnable() {
                public void run()
                {
                    synchronized (POLICY_LISTENER_LOCK) {
                        for (bfgPolicyListener policyListener : sPolicyListeners) {
                            raisePolicyEvent(policyListener, true, false);
                        }
                    }
                }
            });
        }

        sWillShowOrShowingPolicies = true;
        synchronized (sUnregisteredPolicyListeners) {
            for (ListenerPair pair : sUnregisteredPolicyListeners) {
                pair.notifyOnRegister = true;
            }
        }
    }

    /**
     * Sets the completed flag, closes any dialog, clears the consent-required flag and broadcasts
     * onPoliciesCompleted on the UI thread. The error argument changes only the log line.
     */
    private void onPoliciesCompleted(final boolean error) {

        bfgLog.debug(TAG, "onPoliciesCompleted called" + (error == true? " - caused by error" : ""));
        sPoliciesCompleted = true;
        // Must run before the phase is reset below, because closeDialog returns early once the
        // phase is COMPLETED.
        closeDialog();
        // Captured before clearing, so removed listeners are flagged for replay only if a show was
        // under way.
        final boolean wasShowingPolicies = sWillShowOrShowingPolicies;
        sWillShowOrShowingPolicies = false;
        setCurrentPhase(COMPLETED);
        bfgGdprPolicyHelper.setConsentRequired(false);

        bfgUtils.runOnUiThread(new Runnable() {
            public void run()
            {
                synchronized (POLICY_LISTENER_LOCK) {
                    for (bfgPolicyListener policyListener : sPolicyListeners) {
                        raisePolicyEvent(policyListener, false, true);
                    }
                }
            }
        });

        if (wasShowingPolicies) {
            synchronized (sUnregisteredPolicyListeners) {
                for (ListenerPair pair : sUnregisteredPolicyListeners) {
                    pair.notifyOnRegister = true; // if this is in this queue, they haven't been notified yet.
                }
            }
        }
    }

    /**
     * Broadcasts onPoliciesCompleted on the UI thread without changing any flag or phase.
     */
    void raiseOnPoliciesCompleted()
    {
        bfgUtils.runOnUiThread(new Runnable() {
            public void run()
            {
                synchronized (POLICY_LISTENER_LOCK) {
                    for (bfgPolicyListener policyListener : sPolicyListeners) {
                        raisePolicyEvent(policyListener, false, true);
                    }
                }
            }
        });
    }

    /**
     * Raises willShowPolicies before onPoliciesCompleted when both flags are set; an exception
     * from a listener is logged and does not reach the loop that called this method.
     */
    private void raisePolicyEvent(final bfgPolicyListener policyListener, final boolean willShowPolicies, final boolean onPoliciesCompleted) {
        try {
            if (policyListener != null) {
                if (willShowPolicies == true) {
                    policyListener.willShowPolicies();
                }
                if (onPoliciesCompleted == true) {
                    policyListener.onPoliciesCompleted();
                }
            }
        } catch (Exception e) {
            bfgLog.e(TAG, "Error raising willShowPolicies or onPoliciesCompletedevent", e);
        }
    }

    /**
     * Shows downloaded policies now if policies are showing, otherwise leaves them for the next play session.
     */
    private void onPoliciesDownloaded()
    {
        if (sWillShowOrShowingPolicies) {
            showGdprDialogs(mOutstandingPolicies);
        } else {
            setCurrentPhase(COMPLETED);
            bfgLog.debug(TAG, "New policies found - will show next play session");
        }
        // Set in both branches so that, when policies are only deferred, the next check announces
        // and shows them.
        bfgGdprPolicyHelper.setConsentRequired(true);
    }

    /**
     * Valid data is reduced to the policies the player has not completed. On the first successful
     * fetch, an empty array or one with no optional policies opts the player in to default
     * controls. Outstanding policies are then shown or deferred, and none means completion.
     * Invalid data becomes a SERVICE_ERROR array passed to onFailed.
     */
    @Override
    public void onSuccess(JSONArray data) {
        mInFlight = false;
        if (data != null) {
            mDialogConfigs = new bfgGdprConfig();
            int result = mDialogConfigs.setValuesFromJson(data);
            if (result == bfgGdprConfig.OK) {
                mOutstandingPolicies = bfgGdprPolicyHelper.getUncompletedPolicyList(mDialogConfigs.getPolicyConfigs());
                // The first-fetch flag is stored, so this opt-in runs only while the stored flag
                // is still unset.
                if (havePoliciesEverBeenFetched() == false) {
                    if (data.length() == 0 || bfgGdprPolicyHelper.hasOptionalPolicies(mDialogConfigs.getPolicyConfigs()) == false) {
                        autoOptInToPolicies();
                    }
                    setPoliciesHaveBeenFetchedSuccessfully();
                }

                if (!mOutstandingPolicies.isEmpty()) {
                    onPoliciesDownloaded();
                } else {
                    // No outstanding policies - close any dialog and complete.
                    sPoliciesCompleted = true;
                    closeDialog();
                    setCurrentPhase(COMPLETED);
                    // Listeners are told only if a show had been announced; otherwise the
                    // completed state is set without events.
                    if (sWillShowOrShowingPolicies) {
                        sWillShowOrShowingPolicies = false;
                        sPoliciesCompleted = true;
                        notifyAndComplete(false);
                    }
                }
            } else {
                JSONArray errorData = new JSONArray();
                errorData.put(SERVICE_ERROR);
                if(result == bfgGdprConfig.UNCONFORMING) { // Special error code for well-formed JSON objects, but failed string requirement
                    errorData.put(ERROR_CODE_FAILED_REQUIREMENTS);
                    // Supplies the ID for the failure message when validation failed because a
                    // policy appeared more than once.
                    String duplicatePolicy = mDialogConfigs.getDuplicatePolicyId(true);
                    if (!bfgTextUtils.isEmpty(duplicatePolicy)) {
                        onFailed("Server error - Multiple copies of " + duplicatePolicy + " in payload",  errorData);
                    } else {
                        onFailed("Server error - Policies failed requirements", errorData);
                    }
                } else {
                    // Any result other than OK and UNCONFORMING is reported as an invalid JSON
                    // object.
                    errorData.put(ERROR_CODE_INVALID_JSON_OBJECT);

                    onFailed("Server error - JSON array payload contained unexpected elements", errorData);
                }
            }
        } else {
            JSONArray errorData = new JSONArray();
            errorData.put(SERVICE_ERROR);
            errorData.put(ERROR_CODE_INVALID_JSON_OBJECT);

            onFailed("Server error - Empty server response", errorData);
        }
    }

    /**
     * Expects a [type, code] array. A timeout finishes through handleError when consent is
     * required and returns to idle otherwise. Any other error auto-opts in and then completes with
     * events if consent is required. An unreadable array is logged as unknown and completes with
     * events.
     */
    @Override
    public void onFailed(String errorMessage, JSONArray error) {
        mInFlight = false;

        // A failed fetch also sets the first-fetch flag, so onSuccess later skips its first-fetch
        // opt-in.
        if(!havePoliciesEverBeenFetched()) {
            setPoliciesHaveBeenFetchedSuccessfully();
        }

        try {
            int errorType = error.getInt(0);
            int errorCode = error.getInt(1);

            // logError drops the timeout and no-internet codes instead of reporting them.
            logError(errorCode, errorMessage);

            if (errorType == NETWORK_ERROR && errorCode == ERROR_CODE_TIMEOUT) {
                bfgLog.e(TAG, "Unable to fetch policies - network error / request timeout");
                if (bfgGdprPolicyHelper.isConsentRequired()) {
                    handleError(mContext.getString(R.string.network_error_title), mContext.getString(R.string.network_error_message));
                    return;
                } else {
                    setCurrentPhase(COMPLETED);
                    return;
                }
            } else {
                if (errorType == SERVICE_ERROR) {
                    bfgLog.e(TAG, "Unable to fetch policies - service error");
                } else {
                    bfgLog.e(TAG, "Unable to fetch policies - network error");
                }

                // Auto opt-in leaves the settings unchanged if any control has been declined.
                autoOptInToPolicies();

                // This handles any other kind of error during a failed fetch condition.
                if (isConsentRequired()) {
                    notifyAndComplete(true);
                } else {
                    bfgLog.debug(TAG, "Not notifying listeners of failed fetch - consent not required");
                    setCurrentPhase(COMPLETED);
                }
            }
        } catch (JSONException e) {
            // Reached when the array has fewer than two elements or holds values that are not
            // ints.
            bfgLog.e(TAG, "Unable to parse status code - service error");
            logError(ERROR_CODE_UNKNOWN, "Unable to parse network error response");
            autoOptInToPolicies();
            notifyAndComplete(true);
        }
    }

    /**
     * Completes the flow and leaves the manager idle and ready for the next session-start check.
     */
    private void notifyAndComplete(boolean errorOccurred)
    {
        onPoliciesCompleted(errorOccurred);
        setCurrentPhase(COMPLETED);
    }

    /**
     * Sets FETCHING, builds the policy URL from the device language and country, and queues a
     * Volley request whose result reaches onCompleteListener on the UI thread. When sample
     * policies are enabled, the packaged resource is parsed instead.
     */
    private void fetchGdprConfig(final Context context, final bfgOnCompleteListener<JSONArray> onCompleteListener) {
        setCurrentPhase(FETCHING);

        if (bfgGdprPolicyHelper.useSamplePolicies()) {
            loadSamplePolicies(context, onCompleteListener);
            return;
        }

        String countryCode = null;
        String locale = null;
        // Language and country fall back to "unknown" when empty; for example, a locale with
        // language "en" and no country gives languages/en/countries/unknown.
        Locale systemLocale = Locale.getDefault();
        if (systemLocale == null) {
            systemLocale = context.getResources().getConfiguration().locale;
        }
        if (systemLocale == null) {
            countryCode = UNKNOWN_LOCALE_VALUE;
            locale = UNKNOWN_LOCALE_VALUE;
        }
        else {
            countryCode = systemLocale.getCountry();
            if (bfgTextUtils.isEmpty(countryCode)) {
                countryCode = UNKNOWN_LOCALE_VALUE;
            }
            locale = systemLocale.getLanguage();
            if (bfgTextUtils.isEmpty(locale)) {
                locale = UNKNOWN_LOCALE_VALUE;
            }
        }

        /*
         * {server}/consent-service/mobile/v{version}/appstore/{gdpr_store}/bundleids/{bundle_identifier}/languages/{language}/countries/{region/country_code}/policies
         */
        final String URL_PATH = "VAR_SERVER/consent-service/mobile/v2/appstore/VAR_APP_STORE/bundleids/VAR_BUNDLE_ID/languages/VAR_LANGUAGE/countries/VAR_REGION/policies";
        // Only VAR_REGION and VAR_LANGUAGE occur in the template, so they are the two values
        // filled in here; VAR_SERVER, VAR_APP_STORE and VAR_BUNDLE_ID stay in the path given to
        // replaceURLKeywords.
        final String url_path = URL_PATH.replace("VAR_REGION", countryCode).replace("VAR_LANGUAGE", locale).replace("VAR_COUNTRY_CODE", bfgUtils.getStringFromRes("country_domain_suffix_codes"));
        String url = bfgUtils.replaceURLKeywords("gdpr_serverdomain", "https://consent-server.example", url_path, null);

        bfgGdprRequest request = new bfgGdprRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(final JSONArray response) {
                        // Cleared before the result is passed on, so the error listener no longer
                        // finds a request to resend.
                        mOutstandingConfigFetchRequest = null;
                        bfgUtils.runOnUiThread(new Runnable() {
                            public void run() {
                                onCompleteListener.onSuccess(response);
                            }
                        });
                    }
                }, new GdprConfigFetchErrorListener(onCompleteListener));

        // Setup retry logic.
        request.setTag(RETRIES_FOR_500_STATUS); // The Tag is the number retries.
        // Volley makes a single 2000 ms attempt; resends after HTTP 500 are counted by the tag and
        // done by GdprConfigFetchErrorListener.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(POLICY_FETCH_TIMEOUT_MS, POLICY_FETCH_RETRY_COUNT, POLICY_FETCH_MULTIPLIER);
        request.setRetryPolicy(retryPolicy);
        // Stored before sending so that the error listener can find and resend it.
        mOutstandingConfigFetchRequest = request;
        sendRequest(request);
    }

    /**
     * Queues the request when online. Offline, it ends the in-flight state; if policies are due to
     * show, it completes through handleError and waits for a connectivity change to check again,
     * and otherwise it just returns to idle.
     */
    private void sendRequest(bfgGdprRequest request) {
        bfgVolley volley = bfgVolley.getInstance();

        if (bfgConnectivity.connectivityForInternetConnection() != 0) {
            bfgLog.debug(TAG, "Making real network policy request");
            volley.addToRequestQueue(request);
        } else {
            mInFlight = false;
            if (sWillShowOrShowingPolicies) { // Show error in offline case
                this.handleError(mContext.getString(R.string.network_error_title), mContext.getString(R.string.network_error_message));
                bfgLog.e(TAG, "Unable to fetch policies - no internet");

                // notification_network_changed removes this observer on the first change that
                // finds the device online, so the new check runs once.
                NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_changed", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
            }
            else { // Do not automatically show error if they don't have to reaccept.
                bfgLog.debug(TAG, "Offline but not showing error - player does not need to accept a policy this time");
                setCurrentPhase(COMPLETED);
            }
        }
    }

    /**
     * Changes that leave the device offline are ignored, and the observer stays for the next
     * change.
     */
    public void notification_network_changed(final NSNotification notification) {
        if (bfgConnectivity.connectivityForInternetConnection() != 0) {
            NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
            checkIfConsentRequired(mContext);
        }
    }

    /**
     * Reads the whole raw resource on a background thread and parses it there. Any failure,
     * including a missing resource, becomes a SERVICE_ERROR and ERROR_CODE_UNKNOWN array, and the
     * listener is called on that background thread.
     */
    private void loadSamplePolicies(final Context context, final bfgOnCompleteListener<JSONArray> onCompleteListener) {
        bfgUtils.runTaskOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                InputStream file = null;
                try {
                    Resources resources = context.getResources();
                    int id = resources.getIdentifier(SAMPLE_POLICIES_RESOURCE_NAME, SAMPLE_POLICIES_RESOURCE_TYPE, context.getPackageName());
                    file = resources.openRawResource(id);
                    // available() is taken as the full resource size, and the bytes are decoded
                    // with the platform default charset.
                    byte[] buffer = new byte[file.available()];
                    file.read(buffer);
                    String fileText = new String(buffer);
                    final JSONArray payload = new JSONArray(fileText);

                    onCompleteListener.onSuccess(payload);
                } catch (Exception e) {
                    JSONArray errorInfo = new JSONArray();
                    errorInfo.put(SERVICE_ERROR);
                    errorInfo.put(ERROR_CODE_UNKNOWN);

                    onCompleteListener.onFailed("Unable to parse sample policies", errorInfo);
                }
                finally {
                    try {
                        file.close();
                    }
                    catch(Exception ex) {
                    }
                }
            }
        });
    }

    /**
     * Marks the dialog as showing, clears the stored finish flag and starts the dialog host
     * activity; the fade transition applies only when mContext is an Activity.
     */
    private void startDialogHost()
    {
        mIsShowing = true;
        // Reset the finish flag before starting the dialog host.
        bfgSettings.set("gdpr_finish_dialog", false);

        // Start up the activity with the fade in effect
        Intent dialogIntent = new Intent(mContext, bfgGdprDialogHost.class);
        mContext.startActivity(dialogIntent);

        if (mContext instanceof Activity) {
            ((Activity) mContext).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Shows the GDPR dialogs.
     * @param policies The policies to show.
     */
    private void showGdprDialogs(Vector<bfgGdprConfig.bfgGdprPolicyConfig> policies)
    {
        // The progress timeout stops because the real dialogs replace the progress state.
        if (mShowProgressExpirationTimer != null) {
            mShowProgressExpirationTimer.cancel();
        }

        // Configure and show dialog
        bfgSettings.set("gdpr_show_policies", policies);
        // The list is also stored in settings. A host that is already running receives it by
        // notification; otherwise a new host starts in the DISPLAYING phase.
        if (mIsShowing) {
            Bundle b = new Bundle();
            b.putSerializable("gdpr_dialog_configs", policies);
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("gdpr_show_policies", b), 0L);
        } else {
            setCurrentPhase(DISPLAYING);
            startDialogHost();
        }
    }

    /**
     * Closes any dialog, returns to idle, opts in to default controls when consent was required,
     * and completes with an error. Title and message are only logged.
     */
    private void handleError(String title, String message) {
        bfgLog.debug(TAG, String.format(Locale.US, "handleError called - [title: %s], [message: %s]", title, message));

        // Order matters: closeDialog does nothing once the phase is COMPLETED.
        closeDialog();
        setCurrentPhase(COMPLETED);

        // Auto-opt in if needed
        if (bfgGdprPolicyHelper.isConsentRequired()) {
            autoOptInToPolicies();
        }

        onPoliciesCompleted(true);
    }

    /**
     * Starts the dialog host as a progress screen unless one is showing, and arms a 10000 ms timer
     * that calls handleError if dialogs do not replace it first.
     */
    private void showProgress() {

        if (mIsShowing) {
            bfgLog.debug(TAG, "Not showing progress - already displayed");
            return;
        }

        setCurrentPhase(DISPLAYING);

        // Clean up in case it's showing.
        if (mShowProgressExpirationTimer != null) {
            mShowProgressExpirationTimer.cancel();
        }

        startDialogHost();

        int timeout = PROGRESS_TIMEOUT_MS;
        // Set up the error timeout to cancel open dialogs
        mShowProgressExpirationTimer = new Timer();
        // The task runs on the Timer's own thread, not on the UI thread.
        mShowProgressExpirationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handleError(mContext.getString(R.string.network_error_title), mContext.getString(R.string.network_error_message));
            }
        }, timeout);
    }

    private static void loadOverrides() {
    }

    /**
     * Reports a consent error through bfgReporting, except during sample-policy runs and for the
     * no-internet and timeout codes.
     */
    static void logError(int errorCode, String errorMessage) {
        if (bfgGdprPolicyHelper.useSamplePolicies()) {
            bfgLog.debug(TAG, "Ignoring sample GDPR policy error code " + errorCode);
            return;
        } else if (errorCode == ERROR_CODE_NO_INTERNET || errorCode == ERROR_CODE_TIMEOUT) {
            bfgLog.debug(TAG, "Ignoring non-reported GDPR error code " + errorCode);
            return;
        }

        Hashtable<String, Object> attributes = new Hashtable<String, Object>();
        if (!bfgTextUtils.isEmpty(errorMessage)) {
            // Caps the message at 255 characters; for example, a 300-character message keeps
            // characters 0 to 254, and an empty or null message is sent as an empty string.
            int maxLength = (errorMessage.length() < 255) ? errorMessage.length() : 255;
            attributes.put("actualError", errorMessage.substring(0, maxLength));
        }
        else  {
            attributes.put("actualError","");
        }

        attributes.put("code", errorCode);
        // Codes without their own case, including 100 and 200, keep this unknown message.
        String errorString = "BFGConsentManagerErrorUnknown";
        switch (errorCode) {
            case ERROR_CODE_SERVICE:
                errorString = "BFGConsentManagerErrorService";
                break;
            case ERROR_CODE_NO_INTERNET:
                errorString = "BFGConsentManagerErrorNoInternet";
                break;
            case ERROR_CODE_TIMEOUT:
                errorString = "BFGConsentManagerErrorTimeout";
                break;
            case ERROR_CODE_INVALID_JSON:
                errorString = "BFGConsentManagerErrorInvalidJSON";
                break;
            case ERROR_CODE_INVALID_JSON_OBJECT:
                errorString = "BFGConsentManagerErrorInvalidJSONObject";
                break;
            case ERROR_CODE_FAILED_REQUIREMENTS:
                errorString = "BFGConsentManagerErrorFailedPolicyRequirements";
                break;
            case ERROR_CODE_NO_PHASE_2:
            case ERROR_CODE_UNKNOWN:
            default:
                break;
        }

        attributes.put("message", errorString);
        attributes.put("phase", "1");
        bfgReporting.sharedInstance().logGenericError(BFG_GDPR_ERROR_EVENT_KEY, attributes);
    }

    // Auto-opts-in to tracking or other policies.
    private void oneTimePolicyCheckForUpgrade() {
        // On a launch that is not the first, with no fetch ever recorded, default controls are
        // opted in at startup.
        if (havePoliciesEverBeenFetched() == false && bfgAppUtils.isFirstLaunchSession() == false) {
            autoOptInToPolicies();
        }
    }

    /**
     * Marks the default third-party advertising controls as accepted, but only when no control has
     * been declined, so this method never overrides an earlier decline.
     */
    private void autoOptInToPolicies() {
        if (bfgGdprPolicyHelper.getDeclinedPolicyControls().isEmpty()) {
            bfgGdprPolicyHelper.markPolicyControls(bfgGdprPolicyHelper.defaultThirdPartyAdvertisingPolicies(), true);
        }
    }

    private boolean havePoliciesEverBeenFetched() {
        // Stored flag, false by default, shared by onSuccess, onFailed and the startup upgrade
        // check.
        return bfgSettings.getBoolean("policiesHaveBeenFetchedSuccessfully", false);
    }

    private void setPoliciesHaveBeenFetchedSuccessfully() {
        bfgSettings.set("policiesHaveBeenFetchedSuccessfully", true);
    }

    /**
     * If the host closed without the close notification while the manager was fetching or
     * displaying, consent stays required for the next check and the flow returns to idle without
     * telling listeners.
     */
    static void onDialogHostDestroyed(boolean closeNotificationReceived)
    {
        bfgGdprManager manager = bfgGdprManager.getInstance();
        if ((manager.isFetching() || manager.isDisplaying()) && !closeNotificationReceived) {
            if (manager.mShowProgressExpirationTimer != null) {
                manager.mShowProgressExpirationTimer.cancel();
            }
            bfgGdprPolicyHelper.setConsentRequired(true);
            manager.setCurrentPhase(COMPLETED);
            sWillShowOrShowingPolicies = false;
        }
        // Cleared in every case so that the next showProgress or showGdprDialogs starts a new
        // host.
        manager.mIsShowing = false;
    }

    private void setCurrentPhase(int phase)
    {
        mCurrentPhase = phase;
    }

    private boolean isFetching()
    {
        return mCurrentPhase == FETCHING;
    }

    private boolean isDisplaying()
    {
        return mCurrentPhase == DISPLAYING;
    }

    private boolean isComplete()
    {
        return mCurrentPhase == COMPLETED;
    }

    /**
     * Turns Volley errors into [type, code] arrays for onFailed, after resending on HTTP 500 while
     * the tag count lasts.
     */
    private class GdprConfigFetchErrorListener implements Response.ErrorListener
    {
        final bfgOnCompleteListener<JSONArray> mOnCompleteListener;

        GdprConfigFetchErrorListener(bfgOnCompleteListener<JSONArray> onCompleteListener)
        {
            mOnCompleteListener = onCompleteListener;
        }

        @Override
        public void onErrorResponse(final VolleyError error) {

            int statusCode = -1;
            // Read from the singleton, so this is the request most recently sent by
            // fetchGdprConfig.
            bfgGdprRequest request = bfgGdprManager.sInstance.mOutstandingConfigFetchRequest;
            if ((request != null) && (error != null) && (error.networkResponse != null) && (error.networkResponse.statusCode == 500)) {
                try {
                    // For example, a tag of 3 leads to resends that store 2, 1 and 0, and a fourth
                    // 500 finds 0 and falls through to the failure path. A tag that is not an
                    // Integer is caught and also falls through.
                    int retriesLeftFor500 = ((Integer) request.getTag()).intValue();
                    statusCode = error.networkResponse.statusCode;
                    bfgLog.debug(TAG, "Status code " + statusCode + " onErrorResponse retries " + retriesLeftFor500);

                    if (retriesLeftFor500 > 0) {
                        retriesLeftFor500--;
                        request.setTag(Integer.valueOf(retriesLeftFor500));
                        sendRequest(request);
                        return;
                    }
                } catch (Exception e) {
                }
            }

            // Cleared before reporting so that no later error can resend it.
            bfgGdprManager.sInstance.mOutstandingConfigFetchRequest = null;
            bfgUtils.runOnUiThread(new Runnable() {
                public void run() {
                    String errorText = "Unknown error - null error result";
                    JSONArray errorArray = new JSONArray();
                    if (error != null) {
                        errorText = error.getMessage();
                        // No HTTP response means a network failure: timeouts get
                        // ERROR_CODE_TIMEOUT and other failures get ERROR_CODE_UNKNOWN.
                        if (error.networkResponse == null) {
                            errorArray.put(NETWORK_ERROR);
                            if (error instanceof TimeoutError) {
                                errorArray.put(ERROR_CODE_TIMEOUT);
                                if (bfgTextUtils.isEmpty(errorText)) {
                                    errorText = "Network error - Timeout";
                                }
                            } else {
                                errorArray.put(ERROR_CODE_UNKNOWN);
                                if (bfgTextUtils.isEmpty(errorText)) {
                                    errorText = "Network error - Unknown";
                                }
                            }
                        } else {
                            errorArray.put(SERVICE_ERROR);
                            errorText = "Server error " + error.networkResponse.statusCode;
                            // A 200 status here is reported as a body that is not a JSON array;
                            // any other status, including a 500 with no resends left, is a service
                            // error.
                            if (error.networkResponse.statusCode != 200) {
                                errorArray.put(ERROR_CODE_SERVICE);
                            } else {
                                errorArray.put(ERROR_CODE_INVALID_JSON);
                                errorText += " - response is not a valid JSON array";
                            }
                        }
                    } else {
                        // A null error is reported as a network-type failure carrying the service
                        // code.
                        errorArray.put(NETWORK_ERROR);
                        errorArray.put(ERROR_CODE_SERVICE);
                    }
                    mOnCompleteListener.onFailed(errorText, errorArray);
                }
            });
        }
    }
}
