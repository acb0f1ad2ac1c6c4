/*
 * Connects the SDK to the MidaLor login library and its scene pack through one shared instance.
 * Most public calls first start setup lazily on the UI thread: config settings, with defaults
 * filled in, are serialized to JSON and passed to the scene pack, and its completion callback
 * opens a gateway, runs queued started and ready listeners, and installs any deferred app data key
 * delegate. Login changes arrive in onLoginStatusChanged, which updates CachedRaveIds, posts
 * "RaveIdChanged", forwards the change to bfgRaveDelegate and an optional external listener, and
 * reports qualifying logins as a custom event. The sign-in, profile and sign-out scenes share a
 * "showing modal" flag held by bfgRaveInternal. An account deletion request files a Zendesk ticket
 * and posts a success or failure notification.
 */
package com.telvator.bfglib.bfgreporting;

import android.app.Activity;
import android.content.Context;

import co.midalor.bigfishscenepack.BigFishSceneCompleteListener;
import co.midalor.bigfishscenepack.BigFishScenePack;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveAccountInfoScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveAuthHomeScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveSignOutScene;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAppDataKeys;
import co.midalor.sdk.core.RaveAppDataKeysManager;
import co.midalor.sdk.core.RaveToast;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.sdk.ui.RaveSceneViewManager;
import co.midalor.sdk.ui.RaveToastDisplay;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.config.Config;
import com.telvator.bfglib.newsletter.BFGNewsletter;
import com.telvator.bfglib.rave.AuthenticationProvider;
import com.telvator.bfglib.rave.RaveProvider;
import com.telvator.bfglib.zendesk.ZendeskManager;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.io.StringBufferInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import zendesk.core.Zendesk;
import zendesk.support.CreateRequest;
import zendesk.support.CustomField;
import zendesk.support.ProviderStore;
import zendesk.support.Request;
import zendesk.support.Support;

/**
 * The single instance is registered as the login listener at the end of initialize, and as the app
 * data key state observer in setRaveAppDataKeyDelegate, so both callback streams land on this
 * object.
 */
public class bfgRave implements RaveLoginStatusListener, RaveAppDataKeysManager.RaveAppDataKeysStateObserver {
    /**
     * Notification names posted by bfgRaveAccountDeletionRequested. Only the failure notification
     * carries user info: a "result" entry holding the AccountDeletionRequestResult int value.
     */
    public static final String BFG_RAVE_ACCOUNT_DELETION_REQUEST_FAILED = "BFG_RAVE_ACCOUNT_DELETION_REQUEST_FAILED";
    public static final String BFG_RAVE_ACCOUNT_DELETION_REQUEST_SUCCEEDED = "BFG_RAVE_ACCOUNT_DELETION_REQUEST_SUCCEEDED";
    /**
     * Layout file name handed to RaveAccountInfoScene in showProfile before that scene is shown.
     */
    private static final String ACCOUNT_INFO_XML_FILE_FORMAT = "AccountInfoScene.xml";
    /**
     * The time to pause before retrying the RaveReady check
     */
    private static final long RAVE_READY_RETRY_DELAY_MS = 1000;
    /**
     * The time to pause between retries to update the ADK state
     */
    private static final long RETRY_UPDATE_STATE_CHANGE_DELAY_MS = 1000;
    private static final String TAG = bfgRave.class.getSimpleName();
    /**
     * Created eagerly when the class loads. Every static helper reads this instance directly, so
     * state set through any instance method is shared process-wide.
     */
    private static final bfgRave sSharedInstance = new bfgRave();
    /**
     * Sent as "errorCode" in the generic error that processRaveReadyListeners logs when every
     * retry has run out and still no ID exists.
     */
    private static final int ERRORCODE_FAILED_TO_ACQUIRE_RAVE_ID = 2;
    /**
     * Subject, description and tag for the account deletion ticket. The test subject replaces the
     * normal one when the debugging config's isTestRequestAccountDeletion is true.
     */
    private static final String REQUEST_ACCOUNT_DELETION_SUBJECT = "Big Fish Account Deletion Request";
    private static final String REQUEST_ACCOUNT_DELETION_SUBJECT_TEST = "sdktest123 - Big Fish Account Deletion Request";
    private static final String REQUEST_ACCOUNT_DELETION_MESSAGE = "A player has requested that their account be deleted via an in-game dialogue.";
    private static final String REQUEST_ACCOUNT_DELETION_CUSTOM_TAG = "apple_deletion";
    private static final String RAVE_PREFS = "RAVEPREFS";
    private static final String CACHED_RAVE_IDS_KEY = "CachedRaveIds";
    private static final short MAX_CACHED_IDS = 10;
    /**
     * Paired by index with DEFAULT_VALUES: addRaveDefaultsToConfig stores value i under key i.
     * Both arrays must stay the same length and order. A key added without a matching value shifts
     * the pairs or throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] DEFAULT_KEYS = {
            "RaveSettings.General.ServerURL",
            "RaveSettings.General.ConfigUpdateInterval",
            "RaveSettings.General.ContactsUpdateInterval",
            "RaveSettings.General.AllowForceDisconnect",
            "RaveSettings.Facebook.ReadPermissions",
            "RaveSettings.General.AutoCrossAppLogin",
            "RaveSettings.General.AutoGuestLogin",
            "RaveSettings.General.ThirdPartySource",
            "RaveSettings.General.AutoInstallConfigUpdates",
            "RaveSettings.General.LogLevel",
            "BigFishSettings.General.NewsletterName",
            "RaveSettings.Facebook.AlwaysUseLiveContacts"
    };
    /**
     * Values go into the JSON unchanged, so their Java types matter: the update intervals are
     * strings, while the flags are Boolean objects.
     */
    private static final Object[] DEFAULT_VALUES = {
            "https://client.rave-api.com/",
            "3600",
            "21600",
            false,
            "public_profile,email,user_friends",
            true,
            true,
            "telvator",
            false,
            "Error",
            "FREE TO PLAY NEWSLETTER",
            true
    };
    /**
     * Google login choice. Once sHasSetGoogleLoginState becomes true, setGoogleLoginEnabled
     * refuses any further change.
     */
    private static boolean sEnableGoogleLogin = false;
    private static boolean sHasSetGoogleLoginState = false;
    /**
     * Guards mIsInitialized, the pending and active app data key delegates, and the startup login
     * callback inside the completion listener, so a delegate registration cannot slip in between
     * the initialized check and the deferral.
     */
    private static final Object INIT_LOCK = new Object();
    /**
     * Serializes appDataKeyStateChanged against the fetched-state callback, so mCurrentAppDataKey
     * and the waiting flag are updated by one thread at a time.
     */
    private static final Object STATE_CHANGE_RETRY_TIMER_LOCK = new Object();
    /**
     * Second check lock for mRaveHasBeenInitialized, so that initialize runs at most once even
     * when two UI-thread paths race.
     */
    private static final Object RAVE_HAS_BEEN_INITIALIZED_LOCK = new Object();
    private static final Object RAVE_STARTED_LISTENERS_LOCK = new Object();
    private static final Object RAVE_READY_LISTENERS_LOCK = new Object();
    /**
     * Static and only ever decremented. With 10 retries and a 1000 ms delay, listeners wait about
     * ten seconds for an ID. Once the count reaches zero, later calls that lack an ID deliver null
     * at once.
     */
    private static int sRaveReadyRetryCount = 10;
    /**
     * Last authenticated ID reported to MTS. It is cleared on LOGGED_OUT, so the same account
     * logging in again is reported again.
     */
    private static String lastAuthenticatedLoggedInRaveIdReported;
    /**
     * Static source for the current user, personalization state and plugin tokens. setAuthProvider
     * swaps it for every later call.
     */
    private static AuthenticationProvider authProvider = new RaveProvider();
    private bfgRaveDelegate mDelegate;
    /**
     * Receives every login status change, including ERROR, after the internal handling and
     * delegate callbacks have run.
     */
    private RaveLoginStatusListener mExternalLoginStatusListener;
    private bfgRaveAppDataKeyDelegate mAppDataKeyDelegate = null;
    /**
     * Holds a delegate registered before setup finished. The completion callback installs it and
     * then clears it, and a later early registration replaces an earlier one.
     */
    private bfgRaveAppDataKeyDelegate mPendingAppDataKeyDelegate = null;
    /**
     * Last confirmed key. It is passed as the "previous" argument in change and unresolved-key
     * callbacks and stays null until the first usable state arrives.
     */
    private String mCurrentAppDataKey;
    /**
     * Becomes true only on the success branch of the setup callback. After a setup error it stays
     * false even though the gateway opens, so modalCanShow keeps refusing scenes.
     */
    private boolean mIsInitialized = false;
    /**
     * Copied into LoginDetails.loginViaCAL for the next login callback and then reset.
     * presentSignIn and presentProfile clear it before showing a scene.
     */
    private boolean mCalRequested = false;
    /**
     * Set when presentProfile falls back to sign-in because the user is a guest or logged out. A
     * successful sign-in then opens the profile and clears it, while cancel or error clears it
     * without opening the profile.
     */
    private boolean mHasProfileRedirect = false;
    /**
     * Stays true until a state with either a key or unresolved keys is handled. Until then, states
     * fetched by the retry timer are fed into appDataKeyStateChanged as if they were observer
     * callbacks.
     */
    private boolean mWaitingForFirstAppDataKeyStateChanged = true;
    private Timer mRetryUpdateADKStateTimer = null;
    /**
     * Created lazily. The completion callback opens it after setup, whether or not setup
     * succeeded, and callers treat "open" as "setup finished".
     */
    private Gateway mBackgroundInitGateway = null;
    /**
     * Means initialize has been called, not that setup finished. It is set right after the
     * asynchronous start.
     */
    private boolean mRaveHasBeenInitialized = false;
    private final ConcurrentLinkedQueue<RaveStartedListener> mRaveStartedListeners = new ConcurrentLinkedQueue<>();
    /**
     * Set after the first drain of the started queue. Listeners added afterwards run immediately
     * on the registering thread.
     */
    private boolean mRaveIsStarted = false;
    private final ConcurrentLinkedQueue<RaveReadyListener> mRaveReadyListeners = new ConcurrentLinkedQueue<>();
    /**
     * Non-null while a delayed ready retry is pending. processRaveReadyListeners returns early
     * during that time, so only the timer drives the next attempt.
     */
    private Timer mRaveReadyTimer;
    /**
     * Display name captured just before the profile scene shows. A successful profile result
     * compares against it to detect a rename.
     */
    private String mCurrentDisplayName;
    /**
     * Origin given to presentSignIn or presentProfile, reported as "current_auth_origin". The
     * one-argument overloads pass null, which clears it.
     */
    private String authOrigin = null;

    protected bfgRave() {

    }

    public static synchronized bfgRave sharedInstance() {
        return sSharedInstance;
    }

    /**
     * Static and unsynchronized. Calls made after the swap, including the pending-user checks, use
     * the new provider, so it is meant to be set before setup starts.
     */
    public static void setAuthProvider(AuthenticationProvider authProvider) {
        bfgRave.authProvider = authProvider;
    }

    /**
     * Returns at once when setup has finished (gateway open) or under unit tests. Otherwise it
     * does work only on the UI thread, and from any other thread it just logs, leaving the caller
     * to carry on without starting setup. Setup itself is asynchronous, so callers right after the
     * first call may still see mIsInitialized false.
     */
    private void initializeIfNotAlreadyInitialized() {
        boolean backgroundInitAlreadyDone = getBackgroundInitGateway().isOpen();
        if (backgroundInitAlreadyDone || bfgUtils.unitTesting()) {
            return;
        }

        if (!bfgUtils.onUiThread()) {
            bfgLog.e(TAG, "Attempt to call initializeIfNotAlreadyInitialized from non-UI thread");
            return;
        }
        // Double check: the unlocked read avoids taking the lock on every call, and the locked
        // read stops a second initialize when two callers passed the first test together.
        if (!mRaveHasBeenInitialized) {
            synchronized (RAVE_HAS_BEEN_INITIALIZED_LOCK) {
                if (!mRaveHasBeenInitialized) {
                    bfgLog.debug(TAG, "Initializing bfgRave");
                    initialize();
                    mRaveHasBeenInitialized = true;
                }
            }
        }
    }

    /**
     * True once the completion callback has run, whichever way setup ended. It is not a success
     * indicator; use isRaveInitialized for that.
     */
    public synchronized boolean isBackgroundInitFinished() {
        return getBackgroundInitGateway().isOpen();
    }

    /**
     * Does not block. It only starts setup if needed; callers who need the ID should register with
     * listenForRaveReady.
     */
    public static void waitForRaveReady() {
        sSharedInstance.initializeIfNotAlreadyInitialized();
    }

    /**
     * Steps in order: silence toasts, build the completion callback, force config auto-install
     * off, start the scene pack with or without config, then register the CAL event logger and
     * this instance as login listener.
     */
    private void initialize() {
        final String TAG = bfgRave.TAG;
        bfgLog.d(TAG, "BFG SDK - Rave initialization starting.");
        // Nullify the toasts
        RaveToast.setImplementation(new RaveToastDisplay() {
            @Override
            public void showToast(Context context, String vToastText) {

            }

            @Override
            public void showWelcomeUserToast(Context context, String vToastText) {

            }
        });

        // On success, the started listeners run before mIsInitialized is set, then the startup
        // login, volatile-ID cleanup, Google login and deferred delegate steps run under
        // INIT_LOCK. Whatever the outcome, the gateway opens and the ready listeners are processed
        // afterwards.
        RaveCompletionListener completionListener = new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException setupException) {
                if (setupException != null) {
                    bfgLog.e(TAG, "Error initializing Rave", setupException);
                } else {
                    //If our internal ID is volatile, set the new Rave volatile
                    bfgRaveInternal.sharedInstance().setVolatileRaveId(MidaLor.getVolatileRaveId());
                    // If all went well, now you may call MidaLor APIs safely
                    processRaveStartedListeners();
                    bfgRave rave = bfgRave.sharedInstance();
                    synchronized (INIT_LOCK) {
                        bfgLog.d(TAG, "BFG SDK - Rave initialized.");
                        rave.mIsInitialized = true;
                        // Setup itself counts as a login for the delegate. previousRaveId comes
                        // from the cached prior ID, and the CAL request flag is consumed and
                        // reset.
                        if ((rave.isDelegateSet())) {
                            LoginDetails details = new LoginDetails();
                            details.loginViaCAL = rave.mCalRequested;
                            details.previousRaveId = CachedRaveIds.getInstance().getPriorRaveId();
                            rave.mDelegate.bfgRaveUserDidLogin(details);
                            rave.mCalRequested = false;
                        }


                        //Check if the rave id we were using as a volatile id has now been stored by the server
                        bfgRaveInternal internal = bfgRaveInternal.sharedInstance();
                        String volatileRaveId = internal.getVolatileRaveId();
                        // Example: volatile "A" and raveId() "A" clears the volatile ID. Volatile
                        // "A" with raveId() "B", or a null volatile ID, leaves it in place.
                        if (volatileRaveId != null && volatileRaveId.equals(internal.raveId())) {
                            // We are now logged in as the same user so we can just clear our volatile ID
                            internal.clearVolatileId();
                        }

                        // Enabled only when the settings flag is true and a Google ClientID
                        // exists. setGoogleLoginEnabled throws if the choice was already fixed,
                        // and that exception is only logged here.
                        if (RaveSettings.getAsBoolean("BigFishSettings.Android.GoogleLoginEnabled")) {
                            if (RaveSettings.get(RaveSettings.Google.ClientID) != null) {
                                try {
                                    bfgRave.sharedInstance().setGoogleLoginEnabled(true);
                                } catch (RaveException e) {
                                    bfgLog.e(TAG, "Exception trying to set Google Login Enabled");
                                    e.printStackTrace();
                                }
                            } else {
                                bfgLog.e(TAG, "Missing valid ClientID value for Google Authentication.");
                            }
                        }
                        // if someone was waiting for Rave to initialize before registering a delegate
                        // now is the time to do it.
                        if (bfgRave.this.mPendingAppDataKeyDelegate != null) {
                            // INIT_LOCK is reentrant for this thread and mIsInitialized is already
                            // true, so the delegate is installed directly rather than deferred
                            // again, and only if config enables app data keys.
                            bfgRave.setRaveAppDataKeyDelegate(bfgRave.this.mPendingAppDataKeyDelegate);
                            bfgRave.this.mPendingAppDataKeyDelegate = null;
                        }
                    }
                }
                // Opened on the error path too, so initializeIfNotAlreadyInitialized stops trying
                // and the app data key retry timer can proceed even after a failed setup.
                getBackgroundInitGateway().open();
                // Ready listeners are handled here in both cases. When no ID exists yet, this
                // starts the timed retry cycle.
                processRaveReadyListeners();
                bfgLog.d(TAG, "Rave is started, but not yet fully ready");
            }
        };

        // Set before the config is applied. The defaults also hold false for this key.
        RaveSettings.set(RaveSettings.General.AutoInstallConfigUpdates, false);

        Config config = Config.Companion.getInstance();
        Map<String, Object> settings = config.getRaveConfigSettings();
        // An empty config map skips defaults, the Facebook ID lookup and JSON, and starts the
        // scene pack with no config, which is logged as likely to fail.
        if (settings.size() > 0) {
            // Defaults fill only missing keys, so config values win. Example: if the config has
            // LogLevel "Verbose" but no ServerURL, LogLevel stays "Verbose" and ServerURL gets the
            // default.
            addRaveDefaultsToConfig(settings);
            // Rave needs the Facebook Application ID; if the config lacks it,
            // take it from the app's resources
            Context ctx = bfgManager.getBaseContext();
            if (settings.get("RaveSettings.Facebook.ApplicationId") == null) {
                String appId = null;
                // A result of 0 means no "facebook_app_id" string resource exists. An empty
                // resource string is treated the same as a missing one below.
                int resourceId = bfgUtils.getResourceId(ctx, "string", "facebook_app_id");
                if (resourceId != 0) {
                    appId = ctx.getResources().getString(resourceId);
                }

                if (!bfgTextUtils.isEmpty(appId)) {
                    settings.put("RaveSettings.Facebook.ApplicationId", appId);
                } else {
                    bfgLog.e(TAG, "facebook_app_id was not found. The user won't be able to sign in using Facebook.");
                    // A fixed placeholder keeps the key present so setup can continue; Facebook
                    // sign-in is expected not to work, as the log says.
                    settings.put("RaveSettings.Facebook.ApplicationId", "000000000000");
                }
            }

            // The value is cast directly, so a non-Boolean stored under this key throws
            // ClassCastException here. A missing key or false leaves the checks on.
            Boolean vSkipPermissionChecks = (Boolean) settings.get("RaveSettings.Android.SkipPermissionChecks");
            if (vSkipPermissionChecks != null && vSkipPermissionChecks) {
                bfgLog.w(TAG, "BFG SDK - Skipping Rave's permission checks.");
                RaveSettings.set(RaveSettings.Android.SkipPermissionChecks, true);
            }

            String json = bfgSettings.writeToJSON(settings);
            // The serialized settings are streamed to the scene pack together with the completion
            // callback built above.
            StringBufferInputStream sbis = new StringBufferInputStream(json);
            BigFishScenePack.initializeScenePackWithConfig(bfgManager.getBaseContext(), sbis, completionListener);
        } else {
            BigFishScenePack.initializeScenePack(bfgManager.getBaseContext(), completionListener);
            bfgLog.e(TAG, "Attempting to initialize Rave without configuration, this will likely fail.");
        }


        // Create a CAL Event Listener that logs CAL events
        BigFishScenePack.BFCALEventListener bfCALEventListener = new BigFishScenePack.BFCALEventListener() {
            @Override
            public void onEvent(String message) {
                bfgLog.d(TAG, message);
            }
        };

        // Register the listener
        BigFishScenePack.registerCALEventListener(bfCALEventListener);
        // Login status callbacks reach onLoginStatusChanged from here on. The startup login itself
        // is reported by the completion callback, not through this listener.
        MidaLor.setLoginListener(sSharedInstance);
    }

    /**
     * Example: if settings lack "RaveSettings.General.LogLevel", it receives "Error", and a key
     * already present keeps its value. Entries go into the map passed in, which is the one later
     * serialized.
     */
    private static void addRaveDefaultsToConfig(Map<String, Object> settings) {
        for (int i = 0; i < DEFAULT_KEYS.length; ++i) {
            if (!settings.containsKey(DEFAULT_KEYS[i])) {
                settings.put(DEFAULT_KEYS[i], DEFAULT_VALUES[i]);
            }
        }
    }

    /**
     * Returns null until setup has succeeded or when no user is current. The first call only
     * starts setup asynchronously, so it normally returns null.
     */
    public static String currentRaveDisplayName() {
        bfgRave rave = bfgRave.sSharedInstance;
        rave.initializeIfNotAlreadyInitialized();
        if (!rave.mIsInitialized || MidaLor.getCurrentUser() == null) {
            return null;
        }
        return MidaLor.getCurrentUser().getDisplayName();
    }

    /**
     * The accepted length is 4 to 15 characters inclusive, measured after trimming. For example,
     * "  ab  " trims to "ab" and is refused. Every failure, whether local or from
     * Rave, goes to the delegate only when one is set.
     */
    public static void changeRaveDisplayName(String newDisplayName) {
        bfgRave rave = bfgRave.sSharedInstance;
        rave.initializeIfNotAlreadyInitialized();
        if (newDisplayName == null) {
            bfgLog.e(TAG, "Attempt to change Rave display name failed, new display name cannot be null.");
            if (rave.isDelegateSet()) {
                rave.mDelegate.bfgRaveChangeDisplayNameDidFailWithError(new RaveException("Null display name"));
            }
        } else if (newDisplayName.trim().length() < 4 || newDisplayName.trim().length() > 15) {
            bfgLog.e(TAG, "Rave display name must be between 4 and 16 characters");
            if (rave.isDelegateSet()) {
                rave.mDelegate.bfgRaveChangeDisplayNameDidFailWithError(new RaveException("Display name must be 4-16 characters."));
            }
        } else {
            // Only the trimmed name is pushed. Example: " PlayerOne " is sent as "PlayerOne". The
            // outcome arrives later through the update listener.
            RaveUsersManager.RaveUserChanges changes = new RaveUsersManager.RaveUserChanges();
            changes.displayName = newDisplayName.trim();
            MidaLor.usersManager.pushUserChanges(changes, new RaveUsersManager.RaveUserUpdateListener() {

                @Override
                public void onComplete(List<String> changedFields, RaveException error) {
                    // A library error goes to the failure callback. Success is reported only when
                    // a delegate is set, and nothing is retried.
                    if (error != null) {
                        bfgLog.e(TAG, "Error: Rave display name not changed.");
                        if (bfgRave.sSharedInstance.isDelegateSet()) {
                            bfgRave.sSharedInstance.mDelegate.bfgRaveChangeDisplayNameDidFailWithError(error);
                        }

                    } else if (bfgRave.sSharedInstance.isDelegateSet()) {
                        bfgLog.e(TAG, "BFG SDK - Rave display name changed.");
                        bfgRave.sSharedInstance.mDelegate.bfgRaveChangeDisplayNameDidSucceed();
                    }
                }
            });
        }
    }

    /**
     * Reads through the shared instance whatever object it is called on, following the same null
     * rules as currentRaveDisplayName.
     */
    public String getCurrentEmail() {
        bfgRave rave = bfgRave.sSharedInstance;
        rave.initializeIfNotAlreadyInitialized();
        if (!rave.mIsInitialized || MidaLor.getCurrentUser() == null) {
            return null;
        }
        return MidaLor.getCurrentUser().getEmail();
    }

    /**
     * Fixes the Google login choice without changing it, so every later setGoogleLoginEnabled call
     * throws.
     */
    public static void finalizeGoogleLoginStatus() {
        sHasSetGoogleLoginState = true;
    }

    public boolean isRaveInitialized() {
        return mIsInitialized;
    }

    /**
     * Replaces any earlier listener. Passing null stops forwarding.
     */
    public void setupLoginStatusCallbackWithExternalCallback(RaveLoginStatusListener anExternalCallback) {
        mExternalLoginStatusListener = anExternalCallback;
    }

    public void setDelegate(bfgRaveDelegate aDelegate) {
        mDelegate = aDelegate;
    }

    /**
     * A user who is neither authenticated nor personalized counts as a guest, so this may start
     * setup through isCurrentPersonalized.
     */
    public boolean isCurrentGuest() {
        return !isCurrentAuthenticated() && !isCurrentPersonalized();
    }

    public boolean isCurrentPersonalized() {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        // A provider that is not yet initialized counts as not personalized.
        return authProvider.isInitialized() && authProvider.isPersonalized();
    }

    /**
     * Setup is started only when the cache has no current ID; otherwise the answer comes from
     * CachedRaveIds alone, without touching the library.
     */
    public boolean isCurrentAuthenticated() {
        CachedRaveIds cachedRaveIds = CachedRaveIds.getInstance();
        if (cachedRaveIds.getCurrentRaveId() == null) {
            sSharedInstance.initializeIfNotAlreadyInitialized();
        }
        return cachedRaveIds.isCurrentAuthenticated();
    }

    /**
     * Never starts setup. It reads the provider's cached user and returns null before provider
     * setup or when no cached user exists, logging that case.
     */
    public String currentRaveId() {
        // Return the cached user's Rave ID once the provider is initialized
        String currentRaveId = null;
        if (authProvider.isInitialized()) {
            RaveUser currentUser = authProvider.getCachedCurrentUser();
            if (currentUser != null) {
                currentRaveId = currentUser.getRaveId();
            }
        }
        if (currentRaveId == null) {
            bfgLog.d(TAG, "Rave ID requested but Rave was not initialized");
        }
        return currentRaveId;
    }

    /**
     * Unlike currentRaveId, this starts setup and reads the library's live current user rather
     * than the provider's cache.
     */
    public RaveUser getCurrentUser() {
        // Ensure initialization and return current user
        initializeIfNotAlreadyInitialized();
        return MidaLor.getCurrentUser();
    }

    /**
     * Prior ID as kept by CachedRaveIds, which setNewRaveId shifts whenever the current ID
     * changes.
     */
    public String lastRaveId() {
        CachedRaveIds ids = CachedRaveIds.getInstance();
        return ids.getPriorRaveId();
    }

    public boolean isLastGuest() {
        CachedRaveIds ids = CachedRaveIds.getInstance();
        return ids.isPriorGuest();
    }


    public void presentSignIn(Activity anActivity) {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        // Passing null here overwrites any previously stored authOrigin.
        presentSignIn(anActivity, null);
    }

    /**
     * A null activity is reported as a sign-in failure. When a modal is already showing, the call
     * does nothing and sends no callback. modalCanShow then rejects the call if setup has not
     * succeeded.
     */
    public void presentSignIn(Activity anActivity, String authOrigin) {
        if (!bfgAssert.isNotNull(anActivity, "activity parameter cannot be null in presentSignIn")) {
            if (isDelegateSet()) {
                mDelegate.bfgRaveSignInFailedWithError(new RaveException("activity parameter cannot be null"));
            }
            return;
        }
        sSharedInstance.initializeIfNotAlreadyInitialized();
        this.authOrigin = authOrigin;
        if (!bfgRaveInternal.sharedInstance().showingRaveModal()) {
            mCalRequested = false;
            Exception modalCanShow = modalCanShow("Sign In");
            if (null == modalCanShow) {
                showSignIn(anActivity, authOrigin);
            } else {
                if (isDelegateSet()) {
                    mDelegate.bfgRaveSignInFailedWithError(modalCanShow);
                }
            }
        }
    }

    public void presentProfile(Activity anActivity) {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        presentProfile(anActivity, null);
    }

    public void presentProfile(Activity anActivity, String authOrigin) {
        if (!bfgAssert.isNotNull(anActivity, "activity param cannot be null in presentProfile")) {
            if (isDelegateSet()) {
                mDelegate.bfgRaveProfileFailedWithError(new RaveException("activity parameter cannot be null"));
            }
            return;
        }
        sSharedInstance.initializeIfNotAlreadyInitialized();
        // The profile opens for a logged-in non-guest. If a modal is already up, modalCanShow
        // turns the attempt into a profile failure. Guests and logged-out users go to sign-in with
        // the redirect flag set, and the profile opens after sign-in succeeds.
        if (bfgRaveInternal.sharedInstance().showingRaveModal() || (MidaLor.isLoggedIn() && !MidaLor.isLoggedInAsGuest())) {
            mCalRequested = false;
            Exception modalCanShow = modalCanShow("Profile");
            if (null == modalCanShow) {
                showProfile(anActivity);
            } else {
                if (isDelegateSet()) {
                    mDelegate.bfgRaveProfileFailedWithError(modalCanShow);
                }
            }
        } else {
            mHasProfileRedirect = true;
            presentSignIn(anActivity, authOrigin);
        }
    }

    /**
     * Returns null when a scene may open, otherwise an exception naming the scene. The
     * initialization check comes first. Example: before setup the result reads "Unable to display
     * Profile modal view. Rave is not initialized."
     */
    private Exception modalCanShow(String scene) {
        Exception retVal = null;
        if (!mIsInitialized) {
            retVal = new Exception("Unable to display " + scene + " modal view. Rave is not initialized.");
        } else if (bfgRaveInternal.sharedInstance().showingRaveModal()) {
            retVal = new Exception("Unable to display " + scene + " modal view. A Rave modal is already being displayed.");
        }
        return retVal;
    }

    /**
     * Guests are not logged out. Only authenticated or personalized users reach the library
     * logout.
     */
    public void logoutCurrentUser() {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        if (!isCurrentAuthenticated() && !isCurrentPersonalized()) {
            return;
        }
        MidaLor.logOut();

    }

    public void logoutCurrentUserWithScene(Activity anActivity) throws RaveException {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        logoutCurrentUserWithScene(anActivity, null);
    }

    /**
     * A null activity is thrown as RaveException rather than sent to the delegate. The scene opens
     * only when no modal is showing and the user is not a guest, and otherwise the call is silent.
     */
    public void logoutCurrentUserWithScene(Activity anActivity, String authOrigin) throws RaveException {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        if (anActivity == null) {
            throw new RaveException("NullPointerException: Activity instance cannot be null.");
        }

        if (!bfgRaveInternal.sharedInstance().showingRaveModal() && !isCurrentGuest()) {
            RaveSignOutScene scene = new RaveSignOutScene(anActivity);
            scene.setSceneCompleteListener(new BigFishSceneCompleteListener() {
                @Override
                public void onSceneComplete(RaveCallbackResult raveCallbackResult, RaveException e) {
                    // The sign-out result is only logged, and only when a delegate exists and no
                    // error came back. No delegate callback exists for sign-out, and the modal
                    // flag is cleared either way.
                    if (bfgRave.this.isDelegateSet() && e == null) {
                        String strFormat = String.format(Locale.US, "SignOut scene completed with status %s", raveCallbackResult.toString());
                        bfgLog.debug(TAG, strFormat);
                    }
                    bfgRave.this.finishAuthSceneTracking();
                }
            });
            startRaveScreenFlow(scene);
            scene.show();
        }
    }

    /**
     * Starts setup and reports a null activity through the sign-in failure callback.
     */
    public void presentNewsletterSignUp(Activity anActivity) {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        if (anActivity == null) {
            bfgLog.e(TAG, "Cannot present newsletter scene, activity instance cannot be null.");
            RaveException exception = new RaveException("NullPointerException: Activity instance cannot be null.");
            if (isDelegateSet()) {
                mDelegate.bfgRaveSignInFailedWithError(exception);
            }
            return;
        }
    }

    private void showSignIn(final Activity activity, final String authOrigin) {
        if (activity == null) {
            bfgLog.e(TAG, "Cannot show sign in scene, activity instance cannot be null.");
            RaveException exception = new RaveException("NullPointerException: Activity instance cannot be null.");
            if (isDelegateSet()) {
                mDelegate.bfgRaveSignInFailedWithError(exception);
            }
            return;
        }

        // Also skipped when the user is already authenticated, again without any delegate
        // callback.
        if (!bfgRaveInternal.sharedInstance().showingRaveModal() && !MidaLor.isAuthenticated()) {
            RaveAuthHomeScene signInScene = new RaveAuthHomeScene(activity);
            // The newsletter helper receives the scene's opt-in choice.
            signInScene.setNewsletterOptInListener(new BFGNewsletter(activity));
            signInScene.setSceneCompleteListener(new BigFishSceneCompleteListener() {
                @Override
                public void onSceneComplete(RaveCallbackResult state, RaveException exception) {
                    // The modal flag is cleared before the delegate runs, so the profile redirect
                    // below and any scene the delegate opens are not blocked by it.
                    finishAuthSceneTracking();
                    if (isDelegateSet()) {
                        // The delegate and the profile redirect run only when a delegate is set;
                        // with no delegate the outcome is dropped.
                        switch (state) {
                            case RESULT_CANCELED:
                                bfgLog.d(TAG, "BFG SDK - Rave sign in cancelled.");
                                mHasProfileRedirect = false;
                                mDelegate.bfgRaveSignInCancelled();
                                break;
                            case RESULT_ERROR:
                                bfgLog.d(TAG, "BFG SDK - Rave sign in failed.");
                                mHasProfileRedirect = false;
                                mDelegate.bfgRaveSignInFailedWithError(exception);
                                break;
                            case RESULT_SUCCESSFUL:
                                mDelegate.bfgRaveSignInSucceeded();
                                bfgLog.d(TAG, "BFG SDK - Rave sign in succeeded.");
                                if (mHasProfileRedirect) {
                                    // The user is now signed in, so presentProfile takes its show
                                    // branch rather than redirecting again.
                                    presentProfile(activity);
                                    mHasProfileRedirect = false;
                                }
                                break;
                        }
                    }
                }
            });

            // The modal flag is set before show. If show throws, the flag is reset so later scenes
            // are not blocked, and the failure goes to the delegate.
            try {
                startRaveScreenFlow(signInScene);
                signInScene.show();
            } catch (Exception ex) {
                bfgRaveInternal.sharedInstance().setShowingRaveModal(false);
                bfgLog.e(TAG, "Failed to show Rave SignIn view", ex);
                if (isDelegateSet()) {
                    mDelegate.bfgRaveSignInFailedWithError(ex);
                }
            }
        }
    }

    private void showProfile(Activity activity) {
        if (activity == null) {
            bfgLog.e(TAG, "Cannot show profile scene, activity instance cannot be null.");
            RaveException exception = new RaveException("NullPointerException: Activity instance cannot be null.");
            if (isDelegateSet()) {
                mDelegate.bfgRaveProfileFailedWithError(exception);
            }
            return;
        }

        if (!bfgRaveInternal.sharedInstance().showingRaveModal()) {
            RaveAccountInfoScene infoScene = new RaveAccountInfoScene(activity);
            infoScene.setXmlFilename(ACCOUNT_INFO_XML_FILE_FORMAT);
            // Unlike sign-in, this callback clears the modal flag after the delegate calls, so a
            // scene opened from within a profile callback is refused as already showing.
            infoScene.setSceneCompleteListener(new BigFishSceneCompleteListener() {
                @Override
                public void onSceneComplete(RaveCallbackResult state, RaveException e) {
                    // A null result counts as a failure and passes along whatever exception came
                    // with it.
                    if (!bfgAssert.isNotNull(state, "result parameter cannot be null in onSceneComplete")) {
                        if (isDelegateSet()) {
                            mDelegate.bfgRaveProfileFailedWithError(e);
                        }
                    } else {
                        if (isDelegateSet()) {
                            switch (state) {
                                case RESULT_CANCELED:
                                    mDelegate.bfgRaveProfileCanceled();
                                    break;
                                case RESULT_ERROR:
                                    mDelegate.bfgRaveProfileFailedWithError(e);
                                    break;
                                case RESULT_SUCCESSFUL:
                                    mDelegate.bfgRaveProfileSucceeded();
                                    if (MidaLor.getCurrentUser() != null) {
                                        String currentDisplayName = MidaLor.getCurrentUser().getDisplayName();
                                        // Example: snapshot "Fisher1" with current name "Fisher2"
                                        // gives both the profile success and the rename callbacks.
                                        // An empty or unchanged name gives only the profile
                                        // success.
                                        if (!bfgTextUtils.isEmpty(currentDisplayName) && !currentDisplayName.equals(mCurrentDisplayName)) {
                                            mDelegate.bfgRaveChangeDisplayNameDidSucceed();
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                    finishAuthSceneTracking();
                }
            });

            try {
                startRaveScreenFlow(infoScene);
                if (MidaLor.getCurrentUser() != null) {
                    // Captured before show, so an edit made inside the scene differs from this
                    // snapshot.
                    mCurrentDisplayName = MidaLor.getCurrentUser().getDisplayName();
                }
                infoScene.show();
            } catch (Exception ex) {
                bfgRaveInternal.sharedInstance().setShowingRaveModal(false);
                bfgLog.e(TAG, "Failed to show Rave Profile view", ex);
                if (isDelegateSet()) {
                    mDelegate.bfgRaveProfileFailedWithError(ex);
                }
            }
        }
    }

    // ----------------------------------------------------------
    // #pragma mark - RaveLoginStatusListener
    // ----------------------------------------------------------

    @Override
    public void onLoginStatusChanged(RaveLoginStatus aRaveLoginStatus, RaveException anException) {
        // Null status is ignored entirely. Otherwise the order is: cache update and notification,
        // status callback, external listener, then event reporting.
        if (!bfgAssert.isNotNull(aRaveLoginStatus, "raveLoginStatus parameter cannot be null in onLoginStatusChanged")) {
            return;
        }
        initializeIfNotAlreadyInitialized();
        RaveUser currentUser = authProvider.getCurrentUser();
        String loggedinRaveId = currentUser != null ? currentUser.getRaveId() : null;
        RaveUser.RaveUserState raveUserState = currentUser != null ? currentUser.getAccountState() : RaveUser.RaveUserState.NONE;
        // Computed before setNewRaveId runs, so it compares against the ID cached before this
        // event. Example: cache "A" and event user "A" give true, so no "RaveIdChanged" is posted.
        boolean sameIdAsPrevious = currentUser != null && currentUser.getRaveId().equals(CachedRaveIds.getInstance().getCurrentRaveId());
        String strFormat = "Rave Login status changed: Status - " + aRaveLoginStatus + " | RaveID -  " + loggedinRaveId + " | User " + currentUser;
        bfgLog.debug(TAG, strFormat);
        if (currentUser != null) {
            // The cache is updated and "RaveIdChanged" is posted before any delegate callback. A
            // delegate reading lastRaveId() therefore already sees the previous id as the prior
            // one. The same id is passed too, so a new account state (guest who signed in)
            // updates the cached level.
            CachedRaveIds.getInstance().setNewRaveId(currentUser);
            if (!sameIdAsPrevious) {
                NSNotificationCenter.defaultCenter().postNotificationWithName("RaveIdChanged", null, 0);
            }
        }
        // Statuses other than these three fall through without a delegate call but still reach the
        // external listener and the reporting check.
        switch (aRaveLoginStatus) {
            case LOGGED_IN:
                if (isDelegateSet()) {
                    LoginDetails details = new LoginDetails();
                    details.loginViaCAL = mCalRequested;
                    details.previousRaveId = CachedRaveIds.getInstance().getPriorRaveId();
                    mDelegate.bfgRaveUserDidLogin(details);
                    mCalRequested = false;
                }
                break;
            case LOGGED_OUT:
                if (isDelegateSet()) {
                    mDelegate.bfgRaveUserDidLogout();
                }
                // Clearing this means the next login, even by the same account, passes the
                // duplicate check in shouldReportEventToMTS.
                lastAuthenticatedLoggedInRaveIdReported = null;
                break;
            case ERROR:
                bfgLog.e(TAG, "BFG SDK - Rave error when login status changed.");
                if (isDelegateSet()) {
                    mDelegate.bfgRaveUserLoginError(anException);
                }
                break;
        }
        if (null != mExternalLoginStatusListener) {
            mExternalLoginStatusListener.onLoginStatusChanged(aRaveLoginStatus, anException);
        }
        // The ID is remembered only when authenticated, so guest or personalized logins never
        // suppress a later report. Example: A authenticates and is reported, a repeat LOGGED_IN
        // for A is skipped, and after a logout A is reported again.
        if (shouldReportEventToMTS(loggedinRaveId, aRaveLoginStatus)) {
            reportRaveStateChangedEventToMTS();
            if (RaveUser.RaveUserState.AUTHENTICATED.equals(raveUserState)) {
                lastAuthenticatedLoggedInRaveIdReported = loggedinRaveId;
            }
        }
    }

    /**
     * Checks run in order: cold start, duplicate authenticated ID, then status. All three must
     * pass before the event is logged.
     */
    private boolean shouldReportEventToMTS(String loggedInRaveId, RaveLoginStatus aRaveLoginStatus) {
        if (bfgManager.sharedInstance().isColdStart("RaveStateChange")) {
            bfgLog.debug(TAG, "Not logging to MTS because cold-start");
            return false;
        }
        if (lastAuthenticatedLoggedInRaveIdReported != null && lastAuthenticatedLoggedInRaveIdReported.equals(loggedInRaveId)) {
            bfgLog.debug(TAG, "Not logging to MTS because we've already logged an event for this ID");
            return false;
        }
        if (!RaveLoginStatus.LOGGED_IN.equals(aRaveLoginStatus)) {
            bfgLog.debug(TAG, "Not logging to MTS because this isn't a LOGIN event");
            return false;
        }
        bfgLog.debug(TAG, "Logging event to MTS");
        return true;
    }

    /**
     * Logged under the custom event name "rave_login_change" with the fields built below.
     */
    private void reportRaveStateChangedEventToMTS() {
        Hashtable<String, Object> raveStateEventData = createEventDataForRaveStateChange();
        bfgReporting.sharedInstance().logBfgCustomEvent("rave_login_change", raveStateEventData);
    }

    private Hashtable<String, Object> createEventDataForRaveStateChange() {
        // A null ID is replaced by a fixed placeholder string and the prior ID by an empty string,
        // so every entry has a non-null value for the Hashtable.
        String currentRaveId = currentRaveId() != null ? currentRaveId() : "00000000000000000000000000000000";
        String currentAuthOrigin = authOrigin == null ? "" : authOrigin;
        String previousRaveId = CachedRaveIds.getInstance().getPriorRaveId() != null ? CachedRaveIds.getInstance().getPriorRaveId() : "";

        Hashtable<String, Object> data = new Hashtable<>();
        data.put("current_raveid", currentRaveId);
        data.put("current_auth_type", getCurrentAuthenticatedPlugin());
        data.put("current_auth_state", getAuthState());
        data.put("current_auth_origin", currentAuthOrigin);
        data.put("previous_raveid", previousRaveId);
        return data;
    }


    /**
     * Guest is tested first, then personalized, and "authenticated" is the fallback. Example: a
     * user both authenticated and personalized is reported as "personalized".
     */
    private String getAuthState() {
        if (isCurrentGuest()) {
            return "anonymous";
        } else if (isCurrentPersonalized()) {
            return "personalized";
        }
        return "authenticated";

    }


    /**
     * Logs an error each time a delegate is missing, so every dropped callback leaves a log line.
     */
    private boolean isDelegateSet() {
        if (mDelegate == null) {
            bfgLog.e(TAG, "bfgRaveDelegate is not set.  The bfgRaveDelegate must be set to receive any callbacks from Rave");
            return false;
        } else {
            return true;
        }
    }

    public boolean getGoogleLoginEnabled() {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        return sEnableGoogleLogin;
    }

    /**
     * The choice can be made once. Example: the setup callback enables it, and a later call with
     * false throws "Rave already initialized with Google Login Enabled. Cannot reset Google
     * support after initialization."
     */
    public void setGoogleLoginEnabled(boolean aGoogleLoginEnabled) throws RaveException {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        if (sHasSetGoogleLoginState) {
            throw new RaveException("Rave already initialized with Google Login " +
                    (sEnableGoogleLogin ? "Enabled. " : "Disabled. ") +
                    "Cannot reset Google support after initialization.");
        }
        sEnableGoogleLogin = aGoogleLoginEnabled;
        finalizeGoogleLoginStatus();
    }

    /**
     * Synchronized on the instance, so concurrent first callers share one Gateway.
     */
    private synchronized Gateway getBackgroundInitGateway() {
        if (mBackgroundInitGateway == null) {
            mBackgroundInitGateway = new Gateway(TAG);
        }
        return mBackgroundInitGateway;
    }

    // -----------------------------------------------------
    // rave app data key methods
    // -----------------------------------------------------

    public static void setRaveAppDataKeyDelegate(bfgRaveAppDataKeyDelegate aDelegate) {
        bfgRave rave = bfgRave.sSharedInstance;
        synchronized (INIT_LOCK) {
            if (rave.mIsInitialized) {
                if (Config.Companion.getInstance().getUserAuthenticationConfig().getRaveAdkEnabled()) {
                    rave.mAppDataKeyDelegate = aDelegate;
                    RaveAppDataKeys.setStateObserver(rave);
                    rave.retryUpdateADKStateLater();
                }
            } else {
                // the request for setting a delegate arrived before Rave was initialized: save it
                bfgLog.d(TAG, "Attempt to register RaveAppDataKeyDelegate before Rave has been initialized. Deferring until Rave is initialized.");
                rave.mPendingAppDataKeyDelegate = aDelegate;
            }
        }
    }

    public static void selectRaveAppDataKey(String appDataKey) {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        // The outcome goes to whichever delegate is installed when the callback runs; with none
        // installed, it is dropped.
        RaveAppDataKeys.selectKey(appDataKey, new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException e) {
                bfgRaveAppDataKeyDelegate delegate = sSharedInstance.mAppDataKeyDelegate;
                if (delegate != null) {
                    if (e == null) {
                        delegate.bfgRaveSelectAppDataKeyDidSucceed();
                    } else {
                        delegate.bfgRaveSelectAppDataKeyDidFailWithError(e);
                    }
                }
            }
        });
    }

    public static void fetchCurrentAppDataKey() {
        sSharedInstance.initializeIfNotAlreadyInitialized();
        RaveAppDataKeys.fetchSelected(new RaveAppDataKeysManager.AppDataKeyListener() {
            @Override
            public void onComplete(String appDataKey, RaveException e) {
                bfgRaveAppDataKeyDelegate delegate = sSharedInstance.mAppDataKeyDelegate;
                if (delegate != null) {
                    // Success is decided by a non-null key, not by the exception, so a null key
                    // with a null exception reaches the failure callback with null.
                    if (appDataKey != null) {
                        delegate.bfgRaveFetchCurrentAppDataKeyDidSucceed(appDataKey);
                    } else {
                        delegate.bfgRaveFetchCurrentAppDataKeyDidFailWithError(e);
                    }
                }
            }
        });
    }


    // -----------------------------------------------------
    // RaveAppDataKeysStateObserver callback
    // -----------------------------------------------------

    @Override // RaveAppDataKeysStateObserver
    public void appDataKeyStateChanged(String currentKey, List<String> unresolvedKeys) {
        // Three outcomes. First, a non-null key with no unresolved keys is recorded, and the
        // delegate hears of it only when it differs from the previous key (previous is null the
        // first time). Second, any unresolved keys are passed on to the delegate. Anything
        // else starts a retry: for example, a null key with no unresolved keys.
        // A retry timer is started only if none is running.
        synchronized (STATE_CHANGE_RETRY_TIMER_LOCK) {
            if (currentKey != null && (unresolvedKeys == null || unresolvedKeys.size() == 0)) {
                // all is well. no error
                String previousKey = mCurrentAppDataKey;
                mCurrentAppDataKey = currentKey;

                if (mAppDataKeyDelegate != null && !currentKey.equals(previousKey)) {
                    mAppDataKeyDelegate.bfgRaveAppDataKeyDidChange(currentKey, previousKey);
                }
                // Stops the retry timer and ends the first-state wait, so later fetched states are
                // no longer fed back into this method.
                noLongerWaitingForFirstADKStateChange();
            } else if (unresolvedKeys != null && unresolvedKeys.size() > 0) {
                if (mAppDataKeyDelegate != null) {
                    mAppDataKeyDelegate.bfgRaveAppDataKeyDidReturnUnresolvedKeys(unresolvedKeys, mCurrentAppDataKey);
                }
                noLongerWaitingForFirstADKStateChange();
            } else {
                // no usable result: ignore it and fetch the state again later
                bfgLog.d(TAG, "appDataKeyStateChanged returned null ADK and empty unresolvedKeys. Retry again later");
                // An existing timer is left running, so repeated empty states do not stack timers.
                if (mRetryUpdateADKStateTimer == null) {
                    retryUpdateADKStateLater();
                }
            }
        }
    }

    /**
     * Any existing timer is replaced. The new one ticks every 1000 ms after an initial 1000 ms.
     * Example: if the gateway opens at 2.5 s, the ticks at 1 s and 2 s log and wait, and the tick
     * at 3 s cancels the timer and fetches once.
     */
    private void retryUpdateADKStateLater() {
        if (mRetryUpdateADKStateTimer != null) {
            mRetryUpdateADKStateTimer.cancel();
        }
        mRetryUpdateADKStateTimer = new Timer();
        mRetryUpdateADKStateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (sSharedInstance.getBackgroundInitGateway().isOpen()) {
                    // Cancelled before the fetch, so an empty fetched state finds the field null
                    // and appDataKeyStateChanged starts a fresh timer, keeping the cycle going.
                    if (mRetryUpdateADKStateTimer != null) {
                        mRetryUpdateADKStateTimer.cancel();
                        mRetryUpdateADKStateTimer = null;
                    }
                    // we can now safely try to fetch the current state
                    RaveAppDataKeys.fetchCurrentState(new RaveAppDataKeysManager.RaveAppDataKeysStateListener() {
                        @Override
                        public void onComplete(String currentKey, List<String> resolvedKeys, List<String> unresolvedKeys, RaveException e) {
                            if (e == null) {
                                synchronized (STATE_CHANGE_RETRY_TIMER_LOCK) {
                                    if (mWaitingForFirstAppDataKeyStateChanged) {
                                        // no state change has been handled yet,
                                        // so let this result stand in for it
                                        appDataKeyStateChanged(currentKey, unresolvedKeys);
                                    }
                                }
                            } else {
                                // A fetch error is only logged; the timer is already gone, so this
                                // path makes no further attempt.
                                bfgLog.d(TAG, "Exception while attempting to fetch ADK state", e);
                            }
                        }
                    });
                } else {
                    bfgLog.debug(TAG, "Waiting for bfgRave to initialize before fetching current state");
                }
            }
        }, RETRY_UPDATE_STATE_CHANGE_DELAY_MS, RETRY_UPDATE_STATE_CHANGE_DELAY_MS);
    }

    private void noLongerWaitingForFirstADKStateChange() {
        if (mRetryUpdateADKStateTimer != null) {
            mRetryUpdateADKStateTimer.cancel();
            mRetryUpdateADKStateTimer = null;
        }
        mWaitingForFirstAppDataKeyStateChanged = false;
    }

    /**
     * Marks a modal as showing, and starts the library's scene view manager with the scene's
     * activity when it is stopped, so the scene has a running manager. A null scene changes
     * nothing.
     */
    private void startRaveScreenFlow(ModalWindowScene sceneToStart) {
        if (bfgAssert.isNotNull(sceneToStart, "scene parameter cannot be null in startAuthSceneTracking")) {
            bfgRaveInternal.sharedInstance().setShowingRaveModal(true);
            RaveSceneViewManager.ViewManagerState currentSceneState = MidaLor.getManager().getSceneViewManager().getState();
            if (currentSceneState == RaveSceneViewManager.ViewManagerState.STOPPED) {
                MidaLor.onStart(sceneToStart.getActivity());
            }
        }
    }

    private void finishAuthSceneTracking() {
        bfgRaveInternal.sharedInstance().setShowingRaveModal(false);
    }

    /**
     * Returns the enum name of the single highest-priority plugin, for example "FACEBOOK".
     */
    public String getCurrentAuthenticatedPlugin() {
        return getCurrentAuthenticatedPluginType().toString();
    }

    /**
     * Keeps the list order, so the strings appear in the same order as the types.
     */
    public String[] getAllCurrentAuthenticatedPlugins() {
        List<RavePluginType> pluginTypesList = getAllCurrentAuthenticatedPluginTypes();
        String[] authenticatedPlugins = new String[pluginTypesList.size()];
        for (int i = 0; i < pluginTypesList.size(); i++) {
            RavePluginType thisPlugin = pluginTypesList.get(i);
            authenticatedPlugins[i] = thisPlugin.toString();
        }
        return authenticatedPlugins;
    }

    /**
     * Priority is BigFish, then Facebook, then Google; the first plugin with an access token wins.
     * Example: Facebook and Google tokens give FACEBOOK. Authenticated with no token gives
     * UNKNOWN, and not authenticated gives NOT_AUTHENTICATED.
     */
    public RavePluginType getCurrentAuthenticatedPluginType() {
        bfgRave currentRave = bfgRave.sharedInstance();
        RavePluginType returnType = RavePluginType.NOT_AUTHENTICATED;

        if (currentRave.isCurrentAuthenticated()) {
            String tempToken = authProvider.getCurrentTokenFromPlugin("BigFish", RaveConnectPlugin.RaveTokenType.ACCESS);
            if (tempToken != null) {
                returnType = RavePluginType.BIG_FISH_EMAIL;
            } else {
                tempToken = authProvider.getCurrentTokenFromPlugin("Facebook", RaveConnectPlugin.RaveTokenType.ACCESS);
                if (tempToken != null) {
                    returnType = RavePluginType.FACEBOOK;
                } else {
                    tempToken = authProvider.getCurrentTokenFromPlugin("Google", RaveConnectPlugin.RaveTokenType.ACCESS);
                    if (tempToken != null) {
                        returnType = RavePluginType.GOOGLE;
                    } else {
                        returnType = RavePluginType.UNKNOWN;
                    }
                }
            }
        }
        return returnType;
    }

    /**
     * Lists every plugin holding an access token, in that same priority order, so the result is
     * never empty. Example: Facebook and Google tokens give [FACEBOOK, GOOGLE].
     */
    public List<RavePluginType> getAllCurrentAuthenticatedPluginTypes() {
        List<RavePluginType> returnList = new ArrayList<>();
        bfgRave currentRave = bfgRave.sharedInstance();

        if (currentRave.isCurrentAuthenticated()) {
            String tempToken = authProvider.getCurrentTokenFromPlugin("BigFish", RaveConnectPlugin.RaveTokenType.ACCESS);
            if (tempToken != null) {
                returnList.add(RavePluginType.BIG_FISH_EMAIL);
            }
            tempToken = authProvider.getCurrentTokenFromPlugin("Facebook", RaveConnectPlugin.RaveTokenType.ACCESS);
            if (tempToken != null) {
                returnList.add(RavePluginType.FACEBOOK);
            }
            tempToken = authProvider.getCurrentTokenFromPlugin("Google", RaveConnectPlugin.RaveTokenType.ACCESS);
            if (tempToken != null) {
                returnList.add(RavePluginType.GOOGLE);
            }
            if (returnList.size() == 0) {
                //If for some reason we didn't add anything, we don't know how we were
                //authenticated
                returnList.add(RavePluginType.UNKNOWN);
            }
        } else {
            returnList.add(RavePluginType.NOT_AUTHENTICATED);
        }

        return returnList;
    }

    /**
     * Queued until the first successful setup. After that the listener runs immediately on the
     * caller's thread while the listener lock is held.
     */
    public void listenForRaveStarted(RaveStartedListener listener) {
        if (!bfgAssert.isNotNull(listener, "listener param cannot be null in listenForRaveStarted")) {
            return;
        }
        synchronized (RAVE_STARTED_LISTENERS_LOCK) {
            mRaveStartedListeners.add(listener);
            if (mRaveIsStarted) {
                processRaveStartedListeners();
            }
        }
    }

    /**
     * Each listener runs on the calling thread inside the lock and is removed as it runs, so it is
     * called once. The started flag is set after the queue empties.
     */
    private void processRaveStartedListeners() {
        synchronized (RAVE_STARTED_LISTENERS_LOCK) {
            RaveStartedListener queuedListener = mRaveStartedListeners.poll();
            while (queuedListener != null) {
                String message = String.format(Locale.US, "Calling RaveStarted listener for %s", queuedListener.toString());
                bfgLog.debug(TAG, message);
                queuedListener.onComplete();
                queuedListener = mRaveStartedListeners.poll();
            }
            mRaveIsStarted = true;
        }
    }

    /**
     * Runs immediately once setup has succeeded; otherwise it waits for the completion callback to
     * process the queue.
     */
    public void listenForRaveReady(RaveReadyListener listener) {
        if (!bfgAssert.isNotNull(listener, "listener param cannot be null in listenForRaveReady")) {
            return;
        }
        synchronized (RAVE_READY_LISTENERS_LOCK) {
            mRaveReadyListeners.add(listener);
            if (mIsInitialized) {
                processRaveReadyListeners();
            }
        }
    }

    private void processRaveReadyListeners() {
        processRaveReadyListeners(false);
    }

    /**
     * The ID comes from the provider cache, then the volatile ID. Without one, each call uses up a
     * retry and schedules another in 1 s. The error is logged only when no retries remain and the
     * call came from the timer. Example: after ten retries the count is 0, the eleventh call logs
     * the error and delivers null to every queued listener.
     */
    private void processRaveReadyListeners(final boolean reportError) {
        synchronized (RAVE_READY_LISTENERS_LOCK) {
            if (mRaveReadyTimer != null) {
                return;
            }
            String raveId = sharedInstance().currentRaveId();
            if (raveId == null) {
                raveId = MidaLor.getVolatileRaveId();
            }
            if (sRaveReadyRetryCount > 0 && raveId == null) {
                bfgRave.sRaveReadyRetryCount--;
                String message = String.format(Locale.US, "Calling RaveReady with %d retries left", sRaveReadyRetryCount);
                bfgLog.debug(TAG, message);
                retryRaveReady();
                return;
            }

            if (raveId == null && reportError) {
                bfgLog.debug(TAG, "Attempted to report RaveReady event when Rave ID is not available");
                final Hashtable<String, Object> data = new Hashtable<>();
                data.put("errorDescription", "Failed to acquire a authProvider id after Rave initialization.");
                data.put("errorCode", ERRORCODE_FAILED_TO_ACQUIRE_RAVE_ID);
                bfgReporting.sharedInstance().logGenericError("listenForRaveReadyError", data);
            }

            if (raveId == null) {
                bfgLog.d(TAG, "Rave is initialized but Rave id is null", new IllegalStateException("Rave is initialized but Rave id is null"));
            }
            // A final copy for the posted runnable, which may run after raveId changes.
            final String raveId1 = raveId;
            bfgManager.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // Listeners run inside the posted runnable under the listener lock. Any
                    // listener queued after posting but before it runs also receives this ID.
                    synchronized (RAVE_READY_LISTENERS_LOCK) {
                        RaveReadyListener queuedListener = mRaveReadyListeners.poll();
                        while (queuedListener != null) {
                            String message = String.format(Locale.US, "Calling RaveReady listener for %s, have raveId: %s", queuedListener.toString(), raveId1 == null ? "NO" : "YES");
                            bfgLog.debug(TAG, message);
                            queuedListener.onComplete(raveId1);
                            queuedListener = mRaveReadyListeners.poll();
                        }
                    }
                }
            });

            if (mRaveReadyTimer != null) {
                mRaveReadyTimer.cancel();
                mRaveReadyTimer = null;
            }
        }
    }

    /**
     * One-shot timer. The task clears the field before calling back, otherwise the early return in
     * processRaveReadyListeners would block its own retry.
     */
    private void retryRaveReady() {
        mRaveReadyTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                mRaveReadyTimer = null;
                processRaveReadyListeners(true);
            }
        };
        mRaveReadyTimer.schedule(task, RAVE_READY_RETRY_DELAY_MS);
    }

    /**
     * Offline requests fail at once with NetworkUnavailable and send no ticket. Online requests
     * post their result later from the ticket callbacks.
     */
    public void requestAccountDeletion() {
        AccountDeletionRequestResult result = AccountDeletionRequestResult.Success;

        boolean isNetworkUnavailable = !bfgConnectivity.networkIsAvailable();

        if (isNetworkUnavailable) { // user is offline
            result = AccountDeletionRequestResult.NetworkUnavailable;
            bfgRaveAccountDeletionRequested(result);
        } else {
            sendRequestAccountDeletionTicketAndLogout();
        }
    }

    private void sendRequestAccountDeletionTicketAndLogout() {
        // Set the RaveId of the user requesting account deletion
        List<CustomField> ticketFields = new ArrayList<>();
        // The current ID may be null here, and the ticket is sent with that value.
        ticketFields.add(new CustomField(43720181179284L, bfgRave.sharedInstance().currentRaveId()));

        Config config = Config.Companion.getInstance();
        final boolean testRequestAccountDeletion = config.getInternalSDKDebuggingConfig().isTestRequestAccountDeletion();

        final String requestAccountDeletionSubject =
                (testRequestAccountDeletion) ? REQUEST_ACCOUNT_DELETION_SUBJECT_TEST : REQUEST_ACCOUNT_DELETION_SUBJECT;

        CreateRequest request = new CreateRequest();
        request.setSubject(requestAccountDeletionSubject);
        request.setDescription(REQUEST_ACCOUNT_DELETION_MESSAGE);
        request.setTicketFormId(43763980055060L);
        request.setTags(Arrays.asList(REQUEST_ACCOUNT_DELETION_CUSTOM_TAG));
        // provide an array of zendesk request custom field objects containing the custom fields in the ticket form we want to edit:
        request.setCustomFields(ticketFields);
        ZendeskManager.getInstance();
        // An anonymous identity is set up only when Zendesk has none, so an existing identity is
        // kept for the ticket.
        if (Zendesk.INSTANCE.getIdentity() == null) {
            ZendeskManager.authenticateAnonymousUser();
        }
        ProviderStore providerStore = Support.INSTANCE.provider();
        // Without a support provider no ticket can be sent, so the FailedToSend notification is
        // posted.
        if (providerStore == null) {
            AccountDeletionRequestResult zendeskErrorResult = AccountDeletionRequestResult.FailedToSend;
            String strFormat = String.format(Locale.US, "No Store Provider - requestAccountDeletion: %s - %d", zendeskErrorResult, zendeskErrorResult.getValue());
            bfgLog.debug(TAG, strFormat);
            bfgRaveAccountDeletionRequested(zendeskErrorResult);
        } else {
            bfgLog.debug(TAG, String.format(
                    "Sending account deletion request Zendesk ticket with Subject: %s, Message: %s, RaveID: %s",
                    requestAccountDeletionSubject,
                    REQUEST_ACCOUNT_DELETION_MESSAGE,
                    bfgRave.sharedInstance().currentRaveId()));
            providerStore.requestProvider().createRequest(request, new ZendeskCallback<Request>() {
                @Override
                public void onSuccess(Request request) {
                    AccountDeletionRequestResult success = AccountDeletionRequestResult.Success;

                    // The user is logged out before the success notification is posted, so
                    // observers see the signed-out state. In test mode the logout still happens;
                    // only the log text differs.
                    MidaLor.logOut();

                    // Post the success notification after logging out
                    bfgRaveAccountDeletionRequested(success);

                    if (!testRequestAccountDeletion) {
                        bfgLog.d(TAG, "Account deletion request submitted successfully");
                    } else {
                        bfgLog.d(TAG, "Test - Account deletion request submitted successfully");
                    }
                }

                @Override
                public void onError(ErrorResponse errorResponse) {
                    // Errors notify FailedToSend and do not log out, and status and reason are
                    // logged only when a response object arrived.
                    AccountDeletionRequestResult zendeskErrorResult = AccountDeletionRequestResult.FailedToSend;

                    bfgRaveAccountDeletionRequested(zendeskErrorResult);

                    if (errorResponse != null) {
                        int status = errorResponse.getStatus();
                        String statusReason = (errorResponse.getReason() == null) ? "" : errorResponse.getReason();
                        bfgLog.e(TAG, "Zendesk error occurred while requesting account deletion: \n" + "Error Status: " + status + "\n" + "Error Reason: " + statusReason);
                    }
                }
            });
        }
    }

    /**
     * Success posts the success name with no user info, and any other result posts the failure
     * name with its int value. Example: NetworkUnavailable posts the failure notification with
     * "result" 2.
     */
    private void bfgRaveAccountDeletionRequested(AccountDeletionRequestResult result) {
        NSNotification notification;
        if (result == AccountDeletionRequestResult.Success) {
            notification = NSNotification.notificationWithName(BFG_RAVE_ACCOUNT_DELETION_REQUEST_SUCCEEDED, null);
        } else {
            Hashtable userInfo = new Hashtable<>();
            userInfo.put("result", result.getValue());
            notification = NSNotification.notificationWithName(BFG_RAVE_ACCOUNT_DELETION_REQUEST_FAILED, userInfo);
        }
        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
    }

    /**
     * Implemented by the game. Every call site checks isDelegateSet first, so a missing delegate
     * means callbacks are dropped with a log line.
     */
    public interface bfgRaveDelegate {

        void bfgRaveUserDidLogin(LoginDetails details);

        void bfgRaveUserDidLogout();

        void bfgRaveUserLoginError(Exception error);

        void bfgRaveSignInCOPPAResult(boolean under13);

        void bfgRaveSignInSucceeded();

        void bfgRaveSignInFailedWithError(Exception error);

        void bfgRaveSignInCancelled();

        void bfgRaveProfileSucceeded();

        void bfgRaveProfileFailedWithError(Exception error);

        void bfgRaveProfileCanceled();

        void bfgRaveChangeDisplayNameDidSucceed();

        void bfgRaveChangeDisplayNameDidFailWithError(Exception error);
    }

    /**
     * Built for each login callback: loginViaCAL copies mCalRequested and previousRaveId the
     * cache's prior ID, which may be null.
     */
    public static class LoginDetails {
        public boolean loginViaCAL = false;
        public String previousRaveId;
    }

    /**
     * Called once, after the first successful setup, on the thread that drains the queue.
     */
    public interface RaveStartedListener {
        void onComplete();
    }

    /**
     * Receives the resolved ID, or null once the retries are used up or when no ID came even
     * though setup finished.
     */
    public interface RaveReadyListener {
        void onComplete(String raveId);
    }

    /**
     * The int values are what observers read from the failure notification's "result" entry.
     * Success never appears there, since success notifications carry no user info.
     */
    public enum AccountDeletionRequestResult {
        Success(0),
        FailedForAuth(1),
        NetworkUnavailable(2),
        FailedToSend(3);

        private final int value;

        AccountDeletionRequestResult(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

}
