/*
 * Runs the SDK's core lifecycle on Android. Host activities report create, start, resume, pause,
 * stop and finish here, and these calls keep a per-activity state map and an ordered activity
 * stack from which the top-most activity is read. setup builds a list of initialization tasks that
 * name their prerequisites, hands it to BackgroundInitialization, and posts a wait for Rave, after
 * which a held MidaLor start is replayed. When the last activity stops, bfg_app_pause ends the
 * session; on resume, bfg_app_resume drives notification_application_resumed, which starts
 * sessions and play sessions and picks the session start type. A purchase-state flag holds back
 * resign and resume while a store flow is in front, and startup completion is announced only after
 * both the session-start and Rave-started events have arrived.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import co.midalor.sdk.MidaLor;

import com.telvator.bfglib.DeepLinkAttribution.DeepLinkAttributionMgr;
import com.telvator.bfglib.backgroundinitialization.BackgroundInitialization;
import com.telvator.bfglib.backgroundinitialization.ClassDependency;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgGdpr.bfgGdprManager;
import com.telvator.bfglib.bfgGdpr.bfgPolicyListener;
import com.telvator.bfglib.bfgInterstitials.WhitelistManager;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;
import com.telvator.bfglib.bfgPush.bfgPushManager;
import com.telvator.bfglib.bfgnetworking.MockVolley;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseGoogle;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseInternal;
import com.telvator.bfglib.bfgreporting.FirebaseAnalyticsPolicyEnforcement;
import com.telvator.bfglib.bfgreporting.bfgCrashlytics;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgreporting.bfgMTSEventQueueManager;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgreporting.gdprReporting;
import com.telvator.bfglib.bfgtoast.WelcomeToast;
import com.telvator.bfglib.bfgutils.PerfMon;
import com.telvator.bfglib.bfgutils.bfgAlertUtils;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgKeyboardUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.config.Config;
import com.telvator.bfglib.config.ConfigFileLoader;
import com.telvator.bfglib.startupsetting.StartupSettingsRequestManager;
import com.telvator.bfglib.zendesk.ZendeskManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits the activity tables, root controller and shared instance from bfgManager. The observers
 * registered during setup refer to this class's notification_ methods by their string names, so
 * those strings and the method names must be kept in step.
 */
public class bfgManagerInternal extends bfgManager {

    // For detecting/preventing in-app purchase flows
    public static final int BFG_IAP_STATE_NONE           = 0;
    /**
     * Set by notification_purchase_started. While in this state, attemptToResignApplication and
     * attemptToResumeApplication return early, so the store screen covering the game neither ends
     * nor restarts the session.
     */
    public static final int BFG_IAP_STATE_IN_PROGRESS    = 1;
    /**
     * Set by notification_purchase_ended only when a purchase was already tracked. The next resume
     * consumes it by resetting to NONE without sending bfg_app_resume, and a resign resets it to
     * NONE and still pauses.
     */
    public static final int BFG_IAP_STATE_COMPLETED      = 2;

    // Activity tracking logs are disabled
    private static final boolean SHOW_ACTIVITY_TRACKING  = false;

    private static final String TAG = "bfgManager";

    /**
     * True when the intent that started the current session carried opened_from_push.
     * startNewSession rewrites it at every session start and clears it when the intent has no
     * extras or was already consumed.
     */
    private static boolean sFromBFPush;
    /**
     * Holds the one intent whose push or deep-link data has already been used. The comparison is
     * by reference, so a different Intent object carrying the same extras counts as fresh.
     */
    private static Intent sIgnorePushDeepLinkForIntent;

    /**
     * Keys passed to isColdStart. Each reports true only the first time it is checked during this
     * manager's lifetime, which gates one-shot work such as fetching the store key, showing the
     * welcome toast and detecting a cold resume.
     */
    private static final String ONETIME_GET_PLAYSTORE_KEY = "onetimeGetPlaystoreKey";
    private static final String ONETIME_SHOW_WELCOME_TOAST = "onetimeShowWelcomeToast";
    private static final String ONETIME_APPLICATION_RESUMED = "onetimeApplicationResumed";

    /**
     * One of the BFG_IAP_STATE values. The purchase dependency task resets it to NONE, and after
     * that it is driven by the purchase notifications and by the resign and resume attempts.
     */
    private int mPurchaseState;

    // Perf monitor constants to represent bfgManager-specific events
    private static final String PERFMON_START = "onStart";
    /**
     * PerfMon timer names; each start call is paired with a stop that uses the same name.
     */
    private static final String PERFMON_RESUME = "onResume";
    private static final String PERFMON_RAVE = "RaveIsReady";

    // Activity states: 0 deprecated, 1 created, 2 started, 3 resumed, 4 paused, 5 stopped, 6 finished

    public void _start(Activity activity) {
        // The MidaLor start counter is bumped before the activity is marked started, and
        // bfg_activity_start is dispatched last, after the state map and stack have been updated.
        boolean isValid = bfgAssert.isNotNull(activity, "Activity parameter cannot be null in _start");
        if (!isValid) {
            return;
        }

        midaLorOnStart(activity);

        updateActivityStatus(activity, BFG_ACTIVITY_STATE_START);

        NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("bfg_activity_start", activity));
    }

    /**
     * Opens any URI through an ACTION_VIEW intent started from the parent activity.
     * ActivityNotFoundException is declared so that callers can catch it when nothing on the
     * device handles the URI.
     */
    public void _startActivityWithDataUri (Uri dataUri) throws ActivityNotFoundException {
        boolean isValid = bfgAssert.isNotNull(dataUri, "Uri parameter cannot be null in _startActivityWithDataUri");
        if (!isValid) {
            return;
        }

        Intent mailIntent = new Intent(Intent.ACTION_VIEW);
        mailIntent.setData(dataUri);
        getSafeParentViewController().startActivity(mailIntent);
    }

    /**
     * Clears the pending-launch entry for this activity's class before recording it as created, so
     * allActivitiesStopped no longer counts the class as waiting to launch.
     */
    void _activityCreated(Activity activity) {
        
        boolean isValid = bfgAssert.isNotNull(activity, "Unable to update activity created status. Activity instance cannot be null");
        if (!isValid) {
            return;
        }

        removePendingActivityLaunch(activity);

        updateActivityStatus(activity, BFG_ACTIVITY_STATE_CREATE);

        NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("bfg_activity_created", activity));
    }

    /**
     * Records a launch that was requested by class name before its activity exists. The pending
     * entry keeps allActivitiesStopped false in the gap between the old activity stopping and the
     * new one being created, so moving between screens does not resign the app.
     */
    void _activityStarted(String activityClassName) {
        boolean isValid = bfgAssert.isNotNull(activityClassName, "Unable to add pending activity launch. activityClassName cannot be null.");
        if (!isValid) {
            return;
        }

        PerfMon.start(PERFMON_START);
        addPendingActivityLaunch(activityClassName);
        PerfMon.stop(PERFMON_START);
    }

    void _resume(Activity activity) {
        boolean isValid = bfgAssert.isNotNull(activity, "Activity instance cannot be null in _resume");
        if (!isValid) {
            return;
        }

        PerfMon.start(PERFMON_RESUME);

        // before we update the state for the root controller we have to capture a reference to it
        // in order to receive the resign notification.
        Activity parentViewController = getSafeParentViewController();
        // The parent was captured before this update, as the comment above requires. The
        // user-present receiver registered or removed below is keyed by that parent's toString.
        updateActivityStatus(activity, BFG_ACTIVITY_STATE_RESUME);

        // Only the first resume after a resign does app-level work. Later resumes of other
        // activities while the app is already active skip straight to placements and the
        // per-activity notification.
        if (mActivityStateResumed == false) {
            KeyguardManager keyguardManager = (KeyguardManager) getBaseContext().getSystemService(Context.KEYGUARD_SERVICE);

            // While the lock screen is showing, the app is not treated as resumed. A user-present
            // receiver is registered on the parent if it has none yet, and the method returns
            // early, which skips placements, the activity notification and the PerfMon stop.
            if (keyguardManager.inKeyguardRestrictedInputMode()) {
                if (!(isUserPresentReceiverRegistered(parentViewController))) {
                    registerUserPresentReceiver(parentViewController);
                    bfgLog.debug(TAG, "ACTIVITY! - Keyguard Unlocked, Broadcast Receiver registered " + activity.toString());
                }
                bfgLog.debug(TAG, "ACTIVITY! - Keyguard is locked! " + activity.toString());
                return;
            } else {
                // Once the device is unlocked, any receiver left over from an earlier locked
                // resume is unregistered before the application resume is attempted.
                if (isUserPresentReceiverRegistered(parentViewController)) {
                    unregisterUserPresentReceiver(parentViewController);
                }

                attemptToResumeApplication(activity);
                bfgLog.debug(TAG, "ACTIVITY! - BFG_NOTIFICATION_APP_RESUME Sent " + activity.toString());
            }
        }

        // Placements hear about resumes only for the parent activity, while _pause forwards pauses
        // for every activity.
        if (isParentViewController(activity)) {
            bfgPlacementsInternal.onResume(activity);
        }

        NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("bfg_activity_resume", activity));

        PerfMon.stop(PERFMON_RESUME);

        // This flag makes the InitialLaunch timer stop only once, on the first resume that gets
        // this far.
        if (!mPerfMonForInitialLaunchFinished) {
            PerfMon.stop("InitialLaunch");
            mPerfMonForInitialLaunchFinished = true;
        }
    }

    /**
     * Hides the soft keyboard unless the activity opted out through disableAutoKeyboardClosing. It
     * also removes the parent's user-present receiver, which pairs with the registration made by a
     * locked _resume.
     */
    void _pause(Activity activity) {
        boolean isValid = bfgAssert.isNotNull(activity, "Activity instance cannot be null in _pause");
        if (!isValid) {
            return;
        }

        bfgLog.debug(TAG, "ACTIVITY! - Pause activity called " + simpleObjectId(activity));
        _hideSoftKeyboard(activity);

        // before we update the state for the root controller we have to capture a reference to it
        // in order to receive the resign notification.
        Activity parentViewController = getSafeParentViewController();
        if (isUserPresentReceiverRegistered(parentViewController)) {
            unregisterUserPresentReceiver(parentViewController);
        }

        // Paused is recorded only for an activity already in the state map. The stack is left
        // unchanged, so a paused activity can still be the top-most one.
        updateActivityStatus(activity, BFG_ACTIVITY_STATE_PAUSE);
        bfgPlacementsInternal.onPause(activity);

        NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("bfg_activity_pause", activity));
    }

    /**
     * The stop is recorded before midaLorOnStop and before allActivitiesStopped is checked, so
     * this activity already counts as stopped in that check.
     */
    void _stop(Activity activity) {
        boolean isValid = bfgAssert.isNotNull(activity, "Activity instance cannot be null in _stop");
        if (!isValid) {
            return;
        }

        bfgLog.debug(TAG, "ACTIVITY! - Stop activity called " + simpleObjectId(activity));
        _hideSoftKeyboard(activity);

        updateActivityStatus(activity, BFG_ACTIVITY_STATE_STOP);

        midaLorOnStop(activity);

        // we do not consider the application resigned unless it was previously resumed.
        boolean activitiesStopped = allActivitiesStopped();
        // A rotation or other configuration change stops and recreates the activity; skipping
        // resign in that case keeps the change from ending the session.
        boolean activityIsChangingConfiguration = activity.isChangingConfigurations();
        if (activitiesStopped && mActivityStateResumed && !activityIsChangingConfiguration) {
            attemptToResignApplication();
        }
    }

    void _activityFinished(String activityClassName) {
        boolean isValid = bfgAssert.isNotNull(activityClassName, "activityClassName cannot be null in _activityFinished");
        if (!isValid) {
            return;
        }
    }

    /**
     * Finishing removes the activity from both the state map and the stack, and forgets its
     * keyboard opt-out, which is keyed by hashCode.
     */
    void _activityFinished(Activity activity) {
        boolean isValid = bfgAssert.isNotNull(activity, "Activity instance cannot be null in _activityFinished");
        if (!isValid) {
            return;
        }
        
        updateActivityStatus(activity, BFG_ACTIVITY_STATE_FINISHED);
        mNoKeyboardClosingActivityTable.remove(activity.hashCode());
    }

    /**
     * Counts started activities so that MidaLor.onStart runs only on the 0 -> 1 transition and
     * onStop only on 1 -> 0. If background init is not finished, the activity is remembered and
     * onStart is replayed from midaLorOnBackgroundInitFinished.
     */
    private int midaLorOnStartCnt = 0;
    private Activity activityForPendingMidaLorOnStart;
    /**
     * Example: the first activity starts before background init finishes, so the count goes from 0
     * to 1 and the activity is stored. When the deferred Rave wait ends,
     * midaLorOnBackgroundInitFinished sees a count of 1 and calls MidaLor.onStart with the stored
     * activity. Any start made while the count is already above zero also overwrites the stored
     * activity.
     */
    private void midaLorOnStart(Activity activity) {
        if (midaLorOnStartCnt == 0 && bfgRave.sharedInstance().isBackgroundInitFinished()) {
            MidaLor.onStart(activity);
        } else {
            activityForPendingMidaLorOnStart = activity;
        }
        midaLorOnStartCnt++;
    }

    /**
     * Decrements first and clamps at zero. onStop is forwarded only on the transition to zero, and
     * only when background init has finished and MidaLor reports itself initialized.
     */
    private void midaLorOnStop(Activity activity) {
        midaLorOnStartCnt--;
        if (midaLorOnStartCnt < 0) {
            bfgLog.e(TAG, "midaLorOnStop was called more times than midaLorOnStart. This should never happen!");
            midaLorOnStartCnt = 0;
        }

        if (midaLorOnStartCnt == 0 && bfgRave.sharedInstance().isBackgroundInitFinished() && MidaLor.isInitialized()) {
            MidaLor.onStop(activity);
        }
    }

    /**
     * Runs from the Handler posted in setup once bfgRave.waitForRaveReady returns. If every
     * started activity has already stopped, the count is zero and nothing is replayed. The stored
     * reference is cleared afterward so the activity is not held by this manager.
     */
    private void midaLorOnBackgroundInitFinished() {
        if (midaLorOnStartCnt > 0) {
            MidaLor.onStart(activityForPendingMidaLorOnStart);
            activityForPendingMidaLorOnStart = null;
        }
    }

    public static boolean isFromBFPush() {
        return sFromBFPush;
    }

    public static void setFromBFPush(boolean fromBFPush) {
        bfgManagerInternal.sFromBFPush = fromBFPush;
    }

    /**
     * Marks an intent as consumed. A later resume of the same activity returns the same Intent
     * object from getIntent, so it does not count as another push or deep-link start.
     */
    protected static void ignorePushDataOnResume(Intent intent) {
        bfgManagerInternal.sIgnorePushDeepLinkForIntent = intent;
    }

    /**
     * A null intent never matches, so an activity without an intent is never treated as already
     * consumed.
     */
    protected static boolean shouldIgnorePushDataOnResume(Intent intent) {
        return intent != null && intent == bfgManagerInternal.sIgnorePushDeepLinkForIntent;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Init, startup, and housekeeping
    //////////////////////////////////////////////////////////////////////////////////////////

    boolean initializing;
    boolean mInitialized;
    /**
     * The last language seen by updateLanguageIfChanged. It is null until the first resume, so
     * that resume always reports a change and requests startup settings.
     */
    private CharSequence mDisplayLanguage;
    /**
     * Null until the first startNewPlaySession; isNewPlaySessionStarting treats null as a new play
     * session.
     */
    public String playSessionId;
    /**
     * Reset to FAS at every session start and after any navigateToURL call that fails.
     */
    public String sessionEndEvent;
    /**
     * One of launch, resume, push_notification, local_notification or deep_link, as assigned in
     * startNewSession.
     */
    public String sessionStartType;

    /**
     * True while the app counts as in the foreground. It gates the app-level resume work in
     * _resume and the resign in _stop.
     */
    boolean mActivityStateResumed;

    /**
     * Created in setup on the Looper of the thread calling setup; _post and _postDelayed rely on
     * setup having run first.
     */
    private Handler mEventHandler;
    /**
     * Startup completes only after both mSessionHasStarted and mRaveHasStarted are set, in either
     * order. Once mStartupNotificationHasBeenRaised is set, it stays true.
     */
    private boolean mSessionHasStarted = false;
    private boolean mRaveHasStarted = false;
    private boolean mStartupNotificationHasBeenRaised = false;
    /**
     * Prevents a second session-start report within the same session; sessionEnd clears it.
     */
    private boolean mSessionStartEventAlreadySent;

    @Override
    public void setSessionEndEvent(String theString) {
        
        bfgAssert.isNotNull(theString, "String parameter cannot be null");

        sessionEndEvent = theString;
    }

    /**
     * Must run before any lifecycle callback uses mEventHandler or the activity tables. It clears
     * the state map and the keyboard table, resets the session count so that the first session is
     * typed launch, runs the dependency tasks, and then schedules the Rave wait. initializing is
     * true only for the duration of this call.
     */
    protected void setup(Bundle savedInstanceState) {
        
        bfgLog.d(TAG, "BFG SDK (f92371eba)- Initialization starting.");

        PerfMon.start("Setup");

        
        this.initializing = true;

        mEventHandler = new Handler();
        mActivityStateResumed = false;
        
        mActivityStates.clear();
        mNoKeyboardClosingActivityTable.clear();

        mSessionCount = 0;

        // Look up a Kotlin runtime class here in order to crash quickly and with a clear
        // explanation if the Kotlin libs aren't present.
        crashIfKotlinRuntimeIsUnavailable();

        BackgroundInitialization backgroundInitialization = new BackgroundInitialization();
        backgroundInitialization.initializeSingletons(getAllClassDependencies());

        DeepLinkAttributionMgr.initialize();

        // The Rave wait is posted rather than run here, so setup returns first. MidaLor starts
        // that arrive before the wait ends are held in activityForPendingMidaLorOnStart.
        deferInitRaveOnUIThread();

        this.mInitialized  = true;

        this.initializing = false;
        
        PerfMon.stop("Setup");

        bfgLog.d(TAG, "BFG SDK - Initialization complete.");
    }

    /**
     * Checked before any dependency task runs, so a missing Kotlin runtime fails here with an
     * explanatory message rather than inside a task such as Config, which is reached through its
     * Kotlin Companion.
     */
    private void crashIfKotlinRuntimeIsUnavailable() {
        try {
            Class.forName("kotlin.jvm.internal.Intrinsics");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Couldn't find the Kotlin libraries required for BFG SDK. Did you add the plugin to your build.gradle file? 'kotlin-android' and 'kotlin-android-extensions' are required.");
        }
    }

    /**
     * Entries are added in no dependency order. Each entry lists, after its task, the names of the
     * other entries it needs, so prerequisites come from those names rather than from list
     * position. Named tasks such as TASK_GET_GOOGLE_STORE_KEY join the same ordering as class
     * names do.
     */
    ArrayList<ClassDependency> getAllClassDependencies() {
        ArrayList<ClassDependency> list = new ArrayList<>();

        // Besides starting connectivity monitoring, this task registers the resume, resign,
        // session and startup observers and the Rave-started listener. With no top-most activity
        // at this point, none of them are registered, which is why the else branch warns that
        // initialization may stall.
        list.add(new ClassDependency(bfgConnectivity.class.getName(), new Runnable() {
            @Override
            public void run() {
                Activity topController = getTopMostViewController();
                if (topController != null) {
                    bfgConnectivity.startMonitoringConnectivity(topController.getApplicationContext());
                    bfgManagerInternal internal = (bfgManagerInternal) bfgManager.sharedInstance();
                    NSNotificationCenter.defaultCenter().addObserver(internal, "notification_application_resumed", "bfg_app_resume", null);
                    NSNotificationCenter.defaultCenter().addObserver(internal, "notification_application_resigned", "bfg_app_pause", null);
                    NSNotificationCenter.defaultCenter().addObserver(internal, "notification_session_after_startup", "bfg_session_after_startup", null);
                    NSNotificationCenter.defaultCenter().addObserver(internal, "notification_startup_advertisingIdAvailable", "BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE", null);
                    NSNotificationCenter.defaultCenter().addObserver(internal, "notification_startup_sessionStart", "bfg_session_start", null);

                    bfgRave.sharedInstance().listenForRaveStarted(new bfgRave.RaveStartedListener() {
                        @Override
                        public void onComplete() {
                            notification_startup_raveStarted();
                        }
                    });

                } else {
                    bfgLog.e(TAG, "Missing required getTopMostViewController. Initialization will probably stall or fail.");
                    bfgLog.debug("bfgConnectivity", "STARTUP: startMonitoringConnectivity not called - topMostController is null");
                }
            }
        }, NSNotificationCenter.class.getName()));

        // Loads configuration through ConfigFileLoader once bfgSettings is ready. Most other tasks
        // read Config and therefore name it as a prerequisite.
        list.add(new ClassDependency(Config.class.getName(), new Runnable() {
            @Override
            public void run() {
                Config.Companion.getInstance().initialize(new ConfigFileLoader());
            }
        }, bfgSettings.class.getName()));

        list.add(new ClassDependency(bfgGameTokenManager.class.getName(), new Runnable() {
            @Override
            public void run() {
                bfgGameTokenManager.initialize();
            }
        }, NSNotificationCenter.class.getName(), bfgSettings.class.getName(), Config.class.getName(),
         bfgPurchaseInternal.class.getName()));

        // The policy listener is added before initialize runs. The consent result is then copied
        // into mRequiresGdprConsent, which the placements task reads.
        list.add(new ClassDependency(bfgGdprManager.class.getName(), new Runnable() {
            @Override
            public void run() {
                bfgGdprManager.addPolicyListener(sPolicyListener);
                bfgGdprManager.initialize(getBaseContext());

                mRequiresGdprConsent = bfgGdprManager.getInstance().isConsentRequired();
            }
        }, NSNotificationCenter.class.getName(), bfgSettings.class.getName(), Config.class.getName(),
                bfgVolley.class.getName(), gdprReporting.class.getName()));

        list.add(new ClassDependency(bfgInterstitialManager.class.getName(), new Runnable() {
            @Override
            public void run() {
                bfgInterstitialManager.initialize();
            }
        }, NSNotificationCenter.class.getName(), bfgSettings.class.getName()));

        list.add(new ClassDependency(bfgLocalNotificationManager.class.getName(), new Runnable() {
            @Override
            public void run() {
                bfgLocalNotificationManager.initializeWithContext(getBaseContext());
            }
        }));

        list.add(new ClassDependency(bfgNotificationUI.class.getName(), new Runnable() {
            @Override
            public void run() {
                bfgNotificationUI.initialize();
            }
        }));

        // Names bfgGdprManager as a prerequisite because it passes mRequiresGdprConsent, which the
        // GDPR task sets.
        list.add(new ClassDependency(bfgPlacementsInternal.class.getName(), new Runnable() {
            @Override
            public void run() {
                bfgPlacementsInternal.initialize(mRequiresGdprConsent);
            }
        }, NSNotificationCenter.class.getName(), bfgInterstitialManager.class.getName(), bfgGdprManager.class.getName()));

        // Subscribes to purchase start and to each outcome notification, all routed to
        // notification_purchase_ended, then resets mPurchaseState to NONE.
        list.add(new ClassDependency(bfgPurchaseInternal.class.getName(), new Runnable() {
            @Override
            public void run() {
                String appStore = Config.Companion.getInstance().getCoreConfig().getAppStore();

                bfgManagerInternal internal = (bfgManagerInternal) bfgManager.sharedInstance();
                NSNotificationCenter.defaultCenter().addObserver(internal, "notification_purchase_started", "NOTIFICATION_PURCHASE_STARTED", null);
                NSNotificationCenter.defaultCenter().addObserver(internal, "notification_purchase_ended", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
                NSNotificationCenter.defaultCenter().addObserver(internal, "notification_purchase_ended", "NOTIFICATION_PURCHASE_FAILED", null);
                NSNotificationCenter.defaultCenter().addObserver(internal, "notification_purchase_ended", "NOTIFICATION_RESTORE_SUCCEEDED", null);
                NSNotificationCenter.defaultCenter().addObserver(internal, "notification_purchase_ended", "NOTIFICATION_RESTORE_FAILED", null);
                NSNotificationCenter.defaultCenter().addObserver(internal, "notification_purchase_ended", "NOTIFICATION_PURCHASE_REVOKED", null);
                NSNotificationCenter.defaultCenter().addObserver(internal, "notification_purchase_ended", "NOTIFICATION_VERIFICATION_STARTED", null);

                bfgPurchaseInternal.initialize(appStore);

                mPurchaseState = BFG_IAP_STATE_NONE;
            }
        }, NSNotificationCenter.class.getName(), bfgSettings.class.getName(), bfgTimeManager.class.getName(),
                Config.class.getName(), bfgReporting.class.getName()));

        // Push reporting is only queued here; reportPushNotificationIfQueued sends it on the next
        // resume. The parent activity must already be set, because its intent extras decide
        // whether the launch came from a push.
        list.add(new ClassDependency(bfgPushManager.class.getName(), new Runnable() {
            @Override
            public void run() {
                bfgPushManager.initialize();
                Intent intent = getParentViewController().getIntent();
                mPushReportingIsQueued = bfgPushManager.shouldReportPush(intent.getExtras());
            }
        }, NSNotificationCenter.class.getName(), bfgSettings.class.getName(), Config.class.getName()));

        list.add(new ClassDependency(bfgReporting.class.getName(), new Runnable() {
            @Override
            public void run() {
                bfgReporting.initialize();
            }
        }, NSNotificationCenter.class.getName(), bfgSettings.class.getName(), Config.class.getName(),
                bfgTimeManager.class.getName(), bfgPushManager.class.getName(), bfgVolley.class.getName()));

        // Has no prerequisites, and most other entries name it.
        list.add(new ClassDependency(bfgSettings.class.getName(), new Runnable() {
            @Override
            public void run() {
                bfgSettings.initialize();
                bfgSettings.loadOverrideSettings();
            }
        }));

        list.add(new ClassDependency(bfgTimeManager.class.getName(), new Runnable() {
            @Override
            public void run() {
                bfgTimeManager.initialize();
            }
        }, NSNotificationCenter.class.getName()));

        // Networking is initialized only when a top-most activity exists; otherwise the step is
        // skipped and logged.
        list.add(new ClassDependency(bfgVolley.class.getName(), new Runnable() {
            @Override
            public void run() {
                if (getTopMostViewController() != null) {
                    bfgVolley.initialize();
                    MockVolley.initialize();
                } else {
                    bfgLog.w("bfgVolley", "STARTUP: initialize skipped - topMostController is null");
                    bfgLog.e(TAG, "Missing required getTopMostViewController. Initialization will probably stall or fail.");
                }
            }
        }));

        // Depends on placements, so it runs after the consent flag has been handed to
        // bfgPlacementsInternal; with no base context it only logs a warning.
        list.add(new ClassDependency(FirebaseAnalyticsPolicyEnforcement.class.getName(), new Runnable() {
            @Override
            public void run() {
                if (getBaseContext() != null) {
                    FirebaseAnalyticsPolicyEnforcement.initialize(getBaseContext());
                } else {
                    bfgLog.w(TAG, "Unable to init FirebaseAnalytics because no Context is available");
                }
            }
        }, bfgPlacementsInternal.class.getName()));

        list.add(new ClassDependency(gdprReporting.class.getName(), new Runnable() {
            @Override
            public void run() {
                gdprReporting.initialize();
            }
        }, bfgSettings.class.getName()));

        // The notification center has no prerequisites. Many entries wait on it because they add
        // observers or post notifications.
        list.add(new ClassDependency(NSNotificationCenter.class.getName(), new Runnable() {
            @Override
            public void run() {
                NSNotificationCenter.initialize();
            }
        }));

        list.add(new ClassDependency(WhitelistManager.class.getName(), new Runnable() {
            @Override
            public void run() {
                WhitelistManager.initialize();
            }
        }, bfgSettings.class.getName(), bfgGameTokenManager.class.getName()));

        // The store key is fetched at most once per manager lifetime, and only when the purchase
        // implementation is bfgPurchaseGoogle. When offline, the one-time key is still used up,
        // and notification_network_changed retries on a later connectivity change.
        list.add(new ClassDependency("TASK_GET_GOOGLE_STORE_KEY", new Runnable() {
            @Override
            public void run() {
                // get the Google Key
                if ((bfgPurchase.sharedInstance() instanceof bfgPurchaseGoogle) && (isColdStart(ONETIME_GET_PLAYSTORE_KEY))) {
                    boolean connected = checkForInternetConnection(false);
                    if (connected) {
                        bfgUtils.getAndroidStoreKey();
                    } else {
                        bfgManagerInternal internal = (bfgManagerInternal) bfgManager.sharedInstance();
                        NSNotificationCenter.defaultCenter().addObserver(internal, "notification_network_changed", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
                    }
                }
            }
        }, bfgSettings.class.getName(), Config.class.getName(), bfgPurchaseInternal.class.getName()));

        // Builds notification channels from the top-most activity's base context; with no tracked
        // activity it only logs an error.
        list.add(new ClassDependency("TASK_BUILD_OREO_CHANNELS", new Runnable() {
            @Override
            public void run() {
                Activity topController = getTopMostViewController();
                if (topController != null) {
                    bfgNotification.buildNotificationChannels(topController.getBaseContext());
                } else {
                    bfgLog.e(TAG, "Missing required getTopMostViewController. Initialization will probably stall or fail.");
                }
            }
        }, NSNotificationCenter.class.getName(), bfgSettings.class.getName()));

        return list;
    }

    /**
     * new Handler() binds to the thread calling setup, so the Rave wait and the replay of any held
     * MidaLor start run later on that same thread.
     */
    private void deferInitRaveOnUIThread() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                bfgLog.debug(TAG, "Initializing bfgRaveInternal in the background (may already be initialized)");
                PerfMon.start(PERFMON_RAVE);
                bfgRave.waitForRaveReady();
                PerfMon.stop(PERFMON_RAVE);
                midaLorOnBackgroundInitFinished();
            }
        });
    }

    /**
     * Becomes true once possiblyRaiseStartupCompleteNotification has seen both session start and
     * Rave start, and never returns to false.
     */
    public boolean startupIsComplete() {
        return mStartupNotificationHasBeenRaised;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void notification_purchase_started( NSNotification notification ) {
        bfgLog.debug("bfgManager", "bfgManager notification_purchase_started");
        mPurchaseState = BFG_IAP_STATE_IN_PROGRESS;
    }

    /**
     * Outcome notifications move the state to COMPLETED only when a purchase was tracked. A
     * restore or revoke that arrives in NONE leaves the state alone and so does not make the next
     * resume skip bfg_app_resume.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void notification_purchase_ended( NSNotification notification ){
        bfgLog.debug("bfgManager", "bfgManager notification_purchase_ended");
        if( mPurchaseState != BFG_IAP_STATE_NONE) {
            mPurchaseState = BFG_IAP_STATE_COMPLETED;
        }
    }

    /**
     * Copies the stored UDID into crash reports as a custom key. The observer is removed once
     * startup completes, so later availability notifications are not copied.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void notification_startup_advertisingIdAvailable(NSNotification notification) {
        String udid = bfgSettings.getString("BFGUDID", "0000000000000000000000000000000000000000");
        bfgCrashlytics.getInstance().setCustomKey("BFGUDID", udid);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void notification_startup_sessionStart(NSNotification notification) {
        mSessionHasStarted = true;
        possiblyRaiseStartupCompleteNotification();
    }
    @SuppressWarnings({"UnusedDeclaration"})
    private void notification_startup_raveStarted() {
        mRaveHasStarted = true;
        possiblyRaiseStartupCompleteNotification();
    }

    /**
     * Synchronized because the session-start and Rave-started callbacks arrive through separate
     * paths. Example: if session start arrives first, only mSessionHasStarted is set and nothing
     * is posted; when Rave starts, both flags are true, so bfg_session_after_startup is posted and
     * the latch is set. Every later session start then posts bfg_session_after_startup directly.
     */
    private synchronized void possiblyRaiseStartupCompleteNotification() {
        if (mStartupNotificationHasBeenRaised) {
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("bfg_session_after_startup", null), 0);
        } else if (mSessionHasStarted && mRaveHasStarted) {
            NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE", null);
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("bfg_session_after_startup", null), 0);
            mStartupNotificationHasBeenRaised = true;
        }
    }

    /**
     * The session start event is sent once per session, because sessionEnd clears
     * mSessionStartEventAlreadySent. The install event is logged each time this runs during the
     * first launch session.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public void notification_session_after_startup(NSNotification notification) {
        bfgLog.debug(TAG, TAG + " notification_session_start");

        if( !mSessionStartEventAlreadySent ) {
            bfgLog.d(TAG, "BFG SDK - Session start event.");
            bfgReporting.sharedInstance().sendSessionStartEvent();
            mSessionStartEventAlreadySent = true;
        }

        if (bfgAppUtils.isFirstLaunchSession()) {
            bfgReporting.sharedInstance().logInstallEvent();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Session management
    //////////////////////////////////////////////////////////////////////////////////////////
    private boolean mPushReportingIsQueued;
    /**
     * Counts sessions started since setup; a value of zero makes the next session type launch
     * rather than resume.
     */
    private int mSessionCount;
    
    /**
     * Set by outside code around a trip to a non-SDK activity. The next resign then only clears
     * mActivityStateResumed without pausing, and the next resume consumes the flag without sending
     * bfg_app_resume, so the trip does not split the session.
     */
    private static boolean sIsShowingNonBfgActivity = false;

    /**
     * Checks run in order. An in-progress purchase blocks the resign entirely and leaves
     * mActivityStateResumed true, and a non-SDK activity only marks the app as not resumed.
     */
    public void attemptToResignApplication() {
        if (this.mPurchaseState == BFG_IAP_STATE_IN_PROGRESS) {
            return;
        }

        if (isShowingNonBfgActivity()) {
            mActivityStateResumed = false;
            return;
        }

        // Reached in NONE or COMPLETED; both reset the state to NONE and dispatch bfg_app_pause,
        // which notification_application_resigned turns into sessionEnd.
        if (this.mPurchaseState == BFG_IAP_STATE_COMPLETED
                || this.mPurchaseState == BFG_IAP_STATE_NONE) {
            this.mPurchaseState = BFG_IAP_STATE_NONE;
            NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("bfg_app_pause", null));
            bfgLog.d(TAG, "BFG SDK - Application paused.");
            return;
        }
    }

    /**
     * With no activity, bfg_app_resume carries a null object and notification_application_resumed
     * returns at once, so only mActivityStateResumed changes.
     */
    public void attemptToResumeApplication() {
        attemptToResumeApplication(null);
    }

    public void attemptToResumeApplication(Activity activity) {
        // A pending purchase holds back the resume. IN_PROGRESS stays as it is, and COMPLETED is
        // reset to NONE, so returning from the store neither ends nor restarts the session.
        if ((mPurchaseState == BFG_IAP_STATE_IN_PROGRESS) ||
            (mPurchaseState == BFG_IAP_STATE_COMPLETED)) {
            bfgLog.debug(TAG, "bfgManager Resume mPurchaseState = " + mPurchaseState );
            if( mPurchaseState == BFG_IAP_STATE_COMPLETED ) {
                mPurchaseState = BFG_IAP_STATE_NONE;
            }
            return;
        }

        // Returning from a non-SDK activity marks the app resumed and clears the flag without
        // dispatching anything, so no new session starts.
        if (isShowingNonBfgActivity()) {
            mActivityStateResumed = true;
            setIsShowingNonBfgActivity(false);
            return;
        }

        mActivityStateResumed = true;
        NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("bfg_app_resume", activity));
    }

    /**
     * Handles bfg_app_pause. It closes the session with sessionEnd and flushes the installed HTTP
     * response cache, if there is one, so cached responses are written out while the app is in the
     * background.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public void notification_application_resigned(NSNotification notification) {
        mActivityStateResumed = false;
        sessionEnd();
        bfgLog.debug(TAG, "bfgManager Resign mPurchaseState = " + mPurchaseState );

        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.flush();
        }
    }

    /**
     * Synchronized because the key list is a plain ArrayList that is checked and then updated in
     * two steps; without the lock, two callers could both see a key as new. Keys are kept only in
     * memory on this instance.
     */
    @Override
    public synchronized boolean isColdStart(String oneTimeEvent) {
        // A one-time event reports true only the first time it is checked
        if (mOneTimeEventsUsed.contains(oneTimeEvent)) {
            return false;
        }

        mOneTimeEventsUsed.add(oneTimeEvent);
        return true;
    }

    /**
     * Steps run in a fixed order. The cold-start check and the Rave-dependent work come first, and
     * startup notifications are posted before the play-session decision. A play session starts on
     * a cold start or after 30 seconds away, a new session is always started, and startup settings
     * are requested only for a new play session or a language change.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public void notification_application_resumed(NSNotification notification) {
        Activity activity = (Activity) notification.getObject();
        if( activity == null ) {
            return;
        }

        mActivityStateResumed = true;

        boolean isColdStart = isColdStart(ONETIME_APPLICATION_RESUMED);
        // On a warm start sessionStartType is preset to resume, and startNewSession below then
        // recomputes it from the activity's intent.
        if (!isColdStart && !sessionStartType.isEmpty()) {
            sessionStartType = "resume";
        }

        bfgCrashlytics.getInstance().setCustomKey("bfgSdkVersion", "08150200");
        deferSessionTasksThatNeedRaveUntilAfterRaveIsReady(activity);
        reportPushNotificationIfQueued();

        sendStartupNotifications();

        boolean becomingAnActiveSession = isNewPlaySessionStarting();
        // A cold start always begins a play session, and device info parameters are sent with
        // every new play session.
        if (isColdStart || becomingAnActiveSession) {
            startNewPlaySession();
            UDIDManager.sharedInstance().sendDeviceInfoParameters();
        }

        startNewSession(activity);

        boolean languageChanged = updateLanguageIfChanged();
        if (becomingAnActiveSession || languageChanged) {
            requestStartupSettings();
        }

        // Log resume message
        bfgLog.d(TAG, String.format(Locale.US, "BFG SDK - Application resumed: %s start%s",
                isColdStart ? "cold" : "warm",
                becomingAnActiveSession ? " with new play session" : ""));
    }

    //there could be multiple activities with different lifecycles, it was used to track whether
    //they belong to SDK or customer game.
    private boolean isParentViewController(Activity activity) {
        return (activity == getSafeParentViewController());
    }

    /**
     * Formats an object as SimpleName@hex hashCode for logs, for example MainActivity@1a2b3c; null
     * yields NULL.
     */
    private String simpleObjectId(Object obj) {
        String result = "NULL";
        if (obj != null) {
            result = String.format(Locale.US, "%s@%s", obj.getClass().getSimpleName(), Integer.toHexString(obj.hashCode()));
        }
        return result;
    }

    /**
     *
     * @return true if a new play session is either beginning or resuming
     * A play session is defined as a series of sessions, and we consider
     * a different play session to be starting after 30 seconds inactivity.
     */
    private boolean isNewPlaySessionStarting() {
        // Example: session_endtime stored at 100000 ms and an adjusted now of 145000 ms give 45000
        // ms, which is 45 s and at least 30, so a new play session starts. At an adjusted now of
        // 120000 ms the gap is 20 s and the play session continues. With no stored end time the
        // gap stays 0, so a play session already in memory continues.
        if (playSessionId == null) {
            return true;
        }

        long timeSinceLastSession = 0;
        Object lastActiveTimeObj = bfgSettings.get("session_endtime");
        if (lastActiveTimeObj != null) {
            long lastActiveTime = bfgSettings.getLong("session_endtime", 0);
            // Now is passed through bfgTimeManager's adjustment so it is comparable with
            // session_endtime, which sessionEnd stores from adjustedNowMs.
            timeSinceLastSession = bfgTimeManager.sharedInstance().adjustedDate(new Date().getTime()).getTime() - lastActiveTime;
        }
        timeSinceLastSession /= 1000;
        bfgLog.debug(TAG, String.format(Locale.US, "It's been %d seconds since last session", timeSinceLastSession));

        final int secondsBetweenSessions = 30;
        return (timeSinceLastSession >= secondsBetweenSessions);
    }

    /**
     * Registered on every resume. When Rave is ready, it tags crash reports with the Rave ID and
     * shows the welcome toast, whose isColdStart key limits it to at most once per manager
     * lifetime.
     */
    private void deferSessionTasksThatNeedRaveUntilAfterRaveIsReady(final Activity currentActivity) {
        bfgRave.sharedInstance().listenForRaveReady(new bfgRave.RaveReadyListener() {
            @Override
            public void onComplete(String raveId) {

                // Tag Crashlytics reports with the Rave ID
                setUserIdInCrashlyticsAndListenForLaterChanges(raveId);

                if (isColdStart(ONETIME_SHOW_WELCOME_TOAST)) {
                    WelcomeToast.showIfLoggedIn(currentActivity);
                }
            }
        });
    }

    /**
     * Sends the push report queued during initialization, using the parent activity's intent
     * extras. The flag is cleared even when the intent is null, so the report is not retried.
     */
    private void reportPushNotificationIfQueued() {
        if (mPushReportingIsQueued) {
            Activity safeParentViewController = getSafeParentViewController();
            if (safeParentViewController.getIntent() != null) {
                bfgPushManager.reportPush(safeParentViewController, safeParentViewController.getIntent().getExtras());
            }
            mPushReportingIsQueued = false;
        }
    }

    /**
     * A null Rave ID skips the immediate tag, but the RaveIdChanged observer is still added, so
     * onRaveIdChangedNotification can apply a later ID.
     */
    private void setUserIdInCrashlyticsAndListenForLaterChanges(String userId) {
        if (userId != null) {
            bfgCrashlytics.getInstance().setUserId(userId);
        }
        NSNotificationCenter.defaultCenter().addObserver(sSharedInstance, "onRaveIdChangedNotification", "RaveIdChanged", null);
    }

    /**
     * The coldstart_flag key makes only the first call post the cold-start pair of notifications;
     * every later resume posts the warm-start pair.
     */
    private void sendStartupNotifications() {
        NSNotification bfgNotification;
        NSNotification promoDashboardNotification;
        if (isColdStart("coldstart_flag")) {
            bfgNotification = NSNotification.notificationWithName("BFG_NOTIFICATION_COLD_START", null);
            promoDashboardNotification = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
        } else {
            bfgNotification = NSNotification.notificationWithName("BFG_NOTIFICATION_WARM_START", null);
            promoDashboardNotification = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
        }
        NSNotificationCenter.defaultCenter().postNotification(bfgNotification, 0);
        NSNotificationCenter.defaultCenter().postNotification(promoDashboardNotification, 0);
    }

    /**
     * Each play session gets a random UUID, announced through bfg_new_play_session.
     */
    private void startNewPlaySession() {
        playSessionId = UUID.randomUUID().toString();
        bfgLog.debug(TAG, String.format(Locale.US, "Setting new playSessionId to %s", playSessionId));
        NSNotificationCenter.defaultCenter().postNotification(
            NSNotification.notificationWithName("bfg_new_play_session", null),
            0);
    }

    /**
     * Compares case-insensitively with the user's preferred language. Example: stored en and
     * preferred EN count as no change, while stored en and preferred fr store fr and return true.
     */
    private boolean updateLanguageIfChanged() {
        boolean languageChanged = false;

        if (mDisplayLanguage == null || !mDisplayLanguage.toString().equalsIgnoreCase(bfgUtils.userPreferredLanguage())) {
            languageChanged = true;
            mDisplayLanguage = bfgUtils.userPreferredLanguage();
        }

        return languageChanged;
    }

    @Override
    public void showView(Class<?> theClass) {
        this.showView(theClass, null);
    }

    /**
     * Only Activity subclasses are launched, and they are started from the top-most activity.
     * Other classes and an empty stack are ignored without an error log, and extras are attached
     * only when params is non-null.
     */
    @Override
    public void showView(Class<?> theClass, Bundle params) {
        boolean isValid = bfgAssert.isNotNull(theClass, "theClass parameter cannot be null in showView");
        if (!isValid) {
            bfgLog.e(TAG, "Unable to show view: class is null");
            return;
        }

        if (Activity.class.isAssignableFrom(theClass)) {
            Activity lastView = getTopMostViewController();
            if (lastView != null) {
                Intent intent = new Intent(lastView, theClass);
                if (params != null) {
                    intent.putExtras(params);
                }

                lastView.startActivity(intent);
                bfgLog.debug(TAG, "showView topActivity " + lastView.toString() );
                activityStarted(theClass.getName());
            }
        }
    }

    /**
     * UID reads and writes share LOCK, so setUserID reads the previous value and writes the new
     * one as a single step.
     */
    @Override
    public long userID() {
        synchronized (LOCK) {
            return bfgUtils.uid();
        }
    }

    @Override
    public void setUserID(long theUID) {
        long previousUid;

        synchronized (LOCK) {
            previousUid = bfgUtils.uid();
            bfgSettings.set("UID", theUID);
        }

        // A new UID is detected by a previous value of 0. Example: going from 0 to 12345 flushes
        // saved MTS events when the core config requires a user ID for event logging, while going
        // from 12345 to 67890 does not.
        boolean userIdJustBecameAvailable = previousUid == 0;
        if (userIdJustBecameAvailable) {
            boolean userIdRequired = Config.Companion.getInstance().getCoreConfig().getUserIdRequiredForEventLogging();
            if( userIdRequired ) {
                bfgMTSEventQueueManager.sharedInstance().sendSavedEvents();
            }
        }
    }

    @Override
    public void setAttributionUserID(String theUID) {
        DeepLinkAttributionMgr.getInstance().overrideCustomerID(theUID);
    }

    /**
     * A connectivity value of 0 counts as offline and any other value counts as connected. When
     * offline, the store-aware message is only logged; showAlert is the separate path that
     * displays it.
     */
    @Override
    public boolean checkForInternetConnection(boolean fromStore) {
        boolean result;

        if (bfgConnectivity.connectivityForInternetConnection() == 0) {
            LogNoInternetConnection(fromStore);
            result = false;
        } else {
            result = true;
        }

        return(result);
    }

    /**
     * Builds "title: message" from string resources, picking the store-specific text when
     * fromStore is true and the generic text otherwise.
     */
    private void LogNoInternetConnection(boolean fromStore) {
        String errorMessage;

        errorMessage = bfgUtils.getStringFromRes("no_connection_title") + ": ";
        if (fromStore) {
            if (bfgAppUtils.wasInstalledFromAmazon()) {
                errorMessage += bfgUtils.getStringFromRes("no_connection_store_amazon");
            } else {
                errorMessage += bfgUtils.getStringFromRes("no_connection_store_google");
            }
        } else {
            errorMessage +=  bfgUtils.getStringFromRes("no_connection");
        }
        bfgLog.d(TAG, errorMessage);
    }

    /**
     * Makes the same resource choice as LogNoInternetConnection, but shows the result in an alert
     * titled with no_connection_title.
     */
    @Override
    public void showAlert(boolean fromStore) {
        String message;

        if (fromStore) {
            if (bfgAppUtils.wasInstalledFromAmazon()) {
                message = bfgUtils.getStringFromRes("no_connection_store_amazon");
            } else {
                message = bfgUtils.getStringFromRes("no_connection_store_google");
            }
        } else {
            message = bfgUtils.getStringFromRes("no_connection");
        }

        bfgAlertUtils.showCustomAlert(bfgUtils.getStringFromRes("no_connection_title"), message, null);
    }

    /**
     * Support opens only when the Zendesk config is enabled; otherwise the call does nothing.
     */
    @Override
    public void showSupport() {
        if (Config.Companion.getInstance().getZendeskConfig().isEnabled()) {
            ZendeskManager.getInstance().showHelpCenterLandingPage(getSafeParentViewController());
        }
    }

    /**
     * Picks a localized page when the lowercased preferred language contains fr or de, checked in
     * that order, and otherwise uses the default page. The test is a substring match, not an exact
     * language code.
     */
    @Override
    public void showPrivacy() {
        String url;
        if (bfgUtils.userPreferredLanguage().toLowerCase().contains("fr")) {
            url ="https://www.publisher.example/fr-privacy.html";
        }
        else if (bfgUtils.userPreferredLanguage().toLowerCase().contains("de")) {
            url ="https://www.publisher.example/de-privacy.html";
        }
        else {
            url = "https://www.publisher.example/privacy.html";
        }
        showWebBrowser(url);
    }
    /**
     * Uses the same language selection as showPrivacy, applied to the terms page.
     */
    @Override
    public void showTerms() {
        String url;
        if (bfgUtils.userPreferredLanguage().toLowerCase().contains("fr")) {
            url ="https://www.publisher.example/fr-terms-of-use.html";
        }
        else if (bfgUtils.userPreferredLanguage().toLowerCase().contains("de")) {
            url ="https://www.publisher.example/de-terms-of-use.html";
        }
        else {
            url = "https://www.publisher.example/terms-of-use.html";
        }
        showWebBrowser(url);
    }

    /**
     * The URL is rewritten in three passes before opening: VAR_COUNTRY_CODE becomes the country
     * suffix from resources, ampersands are escaped, and the remaining keywords are replaced. The
     * result opens inside bfgWebBrowser.
     */
    @Override
    public void showWebBrowser(String startPage) {
        boolean isValid = bfgAssert.isNotNull(startPage, "startPage parameter cannot be null in showWebBrowser");
        if (!isValid) {
            return;
        }

        startPage = bfgUtils.replaceString(startPage, "VAR_COUNTRY_CODE", bfgUtils.getStringFromRes("country_domain_suffix_codes"));
        startPage = bfgUtils.escapeAmpersands(startPage);

        String urlToOpen = bfgUtils.replaceURLKeywords(null, null, startPage, null);
        Log.d("TAG", "#### opening URL: " + urlToOpen);

        startWebBrowser(urlToOpen);
    }

    /**
     * Closes nothing itself; it only posts BFG_NOTIFICATION_WEBBROWSER_CLOSED for listeners.
     */
    public void removeWebBrowser() {
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_WEBBROWSER_CLOSED", null), 0);
    }

    /**
     * Returns true only when an activity accepted the URL or its retail fallback. Every other
     * path, including null input and no network, falls through to reset sessionEndEvent and return
     * false.
     */
    @Override
    public boolean navigateToURL(String urlString) {
        boolean isValid = bfgAssert.isNotNull(urlString, "urlString param cannot be null in navigateToURL");
        if (!isValid) {
            bfgLog.e(TAG, "Unable to navigate to URL: URL is null");
        } else if (checkForInternetConnection(true)) {

            urlString = bfgUtils.escapeAmpersands(urlString);

            String urlToOpen = bfgUtils.replaceURLKeywords(null, null, urlString, null);

            Uri externalURL = Uri.parse(urlToOpen);
            String scheme = externalURL.getScheme();

            try {
                startActivityWithDataUri(externalURL);
                return true;
            } catch (ActivityNotFoundException e) {
                // For market or amzn links with no handler, the link is rewritten by
                // transformDeepLinkToRetailLink and launched again. If that launch also fails, the
                // error is logged and the method returns false.
                if ("market".equals(scheme) || "amzn".equals(scheme)) {
                    String retailUrl = transformDeepLinkToRetailLink(externalURL);
                    Uri retailUri = Uri.parse(retailUrl);
                    try {
                        startActivityWithDataUri(retailUri);
                        return true;
                    } catch (ActivityNotFoundException retailException) {
                        bfgLog.debug(TAG, "Activity not found for retail link: " + retailUrl);
                    }
                }
                bfgLog.debug(TAG, "Activity not found for scheme: " + scheme);
            } catch (Exception e) {
                bfgLog.e(TAG, "Invalid URL supplied to navigateToURL: " + urlToOpen);
            }
        } else {
            bfgLog.e(TAG, "Unable to navigate to URL: no network connection");
        }

        // any failed navigation resets the session end event to the default exit point
        sessionEndEvent = "FAS";
        return false;
    }

    /**
     * Passes the URL to bfgWebBrowser under the startURL extra through showView, so nothing opens
     * when the activity stack is empty.
     */
    public void startWebBrowser(String startPage) {
        boolean isValid = bfgAssert.isNotNull(startPage, "url parameter cannot be null in startWebBrowser");
        if (!isValid) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("startURL", startPage);
        showView(bfgWebBrowser.class, bundle);
    }

    /**
     * Each session stores a new UUID and an adjusted start time in settings. The start type comes
     * from the resuming activity's intent in priority order: push, local notification, deep link,
     * first session since setup, then resume.
     */
    private void startNewSession(Activity activity) {
        String sessionId = UUID.randomUUID().toString();
        bfgSettings.set("session_id", sessionId);
        bfgSettings.set("session_starttime", bfgTimeManager.adjustedNowMs());

        bfgCrashlytics.getInstance().setCustomKey("session_id", sessionId);

        boolean opendFromLocal = false;
        boolean openedFromPush = false;
        Intent intent = activity.getIntent();
        Bundle data = null;

        if (intent != null) {
            data = intent.getExtras();
        }

        // Extras are read only from an intent that has not been consumed. A consumed or extra-less
        // intent clears sFromBFPush, so a plain resume after a push launch is typed launch or
        // resume.
        if (intent != null && data != null && !shouldIgnorePushDataOnResume(intent)) {
            sFromBFPush = data.getBoolean("opened_from_push", false);
            openedFromPush = data.getBoolean("pushMessage", false);
            opendFromLocal = data.getBoolean("openedFromLocal", false);
        } else {
            sFromBFPush = false;
        }

        if (sFromBFPush || openedFromPush) {
            bfgLog.debug(TAG, TAG + " assigning session start type: BFG_SESSION_STARTED_TYPE_PUSH");
            sessionStartType = "push_notification";
            // Marks the intent consumed, so resuming the same activity later does not count as
            // another push start.
            ignorePushDataOnResume(intent); //only use a deep link the first time
            // Tracking data is parsed only for SDK pushes: payload.tracking is JSON whose integer
            // id becomes mPushId, so {"id": 42} gives 42. A missing payload or bad JSON is logged
            // and mPushId keeps its old value, and BFG_OPENED_VIA_PUSH is posted either way,
            // possibly with a null payload.
            if (sFromBFPush && data != null) {
                Bundle payload = data.getBundle("payload");

                String pushId = null;
                if (payload != null) {
                    pushId = payload.getString("tracking");
                } else {
                    bfgLog.e(TAG, "Failed to read payload from notification data");
                }

                if (pushId != null) {
                    try {
                        JSONObject trackingData = new JSONObject(pushId);
                        mPushId = String.valueOf(trackingData.getInt("id"));
                    } catch (JSONException e) {
                        bfgLog.e(TAG, "Got invalid JSON as tracking payload: " + pushId, e);
                    }
                } else {
                    bfgLog.e(TAG, "Failed to read tracking payload from notification data");
                }

                NSNotification notification = NSNotification.notificationWithName("BFG_OPENED_VIA_PUSH", payload);
                NSNotificationCenter.defaultCenter().postNotification(notification, 0);
            }
        } else if (opendFromLocal) {
            bfgLog.debug(TAG, TAG + " assigning session start type: BFG_SESSION_STARTED_TYPE_LOCAL");
            sessionStartType = "local_notification";
        } else if( !shouldIgnorePushDataOnResume(intent) && bfgUtils.isIntentFromDeepLink(intent)) {
            bfgLog.debug(TAG, TAG + " assigning session start type: BFG_SESSION_STARTED_TYPE_DEEP_LINK");
            sessionStartType = "deep_link";
            bfgSettings.set("referrerUrl", bfgUtils.getDeepLinkUrl(intent));
            ignorePushDataOnResume(intent);
        } else if (mSessionCount == 0) {
            bfgLog.debug(TAG, TAG + " assigning session start type: BFG_SESSION_STARTED_TYPE_LAUNCH");
            sessionStartType = "launch";
        } else {
            // mSessionCount >= 1, i.e. this isn't the first launch
            bfgLog.debug(TAG, TAG + " assigning session start type: BFG_SESSION_STARTED_TYPE_RESUME");
            sessionStartType = "resume";
        }

        // Incremented after the type is chosen, so the first session since setup sees 0 and is
        // typed launch.
        mSessionCount++;

        bfgLog.debug(TAG, TAG + " sessionStart execution number: " + Integer.toString(mSessionCount));
        // reset the event name for resuming from FAS. This is the default exit point for the session
        sessionEndEvent = "FAS";

        // bfg_session_start reaches notification_startup_sessionStart, which drives startup
        // completion and, after that, a bfg_session_after_startup for each session.
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("bfg_session_start", null), 0);
    }

    /**
     * Playtime is saved before the end time because currentPlaytime reads the still-current
     * session_starttime. Example: 600 s of stored playtime, a start at 1000000 ms and an end at
     * 1090000 ms store 690 s of playtime and a 90000 ms duration.
     */
    private void sessionEnd() {
        bfgAppUtils.firstLaunchSessionEnded();
        long lastPlayTime = currentPlaytime();
        long endtime = bfgTimeManager.adjustedNowMs();

        bfgSettings.set("game_playtime", lastPlayTime);
        bfgSettings.set("session_endtime", endtime);

        long duration = endtime - bfgSettings.getLong("session_starttime", 0);

        bfgSettings.set("session_duration", duration);

        bfgReporting.sharedInstance().sendSessionEnd();

        // Cleared so the next session's bfg_session_after_startup sends a fresh start event.
        mSessionStartEventAlreadySent = false;
        
    }

    /**
     * Returns seconds: saved playtime plus whole seconds since session_starttime. For example, 690
     * saved and 30500 ms elapsed give 720, because integer division drops the 500 ms.
     */
    @Override
    public long currentPlaytime() {
        return bfgSettings.getLong("game_playtime", 0) +
                (bfgTimeManager.adjustedNowMs() - bfgSettings.getLong("session_starttime", 0))/1000;
    }

    /**
     * Builds a new request manager on each call, using the shared volley instance.
     */
    private void requestStartupSettings() {
        new StartupSettingsRequestManager(bfgVolley.getInstance()).requestStartupSettingsAndProcessResult();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // View controller and Activity management and helpers
    //////////////////////////////////////////////////////////////////////////////////////////

    private HashMap<String, bfgUserPresentReceiver> mBfgUserPresentByActivity = new HashMap<String, bfgUserPresentReceiver>();
    /**
     * Static, so every instance shares this one lock around UID reads and writes.
     */
    private static final Object LOCK = new Object();
    /**
     * Written by the GDPR task and by sPolicyListener, and read by the placements task.
     */
    private boolean mRequiresGdprConsent = false;
    /**
     * Tracking id from the last SDK push launch, returned by getPushId; null until one is parsed.
     */
    private String mPushId;
    /**
     * Keys already used by isColdStart, guarded by that method's lock.
     */
    private ArrayList<String> mOneTimeEventsUsed = new ArrayList<>();

    /**
     * Keys are class names and values are always null, so the map acts as a set. A pending launch
     * of a class is cleared when any activity of that class is created.
     */
    private static final HashMap<String, Object> sActivitiesWaitingToLaunch = new HashMap<String, Object>();

    /**
     * While policies are shown, placements are suppressed and consent is marked as required. On
     * completion, suppression is lifted only if the flag is still set, and then the flag is
     * cleared.
     */
    private static bfgPolicyListener sPolicyListener = new bfgPolicyListener() {
        @Override
        public void willShowPolicies() {
            bfgLog.debug(TAG, "GDPR - willShowPolicies called");

            bfgManagerInternal manager = (bfgManagerInternal)bfgManager.sharedInstance();
            manager.setRequiresGdprConsent(true);

            bfgGameReporting.sharedInstance().setSuppressPlacement(true);
        }

        @Override
        public void onPoliciesCompleted() {
            bfgLog.debug(TAG, "GDPR - onPoliciesCompleted called");

            bfgManagerInternal manager = (bfgManagerInternal) bfgManager.sharedInstance();
            if (manager.mRequiresGdprConsent) {
                bfgGameReporting.sharedInstance().setSuppressPlacement(false);
            }
            manager.setRequiresGdprConsent(false);
        }
    };

    /**
     * The top is the last element of mActivityStack, where updateActivityStack moves an activity
     * each time it is created, started or resumed; returns null when no activity is tracked.
     */
    @Override
    public Activity getTopMostViewController() {
        Activity topActivity = null;


        synchronized (mActivityStack) {
            int lastIndex = mActivityStack.size() - 1;
            if (lastIndex < 0) {
                topActivity = null;

            }
            else {
                Activity topController = mActivityStack.get(lastIndex);
                topActivity = topController;
            }
        }
        return topActivity;
    }

    @Override
    public void setParentViewController(Activity parent) {
        boolean isValid = bfgAssert.isNotNull(parent, "Parent parameter cannot be null in setParentViewController");
        if (!isValid) {
            return;
        }

        this.mRootController = parent;
    }

    public String getPushId() {
        return mPushId;
    }

    /**
     * Retries the store-key fetch deferred by TASK_GET_GOOGLE_STORE_KEY. It unsubscribes only
     * after a connected attempt, so connectivity changes while still offline keep it registered.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public void notification_network_changed(NSNotification notification) {
        if ((bfgPurchase.sharedInstance() instanceof bfgPurchaseGoogle) && (checkForInternetConnection(false))) {
            bfgUtils.getAndroidStoreKey();
            NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
        }
    }

    /**
     * Created, started and resumed always store the state. Paused and stopped update only
     * activities already tracked, so a late callback cannot re-add a finished one, and finished
     * removes the entry. The stack is then updated with the same state.
     */
    void updateActivityStatus(Activity activity, int state) {
        boolean isValid = bfgAssert.isNotNull(activity, "Unable to update activity status. Activity instance cannot be null.");
        if (!isValid) {
            return;
        }

        synchronized (mActivityStates) {

            switch (state) {
                case 1: // created
                case 2: // started
                case 3: // resumed
                case 0: // deprecated
                    mActivityStates.put(activity, state);
                    break;

                case 4: // paused
                case 5: // stopped
                    if (mActivityStates.containsKey(activity)) {
                        mActivityStates.put(activity, state);
                    }
                    break;

                case 6: // finished
                    mActivityStates.remove(activity);
                    break;
                default:
                    bfgLog.debug(TAG, "Unsupported Activity state found: " + state);
                    break;
            }
        }

        updateActivityStack(activity, state);
    }

    /**
     * Created, started and resumed move the activity to the top by removing its entry and
     * appending it; for example, stack [A, B] with A resuming becomes [B, A]. Finished only
     * removes the entry, and paused and stopped leave its position unchanged.
     */
    private void updateActivityStack(Activity activity, int state)
    {
        synchronized (mActivityStack) {
            // reset pointers
            int index = -1;

            // find our activity reference in the stack
            for (int i = 0; i < mActivityStack.size(); i++) {
                // Identity comparison, so a recreated activity of the same class is a separate
                // entry.
                if (mActivityStack.get(i) == activity) {
                    index = i;
                    break;
                }
            }

            // remove activity references in all states other than deprecated, pause and stop
            switch (state) {
                case 1: // created
                case 2: // started
                case 3: // resumed
                case 6: // finished
                    if (index >= 0) {
                        mActivityStack.remove(index);
                    }
                    break;

                case 4: // paused
                case 5: // stopped
                case 0: // deprecated
                    break;

                default:
                    bfgLog.debug(TAG, "Unsupported Activity state found: " + state);
                    break;
            }

            // alter our stack
            switch (state) {
                case 0: // deprecated
                case 1: // created
                case 2: // started
                case 3: // resumed
                    mActivityStack.add(activity);
                    break;

                case 4: // paused
                case 5: // stopped
                case 6: // finished
                    break;

                default:
                    bfgLog.debug(TAG, "Unsupported Activity state found: " + state);
                    break;
            }
        }
    }

    /**
     * Finishes every tracked activity of the same class other than the given one. It iterates over
     * a snapshot array of the keys, so the map can change while activities finish. It returns true
     * if at least one such activity was found, even if finishing it threw.
     */
    protected boolean removeDuplicateActivityInternal(Activity savedActivityReference) {

        boolean result = false;

        boolean isValid = bfgAssert.isNotNull(savedActivityReference, "Unable to remove duplicate Activity. Activity instance cannot be null.");

        if (isValid) {
            Activity[] keySetActivity = mActivityStates.keySet().toArray(new Activity[0]);
            for (Activity a : keySetActivity) {
               if (a.getClass().equals(savedActivityReference.getClass())) {
                   if (a != savedActivityReference) {
                       try {
                           bfgAppUtils.finishActivity(a);
                       } catch (Exception e) {
                           bfgLog.e(TAG, "Error while attempting to finish an orphaned activity", e);
                       }

                       result = true;
                   }
               }
            }
        }

        return result;
    }

    /**
     * Receivers are keyed by the activity's toString, so a registration is found only under the
     * same string that was used when registering.
     */
    private boolean isUserPresentReceiverRegistered(Activity activity) {
        boolean result = false;

        boolean isValid = bfgAssert.isNotNull(activity, "Unable to determine userPresent state. Activity instance cannot be null.");
        if (!isValid) {
            return result;
        }

        return mBfgUserPresentByActivity.containsKey(activity.toString());
    }

    /**
     * Registers at most one ACTION_USER_PRESENT receiver per activity key. A second call logs a
     * warning and returns a new receiver object that was never registered.
     */
    private bfgUserPresentReceiver registerUserPresentReceiver(final Activity activity) {
        bfgUserPresentReceiver result = null;

        boolean isValid = bfgAssert.isNotNull(activity, "Unable to register userPresent receiver. Activity instance cannot be null");
        if (!isValid) {
            return result;
        }

        result = new bfgUserPresentReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);

        final String activityKey = activity.toString();
        bfgLog.debug(TAG, String.format(Locale.US, "RECEIVER! - Registering %s to %s", result.toString(), activityKey));

        if (!(mBfgUserPresentByActivity.containsKey(activityKey))) {
            activity.registerReceiver(result, filter);
            mBfgUserPresentByActivity.put(activityKey, result);
        } else {
            bfgLog.w(TAG, String.format("Attempt to add UserPresent receiver to activity [%s] that already has a receiver [%s]", activityKey, mBfgUserPresentByActivity.get(activityKey).toString()));
        }
        return result;
    }

    /**
     * Unregisters and forgets the receiver. An exception from unregisterReceiver is logged and the
     * map entry is still removed, so the next registration can proceed.
     */
    private bfgUserPresentReceiver unregisterUserPresentReceiver(final Activity activity) {
        bfgUserPresentReceiver result = null;

        boolean isValid = bfgAssert.isNotNull(activity, "Unable to unregister userPresent receiver. Activity instance cannot be null");
        if (!isValid) {
            return result;
        }

        final String activityKey = activity.toString();

        result = mBfgUserPresentByActivity.get(activityKey);
        if (result != null) {
            try {
                bfgLog.debug(TAG, String.format(Locale.US, "RECEIVER! - Unregistering %s from %s", result.toString(), activityKey));
                activity.unregisterReceiver(result);
            } catch (Exception e) {
                bfgLog.debug(TAG, "Unregistering a unregistered user present receiver");
            }
            mBfgUserPresentByActivity.remove(activityKey);
        } else {
            bfgLog.w(TAG, String.format(Locale.US, "Attempt to remove unregistered UserPresent receiver from activity %s", activityKey));
        }
        return result;
    }

    void _post(Runnable r) {
        boolean isValid = bfgAssert.isNotNull(r, "Unable to post Runnable to the event handler. Null Runnable instance found.");
        if (!isValid) {
            return;
        }

        mEventHandler.post(r);
    }

    void _postDelayed(Runnable r, int delayMillis) {
        boolean isValid = bfgAssert.isNotNull(r, "Unable to post Runnable to the event handler in _postDelayed. Null Runnable instance found.");
        if (!isValid) {
            return;
        }

        mEventHandler.postDelayed(r, delayMillis);
    }

    /**
     * Unlike _post, this runs on the parent activity's UI thread through runOnUiThread, which runs
     * the task at once when already on that thread. With no parent activity, the runnable is
     * dropped.
     */
    void _postRunnable(Runnable r) {
        boolean isValid = bfgAssert.isNotNull(r, "Unable to post Runnable to the event handler in _postRunnable. Null Runnable instance found.");
        if (!isValid) {
            return;
        }

        Activity currentView = getSafeParentViewController();
        if (currentView != null) {
            currentView.runOnUiThread(r);
        }
    }

    private boolean isWaitingToLaunchPendingActivity() {
        return !sActivitiesWaitingToLaunch.isEmpty();
    }

    /**
     * True only when no tracked activity is created, started, resumed or paused and no launch is
     * pending. Example: if A stops while B was requested through _activityStarted but not yet
     * created, the result is false, so _stop does not resign.
     */
    private boolean allActivitiesStopped() {
        return !mActivityStates.containsValue(BFG_ACTIVITY_STATE_START) &&
               !mActivityStates.containsValue(BFG_ACTIVITY_STATE_CREATE) &&
               !mActivityStates.containsValue(BFG_ACTIVITY_STATE_RESUME) &&
               !mActivityStates.containsValue(BFG_ACTIVITY_STATE_PAUSE) &&
               !isWaitingToLaunchPendingActivity();
    }

    /**
     * Sends a non-null Rave ID only when it differs from previousRaveIdSentToCrashlytics, then
     * records it, so repeated change notifications for the same ID send it once.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public void onRaveIdChangedNotification(NSNotification notification) {
        String currentRaveId = bfgRave.sharedInstance().currentRaveId();

        boolean userIdHasNotBeenSentPreviously = currentRaveId != null && !currentRaveId.equals(previousRaveIdSentToCrashlytics);
        if (userIdHasNotBeenSentPreviously) {
            bfgLog.d(TAG, "Setting new RaveID in Crashlytics: " + currentRaveId);
            previousRaveIdSentToCrashlytics = currentRaveId;
            bfgCrashlytics.getInstance().setUserId(currentRaveId);
        }
    }

    private static String previousRaveIdSentToCrashlytics = "";

    //////////////////////////////////////////////////////////////////////////////////////////
    // Keyboard management and utilities
    //////////////////////////////////////////////////////////////////////////////////////////
    public static void disableAutoKeyboardClosing(Activity theActivity) {
        boolean isValid = bfgAssert.isNotNull(theActivity, "Activity parameter cannot be null in disableAutoKeyboardClosing");
        if (!isValid) {
            return;
        }

        // The opt-out is keyed by the activity's hashCode and lasts until _activityFinished
        // removes it; with no shared instance, the call is ignored.
        if (sSharedInstance != null){
            sSharedInstance.mNoKeyboardClosingActivityTable.put(Integer.valueOf(theActivity.hashCode()), true);
        }
    }

    /**
     * Skips activities that opted out, and does nothing before the shared instance exists.
     */
    private static void _hideSoftKeyboard(Activity theActivity) {
        if (sSharedInstance != null) {
            if( !sSharedInstance.mNoKeyboardClosingActivityTable.containsKey(Integer.valueOf(theActivity.hashCode())) ) {
                bfgKeyboardUtils.hideSoftKeyboard(theActivity);
            }
        }
    }

    public static void setIsShowingNonBfgActivity(boolean isShowing) {
        sIsShowingNonBfgActivity = isShowing;
    }

    private boolean isShowingNonBfgActivity() {
        return sIsShowingNonBfgActivity;
    }

    private void setRequiresGdprConsent(boolean requiresConsent) {
        mRequiresGdprConsent = requiresConsent;
    }

    /**
     * Adding the same class twice keeps a single entry, so one creation of that class clears it.
     */
    private void addPendingActivityLaunch(String activityClassName) {
        synchronized (sActivitiesWaitingToLaunch) {
            sActivitiesWaitingToLaunch.put(activityClassName, null);
        }
    }

    /**
     * Clears the entry by the created activity's class name, inside a lock on the static map
     * shared by all instances.
     */
    private void removePendingActivityLaunch(Activity activity) {
        synchronized (sActivitiesWaitingToLaunch) {
            String activityClassName = activity.getClass().getName();
            sActivitiesWaitingToLaunch.remove(activityClassName);
        }
    }

    /**
     * Reports whether this is the first launch session, which sessionEnd closes through
     * firstLaunchSessionEnded.
     */
    @Override
    public boolean isInitialLaunch() {
        boolean firstLaunchSession = bfgAppUtils.isFirstLaunchSession();
        bfgLog.d(TAG, "Is initial launch: " + firstLaunchSession);
        return firstLaunchSession;
    }
}
