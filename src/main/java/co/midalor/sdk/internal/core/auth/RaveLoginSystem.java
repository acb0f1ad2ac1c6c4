package co.midalor.sdk.internal.core.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveToast;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.RaveCrossAppLoginManager;
import co.midalor.sdk.internal.core.RaveAuthenticationManagerImpl;
import co.midalor.sdk.internal.core.RaveCoreAppDataKeys;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.internal.core.RaveCoreLeaderboards;
import co.midalor.sdk.internal.core.RaveCoreSupport;
import co.midalor.sdk.internal.core.RaveUserImpl;
import co.midalor.sdk.internal.dao.Leaderboard;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.util.logger.RaveLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Runs login as a graph of actions linked by result states. The current user is kept in the
 * "RaveLoginManager" preferences and the CAL state in a separate ".static" file.
 */
public class RaveLoginSystem extends RaveCoreSupport {

    private static final String TAG = "RaveLoginSystem";

    private static final String SHARED_PREFERENCES_NAME = "RaveLoginManager";
    private static final String STATIC_SHARED_PREFERENCES_NAME = SHARED_PREFERENCES_NAME + ".static";

    private static final String SHARED_PREF_KEY_RAVEID = "co.midalor.sdk.raveid";
    private static final String SHARED_PREF_KEY_USERNAME = "co.midalor.sdk.username";
    private static final String SHARED_PREF_KEY_SID = "co.midalor.sdk.sid";
    private static final String SHARED_PREF_KEY_IS_ANON = "co.midalor.sdk.isanon";
    private static final String SHARED_PREF_KEY_IS_PERSONALIZED = "co.midalor.sdk.ispersonalized";
    private static final String SHARED_PREF_KEY_DISPLAYNAME = "co.midalor.sdk.displayname";
    private static final String SHARED_PREF_KEY_IS_LOGGED_OUT = "co.midalor.sdk.isloggedout";
    private static final String SHARED_PREF_KEY_TWO_FACTOR = "co.midalor.sdk.twofactorenabled";
    private static final String SHARED_PREF_KEY_USERSTATE = "co.midalor.sdk.userstate";
    private static final String STATIC_SHARED_PREFERENCES_CAL_STATE = "co.midalor.sdk.calstate";

    // Queued sid/uuid for merging:
    private static final String SHARED_PREF_KEY_QUEUED_MERGE_SID = "co.midalor.sdk.queued_merge_sid";
    private static final String SHARED_PREF_KEY_QUEUED_MERGE_UUID = "co.midalor.sdk.queued_merge_uuid";

    private RaveAuthRESTAPI restAPI;
    private RaveAuthenticationManagerImpl authMgr;
    /**
     * Keys are constants of several different enums, so same-named constants such as DidLogout are
     * separate keys and each must be mapped on its own. Every state an action can report needs an
     * entry here: an unmapped state ends the chain without reaching Done, so the listener is never
     * told and running stays true.
     */
    private HashMap<ResultState, RaveLoginAction> stateMap;
    private RaveCrossAppLoginManager calManager;

    private String temporaryVolatileRaveId;
    // We have a locally-generated temporaryVolatileRaveId that is not yet registered on the server.
    // We need to create a RaveUser object for it at some point.
    private boolean isVolatileRaveIdPendingRegistration;

    private CheckSessionAction checkSession;
    private InferLoginAction inferLogin;
    private AutoGuestLoginAction autoGuestLogin;
    private CALAction cal;
    private RestoreUserAction restoreUser;
    private AppDataKeysUpdateAction appDataKeysUpdateStatus;

    private boolean haveCurrentUserData;

    public RaveLoginSystem(Context context, RaveAuthenticationManagerImpl authMgr, RaveAuthRESTAPI restAPI) {
        super(context);
        this.authMgr = authMgr;
        this.restAPI = restAPI;
        this.actionQueue = new ArrayList<>();
        this.stateMap = new HashMap<>();
        this.restoreUser = new RestoreUserAction();
        this.inferLogin = new InferLoginAction();
        this.cal = new CALAction();
        this.autoGuestLogin = new AutoGuestLoginAction();
        this.checkSession = new CheckSessionAction();
        this.appDataKeysUpdateStatus = new AppDataKeysUpdateAction();
        RaveLoginAction doneRaveLoginAction = new DoneRaveLoginAction();
        this.haveCurrentUserData = false;

        // map login actionqueue
        // RestoreUserAction
        stateMap.put(RestoreUserActionResultState.DidRestoreAuthenticatedUser, this.inferLogin);
        stateMap.put(RestoreUserActionResultState.DidRestoreAnonymousUser, this.cal);
        stateMap.put(RestoreUserActionResultState.NothingToRestore, this.cal);
        stateMap.put(RestoreUserActionResultState.DidRestoreWrongUserOnSubscription, cal);
        stateMap.put(RestoreUserActionResultState.DidLogout, this.autoGuestLogin);
        stateMap.put(RestoreUserActionResultState.SessionMissing, this.checkSession);
        //CALACTION
        stateMap.put(CALActionResultState.CALFound, this.inferLogin);
        stateMap.put(CALActionResultState.NoCAL, this.inferLogin);
        stateMap.put(CALActionResultState.DidLogout, this.autoGuestLogin);
        stateMap.put(CALActionResultState.CALDisabled, this.autoGuestLogin);
        stateMap.put(CALActionResultState.TwoFactorEncountered, this.inferLogin);

        //INFERLOGINACTION
        stateMap.put(InferLoginActionResultState.DidInfer, this.checkSession);
        stateMap.put(InferLoginActionResultState.NoInferData, this.autoGuestLogin);
        stateMap.put(InferLoginActionResultState.RecoverableError, this.autoGuestLogin);
        stateMap.put(InferLoginActionResultState.Offline, this.autoGuestLogin);
        stateMap.put(InferLoginActionResultState.DidLogout, this.autoGuestLogin);
        //AUTOGUESTLOGINACTION
        stateMap.put(AutoGuestLoginActionResultState.MadeGuest, this.checkSession);
        stateMap.put(AutoGuestLoginActionResultState.Complete, this.checkSession);
        //CHECKSESSIONACTION
        stateMap.put(CheckSessionActionResultState.HaveSession, this.appDataKeysUpdateStatus);
        stateMap.put(CheckSessionActionResultState.Sessionless, doneRaveLoginAction);
        // FatalError wipes the stored uuid before it gets here. AutoGuestLogin then either makes a
        // new guest or completes with no uuid, and CheckSession answers Sessionless for a missing
        // uuid, so this loop ends after one extra pass.
        stateMap.put(CheckSessionActionResultState.FatalError, this.autoGuestLogin);
        //APPDATAKEYSUPDATEACTION
        stateMap.put(AppDataKeysState.Done, doneRaveLoginAction);

        calManager = new RaveCrossAppLoginManager(context);
    }

    @Override
    public void setContext(Context context) {
        super.setContext(context);

        calManager.setContext(context);

        // Only a state never saved is changed here. setCALOptOut(false) resets to STATE_NONE, so
        // the next setContext may turn CAL back on.
        if (getCALState() == RaveAuthenticationManager.RaveCALState.STATE_NONE) {
            // If no CAL state has been saved yet and CAL data is accessible, enable CAL in the SDK.
            // Otherwise leave the CALState set to none
            RaveCrossAppLoginManager.CALResult result = calManager.update(null, RaveUser.RaveUserState.NONE, false);
            if (!result.noPermission) {
                saveCALState(RaveAuthenticationManager.RaveCALState.STATE_ENABLED);
            }
        }
    }

    /**
     * Starts the full chain from RestoreUserAction, queued if a chain is running.
     */
    public void onStart(RaveCompletionListener listener) {
        runRaveLoginAction(this.restoreUser, listener, false);
    }

    public void didInitialize(RaveCompletionListener listener) {
        runRaveLoginAction(this.restoreUser, listener, false);
    }

    public void didNetworkChange(RaveCompletionListener listener) {
        runRaveLoginAction(this.restoreUser, listener, false);
    }

    /**
     * Marks a logout during a running chain, then starts the guest login chain, queued behind the
     * running one if needed.
     */
    public void didLogOut(RaveCompletionListener listener) {
        if (this.running) {
            logOutWhileRunning = true;
        }
        MidaLor.getManager().getCachePolicy().onLogout();
        runRaveLoginAction(this.autoGuestLogin, listener, false);
    }

    public void invalidSID(RaveCompletionListener listener) {
        // Clearing the sid makes CheckSession ask the server for a new session. ignoreQueue lets
        // this start even while another chain is running.
        RaveMetaUser oldUser = getMetaUser();
        oldUser.setSid(null);
        saveMetaUser(oldUser);
        runRaveLoginAction(this.checkSession, listener, true);
    }

    public void checkCAL(RaveCompletionListener listener) {
        runRaveLoginAction(this.cal, listener, false);
    }

    public RaveAuthenticationManager.RaveCALState getCALState() {
        SharedPreferences prefs = getStaticSharedPrefs();
        if (prefs != null) {
            return RaveAuthenticationManager.RaveCALState.getState(prefs.getInt(STATIC_SHARED_PREFERENCES_CAL_STATE, RaveAuthenticationManager.RaveCALState.STATE_NONE.ordinal()));
        } else {
            return RaveAuthenticationManager.RaveCALState.STATE_NONE;
        }
    }

    public void setCALOptOut(boolean optout) {
        if (optout) {
            saveCALState(RaveAuthenticationManager.RaveCALState.STATE_OPTED_OUT);
        } else {
            saveCALState(RaveAuthenticationManager.RaveCALState.STATE_NONE);
        }
    }

    private void saveCALState(RaveAuthenticationManager.RaveCALState state) {
        SharedPreferences prefs = getStaticSharedPrefs();
        if (prefs != null) {
            // The state is stored by ordinal, so reordering RaveCALState changes what existing
            // saved values mean. It lives in the static file, which clearCache and clearMetaUser
            // never touch, so CAL choices survive logout and cache clears.
            prefs.edit().putInt(STATIC_SHARED_PREFERENCES_CAL_STATE, state.ordinal()).apply();
        }
    }

    public void setHasCurrentUserData(boolean hasData) {
        this.haveCurrentUserData = hasData;
    }

    public void onNewSID(String sid, String savedToken, boolean keepExistingSharedPreferences, RaveCompletionListener listener) {
        // This is where we have received a new sid. We should immediately save it, then read the user.
        RaveLog.d(TAG, "onNewSID");
        // Saved first so the new session is stored whatever updateCurrent reports.
        RaveMetaUser metaUser = getMetaUser();
        metaUser.setSid(sid);
        saveMetaUser(metaUser);

        //Update the current user
        //Check if the user is the same UUID wise
        String oldRaveId;
        // Captured before updateCurrent replaces the current user. With no previous user,
        // oldRaveId is null, the comparison below is false, and the new user is handled as a
        // change of user.
        if (MidaLor.getCurrentUser() == null) {
            oldRaveId = null;
        } else {
            oldRaveId = MidaLor.getCurrentUser().getRaveId();
        }
        MidaLor.usersManager.updateCurrent((error) -> {
            // On error only the data flag is cleared; the saved sid stays and no user-change
            // handling runs.
            if (error != null) {
                this.haveCurrentUserData = false;
            } else {
                this.haveCurrentUserData = true;
                if (!MidaLor.getCurrentUser().getRaveId().equals(oldRaveId)) {
                    handleUserChanged(savedToken, keepExistingSharedPreferences);
                }
            }
            if (listener != null) {
                listener.onComplete(error);
            }
        });
    }

    public void onUserUpdated(User newUserProfile, RaveCompletionListener listener) {
        RaveMetaUser oldUser = getMetaUser();
        // Must run before updateMetaUser, since it compares the state stored so far with the new
        // profile.
        boolean hasLoggedIn = checkForUserStateChange(newUserProfile, oldUser);
        updateMetaUser(oldUser, newUserProfile);
        saveMetaUser(oldUser);

        // In subscription mode the CAL data is always updated, even after logout.
        if (!oldUser.didLogOut() || RaveSettings.get(RaveSettings.General.CALMode).equals("subscription")) {
            // If the user logs out of CAL (Default CALMode), the shared preferences should not be updated
            // since this would undo the work done in clearCache
            calManager.save(this.getContext(), newUserProfile.getUsername(), newUserProfile.getDisplayName(), newUserProfile.getUuid(), getAccountState(newUserProfile.getState()), getTwoFactorEnabled(newUserProfile.getTwoFactorEnabled()));
        }

        //User has logged in
        if (hasLoggedIn) {
            ((RaveCoreAuthentication) MidaLor.authenticationManager).fireLoginStatusUpdated(
                    RaveLoginStatusListener.RaveLoginStatus.LOGGED_IN);
            transferAnonScoresToLoggedInUser();
        }

        if (listener != null) {
            listener.onComplete(null);
        }

    }

    /**
     * True when the stored user had no uuid and the profile has one, or when the stored user was
     * ANONYMOUS and the profile state is exactly "authenticated". A stored PERSONALIZED user
     * becoming authenticated gives false.
     */
    public boolean checkForUserStateChange(User newUserProfile, RaveMetaUser oldUser) {
        RaveLog.d(TAG, "onUserUpdated meta=" + oldUser.getState() + " user=" + newUserProfile.getState());
        // either the uuid didn't exist before, which means we never had a meta user, or
        // we were using a volatile uuid which the server has now claimed
        boolean firstUuid = oldUser.getRaveId() == null && newUserProfile.getUuid() != null;
        boolean firstRealUuid = oldUser.getState() == RaveUser.RaveUserState.ANONYMOUS && (newUserProfile.getState() != null && newUserProfile.getState().equals("authenticated"));
        return firstUuid || firstRealUuid;
    }

    public void onSIDDeleted(RaveCompletionListener listener) {
        RaveMetaUser oldUser = getMetaUser();
        oldUser.setSid(null);
        saveMetaUser(oldUser);
    }

    public void logOutAndClearCache(RaveCompletionListener listener) {
        RaveMetaUser user = getMetaUser();
        // The flag must be saved before clearCache, which rebuilds the stored meta user keeping
        // only the logged-out flag it reads back from preferences.
        user.setDidLogOut(true);
        saveMetaUser(user);
        clearCache(false);
        haveCurrentUserData = false;
        ((RaveCoreAuthentication) MidaLor.authenticationManager).fireLoginStatusUpdated(
                RaveLoginStatusListener.RaveLoginStatus.LOGGED_OUT);
        didLogOut(listener);
    }

    /*
        Clears the cache which stores information about the currently logged in user.
        Plugin data is cleared as well unless keepPluginData is true.
     */
    public void clearCache(boolean keepPluginData) {
        RaveMetaUser metaUser = getMetaUser();
        //Since we need to clear most of the metaUser but want to still keep
        //isLoggedOut data, this is the quickest way to accomplish this
        saveMetaUser(new RaveMetaUser(metaUser.didLogOut()));
        if (!keepPluginData) {
            authMgr.getPluginPersistenceManager().clear();
        }
    }

    private void handleUserChanged(String savedToken, boolean keepExistingSharedPreferences) {
        RaveLog.d(TAG, "User changed");
        if (!keepExistingSharedPreferences) {
            authMgr.getPluginPersistenceManager().clearExcept(savedToken);
        }
        MidaLor.getManager().getCachePolicy().resetForNewUser();
    }

    private boolean running;
    private boolean logOutWhileRunning;
    private ArrayList<ActionQueueItem> actionQueue;

    /**
     * Queues unless ignoreQueue is set or nothing is running; a queued item keeps its own listener
     * for its own chain.
     */
    public void runRaveLoginAction(RaveLoginAction action, RaveCompletionListener listener, boolean ignoreQueue) {
        if (running && !ignoreQueue) {
            // queue it up
            synchronized (actionQueue) {
                ActionQueueItem item = new ActionQueueItem();
                item.action = action;
                item.listener = listener;
                actionQueue.add(item);
            }
        } else {
            runNextRaveLoginAction(action, listener);
        }
    }

    /**
     * Drives the login state graph: each action must call actionComplete exactly once, and the
     * reported state picks the next action from stateMap. The same listener travels with the whole
     * chain and is told only when DoneActionResultState.Done is reached, after which at most one
     * queued item is started; that chain starts the next one when it reaches Done, so queued
     * requests run in FIFO order.
     */
    private void runNextRaveLoginAction(RaveLoginAction action, RaveCompletionListener listener) {
        running = true;
        action.run(new RaveLoginAction.ActionComplete() {

            private boolean completeCalled;

            @Override
            public void actionComplete(ResultState resultState) {
                if (completeCalled) {
                    RaveLog.e(TAG, "Invalid state action - actionComplete already called!", new Exception());
                }
                completeCalled = true;

                // step across state graph
                RaveLoginAction next;
                if (resultState == DoneActionResultState.Done) {
                    if (listener != null) {
                        listener.onComplete(null);
                    }

                    ActionQueueItem queuedAction = null;
                    synchronized (actionQueue) {
                        if (actionQueue.size() > 0) {
                            queuedAction = actionQueue.remove(0);
                        }
                    }

                    if (queuedAction != null) {
                        runNextRaveLoginAction(queuedAction.action, queuedAction.listener);
                    }
                    return;
                } else {
                    RaveLog.d(TAG, action.getClass().getSimpleName() + " returned result " + resultState);
                    next = stateMap.get(resultState);
                }

                if (next != null) {
                    runNextRaveLoginAction(next, listener);
                } else {
                    System.out.println("Next RaveLoginAction is null - wtf!");
                }
            }
        });

    }

    private static class ActionQueueItem {
        RaveLoginAction action;
        RaveCompletionListener listener;
    }

    public RaveMetaUser getMetaUser() {
        SharedPreferences sharedPrefs = getSharedPrefs();
        if (sharedPrefs == null) {
            return new RaveMetaUser();
        } else {
            RaveMetaUser metaUser = new RaveMetaUser();
            metaUser.setDidLogOut(sharedPrefs.getBoolean(SHARED_PREF_KEY_IS_LOGGED_OUT, false));
            metaUser.setUsername(sharedPrefs.getString(SHARED_PREF_KEY_USERNAME, null));
            metaUser.setRaveId(sharedPrefs.getString(SHARED_PREF_KEY_RAVEID, null));
            metaUser.setDisplayName(sharedPrefs.getString(SHARED_PREF_KEY_DISPLAYNAME, null));
            metaUser.setSid(sharedPrefs.getString(SHARED_PREF_KEY_SID, null));
            metaUser.setTwoFactorEnabled(sharedPrefs.getBoolean(SHARED_PREF_KEY_TWO_FACTOR, false));
            // Same key as SHARED_PREF_KEY_USERSTATE.
            String userState = sharedPrefs.getString("co.midalor.sdk.userstate", null);
            //If the new key is null, use the old keys to determine
            //if the user was anonymous/personalized or authenticated
            if (userState == null) {
                boolean isAnon = sharedPrefs.getBoolean(SHARED_PREF_KEY_IS_ANON, true);
                boolean isPersonalized = sharedPrefs.getBoolean(SHARED_PREF_KEY_IS_PERSONALIZED, false);
                if (isPersonalized) {
                    metaUser.setState(RaveUser.RaveUserState.PERSONALIZED);
                } else {
                    metaUser.setState(isAnon ? RaveUser.RaveUserState.ANONYMOUS : RaveUser.RaveUserState.AUTHENTICATED);
                }
            } else if (userState.equalsIgnoreCase("anonymous")) {
                metaUser.setState(RaveUser.RaveUserState.ANONYMOUS);
            } else if (userState.equalsIgnoreCase("personalized")) {
                metaUser.setState(RaveUser.RaveUserState.PERSONALIZED);
            } else {
                metaUser.setState(RaveUser.RaveUserState.AUTHENTICATED);
            }
            return metaUser;
        }
    }

    /**
     * Needs a context: unlike getMetaUser, there is no fallback when getSharedPrefs returns null.
     * The state must be non-null, since its string is saved.
     */
    private void saveMetaUser(RaveMetaUser metaUser) {
        RaveLog.d(TAG, "Saving " + metaUser);

        getSharedPrefs().edit()
                .putBoolean(SHARED_PREF_KEY_IS_LOGGED_OUT, metaUser.didLogOut())
                .putString(SHARED_PREF_KEY_DISPLAYNAME, metaUser.getDisplayName())
                .putString(SHARED_PREF_KEY_SID, metaUser.getSid())
                .putString(SHARED_PREF_KEY_RAVEID, metaUser.getRaveId())
                .putString(SHARED_PREF_KEY_USERNAME, metaUser.getUsername())
                .putString(SHARED_PREF_KEY_USERSTATE, metaUser.getState().toString())
                .apply();
    }

    private RaveMetaUser createMetaUser(RaveCrossAppLoginManager.CALData calData) {
        RaveMetaUser metaUser = new RaveMetaUser();
        metaUser.setRaveId(calData.uuid);
        metaUser.setUsername(calData.username);
        metaUser.setDisplayName(calData.displayName);
        metaUser.setState(calData.isAnonymous ? RaveUser.RaveUserState.ANONYMOUS : RaveUser.RaveUserState.AUTHENTICATED);
        metaUser.setDidLogOut(false);
        return metaUser;
    }

    /**
     * The logged-out flag is cleared only when the account is AUTHENTICATED; other states keep it.
     */
    private void updateMetaUser(RaveMetaUser metaUser, RaveUser newUser){
        metaUser.setRaveId(newUser.getRaveId());
        metaUser.setUsername(newUser.getUsername());
        metaUser.setDisplayName(newUser.getDisplayName());
        metaUser.setState(newUser.getAccountState());
        if(newUser.getAccountState() == RaveUser.RaveUserState.AUTHENTICATED){
            metaUser.setDidLogOut(false);
        }
    }

    private void clearMetaUser(){
        getSharedPrefs().edit()
                .putBoolean(SHARED_PREF_KEY_IS_LOGGED_OUT, false)
                .putString(SHARED_PREF_KEY_DISPLAYNAME, null)
                .putString(SHARED_PREF_KEY_SID, null)
                .putString(SHARED_PREF_KEY_RAVEID, null)
                .putString(SHARED_PREF_KEY_USERNAME, null)
                .putString(SHARED_PREF_KEY_USERSTATE, null)
                .apply();
        Log.i("Tag","Did a thing");
    }

    /**
     * A null or unknown state string gives NONE, which keeps the stored state instead of
     * overwriting it. The logged-out flag is cleared only for AUTHENTICATED.
     */
    private void updateMetaUser(RaveMetaUser metaUser, User user) {
        metaUser.setRaveId(user.getUuid());
        metaUser.setUsername(user.getUsername());
        metaUser.setDisplayName(user.getDisplayName());
        RaveUser.RaveUserState state = getAccountState(user.getState());
        if (state != RaveUser.RaveUserState.NONE) {
            metaUser.setState(state);
        }
        if(state == RaveUser.RaveUserState.AUTHENTICATED) {
            metaUser.setDidLogOut(false);
        }
    }

    /**
     * Exact, case-sensitive match on the server strings; null or anything else gives NONE.
     */
    public RaveUser.RaveUserState getAccountState(String newState) {
        if (newState == null) {
            return RaveUser.RaveUserState.NONE;
        }
        else if (newState.equals("anonymous")) {
            return RaveUser.RaveUserState.ANONYMOUS;
        }
        else if (newState.equals("authenticated")) {
            return RaveUser.RaveUserState.AUTHENTICATED;
        }
        else if (newState.equals("personalized")) {
            return RaveUser.RaveUserState.PERSONALIZED;
        }
        else {
            return RaveUser.RaveUserState.NONE;
        }
    }

    /**
     * A missing value counts as disabled.
     */
    private boolean getTwoFactorEnabled(Boolean isEnabled) {
        if (isEnabled == null) {
            return false;
        } else {
            return isEnabled.booleanValue();
        }
    }

    /* package */ interface ResultState {
    }

    /* package */ interface RaveLoginAction {

        interface ActionComplete {
            void actionComplete(ResultState resultState);
        }

        void run(ActionComplete complete);

    }

    private SharedPreferences getSharedPrefs() {
        if (getContext() != null) {
            SharedPreferences prefs = getContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            return prefs;
        } else {
            return null;
        }
    }

    private SharedPreferences getStaticSharedPrefs() {
        if (getContext() != null) {
            return getContext().getSharedPreferences(STATIC_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        } else {
            return null;
        }
    }

    //used when a merge task is put into a queue, this is the object used to store the task
    private static class MergeItem {
        private String sid;
        private String uuid;
    }

    //persist a merge item so it can be processed later; null values clear the queue
    private void queueMergeItem(String sid, String uuid) {
        getSharedPrefs().edit()
                .putString(SHARED_PREF_KEY_QUEUED_MERGE_SID, sid)
                .putString(SHARED_PREF_KEY_QUEUED_MERGE_UUID, uuid)
                .apply();
    }

    //obtain details about a queued merged item
    private MergeItem getQueuedMergeItem() {
        String sid =  getSharedPrefs().getString(SHARED_PREF_KEY_QUEUED_MERGE_SID, null);
        String uuid = getSharedPrefs().getString(SHARED_PREF_KEY_QUEUED_MERGE_UUID, null);

        if (sid != null && uuid != null) {
            MergeItem item = new MergeItem();
            item.sid = sid;
            item.uuid = uuid;
            return item;
        } else {
            return null;
        }
    }

    // if we have a previously stored UUID, keep it, otherwise use the CAL uuid if one needs a new sid.
    // If there is still none and automatic guest login is enabled, generate a local UUID
    // that will be registered later.
    public void initVolatileRaveId() {
        RaveMetaUser metaUser = getMetaUser();
        if (metaUser.getRaveId() != null) {
            temporaryVolatileRaveId = metaUser.getRaveId();
        }
        //Check if there is CAL data present to make a guest from
        RaveCrossAppLoginManager.CALResult result = calManager.update(temporaryVolatileRaveId, metaUser.getState(), false);
        if (!result.noPermission && result.needsNewSID) {
            temporaryVolatileRaveId = result.uuid;
        }
        if (temporaryVolatileRaveId == null) {
            if (RaveSettings.getAsBoolean(RaveSettings.General.AutoGuestLogin)) {
                temporaryVolatileRaveId = RaveAuthenticationManagerImpl.createUUID();
                isVolatileRaveIdPendingRegistration = true;
            }
        }
    }

    /**
     * An id from initVolatileRaveId wins until a chain reaches Done; otherwise the stored id is
     * returned, which may be null.
     */
    public String getVolatileRaveId() {
        // We have a temporaryVolatileRaveId generated offline.
        if (temporaryVolatileRaveId != null) {
            return temporaryVolatileRaveId;
        }

        // We have CAL data, or we have a previous guest uuid stored locally.
        RaveMetaUser existingUserData = getMetaUser();
        if (existingUserData != null) {
            return existingUserData.getRaveId();
        }

        return null;

    }

    /**
     * Leaderboards without a high score are skipped. Each score is submitted on its own, and
     * failures are only logged.
     */
    private void transferAnonScoresToLoggedInUser() {
        for (Leaderboard leaderboard : MidaLor.getManager().getMeManager().getCache().loadLeaderboards()) {
            if (leaderboard.getHighScore() == null) continue;
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");
            //Transferring score
            Toast.makeText(getContext(), "Transferring score to logged in user\nScore " + leaderboard.getHighScore() + "\nSaved at " + sdf.format(leaderboard.getHighScoreTimestamp()) + "\nCurrent time: " + sdf.format(new Date()), Toast.LENGTH_SHORT).show();
            ((RaveCoreLeaderboards) MidaLor.leaderboardsManager).submitScoreDirect(leaderboard.getKey(), leaderboard.getHighScore(), leaderboard.getHighScoreTimestamp(), (error) -> {
                if (error != null) {
                    RaveLog.w(TAG, "Error transferring anonymous score ", error);
                } else {
                    RaveLog.d(TAG, "Successfully transferred anonymous score for Leaderboard " + leaderboard.getKey());
                }
            });
        }
    }

    private User buildUserFromMetaUser(RaveMetaUser metaUser) {
        User user = new User();
        user.setDisplayName(metaUser.getDisplayName());
        user.setUsername(metaUser.getUsername());
        user.setUuid(metaUser.getRaveId());
        // The enum name lower-cased, for example ANONYMOUS becomes "anonymous", matching the
        // strings getAccountState expects. The stored state must be non-null.
        user.setState(metaUser.getState().toString().toLowerCase(Locale.ROOT));
        user.setDisplayName(metaUser.getDisplayName());
        return user;
    }

    //region Actions

    enum DoneActionResultState implements ResultState {
        Done
    }

    private class DoneRaveLoginAction implements RaveLoginAction {
        @Override
        public void run(ActionComplete complete) {
            // The volatile id lives only until the end of the current chain.
            temporaryVolatileRaveId = null;
            RaveLog.d(TAG, "Done");
            boolean didLogOut = logOutWhileRunning;
            // Cleared before reporting Done, so a runRaveLoginAction call made from the chain's
            // listener starts at once instead of being queued.
            running = false;

            complete.actionComplete(DoneActionResultState.Done);
        }
    }

    enum CheckSessionActionResultState implements ResultState {
        HaveSession, // -> AppDataKeysUpdateAction
        Sessionless, // -> Done
        FatalError // -> AutoGuestLoginAction
    }

    /**
     * A queued merge is attempted first; its result is ignored, and the main logic always runs
     * afterwards.
     */
    private class CheckSessionAction implements RaveLoginAction {
        @Override
        public void run(ActionComplete complete) {
            // if queued merge id, complete that before continuing
            if (getQueuedMergeItem() != null) {
                processQueuedMergeRequest((error) -> runMainLogic( complete));
            } else {
                runMainLogic(complete);
            }
        }


        /**
         * Order matters: no uuid is Sessionless; a stored sid counts as HaveSession without asking
         * the server; offline with a uuid but no sid is Sessionless.
         */
        private void runMainLogic(ActionComplete complete) {

            RaveMetaUser metaUser = getMetaUser();

            if (metaUser.getRaveId() == null) {
                complete.actionComplete(CheckSessionActionResultState.Sessionless);
                return;
            }
            if (metaUser.getSid() != null) {
                complete.actionComplete(CheckSessionActionResultState.HaveSession);
                return;
            }
            if (MidaLor.isOfflineMode()) {
                complete.actionComplete(CheckSessionActionResultState.Sessionless);
                return;
            }

            // we don't have a sid, but we have a uuid
            restAPI.createSession(null, metaUser.getRaveId(), (sid, error) -> {
                if (error == null) {
                    // success
                    // onNewSID will handle callbacks for updating the user

                    onNewSID(sid, null, false, (sidError) -> complete.actionComplete(CheckSessionActionResultState.HaveSession));
                } else {
                    // With these two codes the stored uuid is abandoned: the cache and CAL data
                    // are wiped and FatalError sends the graph to AutoGuestLogin for a new guest.
                    // Any other error keeps the uuid and tries to rebuild the session for it.
                    if (error.getErrorCode() != 700 && error.getErrorCode() != 403) {
                        // If the uuid is bad, re-login using either guest or plugins
                        if (metaUser.getState() == RaveUser.RaveUserState.ANONYMOUS) {
                            // user is guest, log in as guest again
                            authMgr.loginAsGuest(metaUser.getRaveId(), (guestError) -> {
                                if (guestError == null) {
                                    complete.actionComplete(CheckSessionActionResultState.HaveSession);
                                } else {
                                    complete.actionComplete(CheckSessionActionResultState.Sessionless);
                                }
                            });
                        } else {
                            //user is logged in but session is invalid (revoked) so log in with plugins
                            Iterator<?> pluginIterator = authMgr.getConnectPlugins().iterator();
                            if (pluginIterator.hasNext()) {
                                recoverSessionUsingPlugin(pluginIterator, (recoveryError) -> {
                                    if (recoveryError == null) {
                                        complete.actionComplete(CheckSessionActionResultState.HaveSession);
                                    } else {
                                        complete.actionComplete(CheckSessionActionResultState.Sessionless);
                                    }
                                });
                            } else {
                                // we have no permission to make a session, it's sessionless!
                                complete.actionComplete(CheckSessionActionResultState.Sessionless);
                            }
                        }
                    } else {
                        // wipe everything: clear uuid and CAL data
                        clearCache(false);
                        calManager.clearCALData();
                        complete.actionComplete(CheckSessionActionResultState.FatalError);
                    }
                }
            });
        }


        /**
         * Needs a remaining element. The first plugin with a current token and either an auth key
         * or a third-party source decides the outcome; on error the later plugins are not tried.
         */
        private void recoverSessionUsingPlugin(Iterator<?> iterator, RaveCompletionListener en) {
            RaveConnectPlugin plugin = (RaveConnectPlugin) iterator.next();
            if (plugin.getCurrentToken() != null && (plugin.getRaveAuthKey() != null || plugin.getThirdPartySource() != null)) {
                authMgr.attemptCreateSessionWithRegisterFallback(plugin, true, null, en);
            } else {
                recoverSessionsDoNextOrDone(iterator, en);
            }
        }

        private void recoverSessionsDoNextOrDone(Iterator<?> iterator, RaveCompletionListener listener) {
            if (iterator.hasNext()) {
                recoverSessionUsingPlugin(iterator, listener);
            } else {
                /*
                    If no plugins could log the user into the sdk without receiving an error,
                    move on without a session.
                 */
                if(listener != null) {
                    listener.onComplete(new RaveException("No plugins could create a session"));
                }
            }
        }


        /**
         * A network failure leaves the merge queued for the next pass; any other result, error or
         * not, clears it. Offline it stays queued and completes with no error.
         */
        private void processQueuedMergeRequest(RaveCompletionListener listener) {
            MergeItem item = getQueuedMergeItem();
            if (item != null) {

                if (!MidaLor.isOfflineMode()) {
                    String deviceId = MidaLor.getDeviceId();
                    restAPI.mergeAccountWith(item.uuid, deviceId, item.sid, (uuid, error) -> {
                        if (error instanceof RaveNoNetworkException) {
                            if (listener != null) {
                                listener.onComplete(error);
                            }
                        } else {
                            // no longer queued
                            queueMergeItem(null, null);
                            if (listener != null) {
                                listener.onComplete(error);
                            }
                        }
                    });
                } else {
                    if (listener != null) {
                        listener.onComplete(null);
                    }
                }
            }
        }

    }

    enum AppDataKeysState implements ResultState {
        Done
    }

    public class AppDataKeysUpdateAction implements RaveLoginAction {
        @Override
        public void run(ActionComplete complete) {
            ((RaveCoreAppDataKeys) MidaLor.appDataKeysManager).updateStatus((error) ->
            {
                complete.actionComplete(AppDataKeysState.Done);
            });
        }
    }

    enum AutoGuestLoginActionResultState implements ResultState {
        MadeGuest,
        Complete
    }

    /**
     * Without AutoGuestLogin, or when a uuid is already stored, this only reports Complete and
     * leaves the stored user alone.
     */
    private class AutoGuestLoginAction implements RaveLoginAction {
        @Override
        public void run(ActionComplete complete) {
            // consider auto-guest-Login

            if (!RaveSettings.getAsBoolean(RaveSettings.General.AutoGuestLogin)) {
                // in this case we didn't make a guest
                complete.actionComplete(AutoGuestLoginActionResultState.Complete);
                return;
            }


            // to make a guest, we first check if we've previously made one. If not, we create a local
            // uuid and overwrite anything that needs refreshing later (sid/me).

            //If restoreUser found no uuid, then a new volatile uuid should be used
            if (getMetaUser().getRaveId() != null) {
                // we have a uuid, we already handled making a guest
                complete.actionComplete(AutoGuestLoginActionResultState.Complete);
                return;
            }
            RaveMetaUser newUser = new RaveMetaUser(getMetaUser().didLogOut());
            // A pending id from initVolatileRaveId is used once, then a fresh UUID is made on
            // later passes.
            if (temporaryVolatileRaveId != null && isVolatileRaveIdPendingRegistration) {
                newUser.setRaveId(temporaryVolatileRaveId);
                isVolatileRaveIdPendingRegistration = false;
            } else {
                newUser.setRaveId(RaveAuthenticationManagerImpl.createUUID());
            }
            // save the local volatile uuid, then log in as guest
            newUser.setState(RaveUser.RaveUserState.ANONYMOUS);
            saveMetaUser(newUser);

            User user = new User();
            user.setUuid(newUser.getRaveId());
            user.setUsernameState("anonymous");
            user.setState("anonymous");
            user.setTwoFactorEnabled(false);
            saveToCurrentUser(user, null, true);

            //Create new guest user and create the object on the backend
            if (MidaLor.isOfflineMode()) {
                ((RaveCoreAuthentication) MidaLor.authenticationManager).fireLoginStatusUpdated(
                        RaveLoginStatusListener.RaveLoginStatus.LOGGED_IN);
                complete.actionComplete(AutoGuestLoginActionResultState.MadeGuest);
                return;
            }

            // LOGGED_IN and MadeGuest are reported whether the guest login succeeded or not;
            // CheckSession then deals with a missing sid.
            authMgr.loginAsGuest(newUser.getRaveId(), (error -> {
                ((RaveCoreAuthentication) MidaLor.authenticationManager).fireLoginStatusUpdated(
                        RaveLoginStatusListener.RaveLoginStatus.LOGGED_IN);
                complete.actionComplete(AutoGuestLoginActionResultState.MadeGuest);
            }));
        }
    }

    enum InferLoginActionResultState implements ResultState {
        DidInfer,
        NoInferData,
        RecoverableError,
        Offline,
        DidLogout
    }

    /**
     * Checks run in this order: no plugin with migratable token data, offline, then logged out.
     * Success is judged by MidaLor.isAuthenticated(), not by the error passed back.
     */
    private class InferLoginAction implements RaveLoginAction {
        @Override
        public void run(ActionComplete complete) {

            // call attemptTokenMigrations/attemptTokenImports/whatever on each plugin

            // check if we have anything to do...
            if (!areRaveConnectPluginAttemptsAvailable()) {
                complete.actionComplete(InferLoginActionResultState.NoInferData);
                return;
            }

            if (MidaLor.isOfflineMode()) {
                complete.actionComplete(InferLoginActionResultState.Offline);
                return;
            }

            if (getMetaUser().didLogOut()) {
                complete.actionComplete(InferLoginActionResultState.DidLogout);
                return;
            }

            attemptInferredLogin(authMgr.getConnectPlugins().iterator(), (error) -> {
                MidaLor.getProgress().dismiss();
                if (MidaLor.isAuthenticated()) {
                    // we have a session!
                    complete.actionComplete(InferLoginActionResultState.DidInfer);
                } else {
                    // no plugin could make the session, so we continue!
                    complete.actionComplete(InferLoginActionResultState.RecoverableError);
                }
            });

        }

        private boolean areRaveConnectPluginAttemptsAvailable() {
            Collection<RaveConnectPlugin> plugins = (Collection<RaveConnectPlugin>) (Collection) MidaLor.authenticationManager.getConnectPlugins();
            for (RaveConnectPlugin plugin : plugins) {
                if (plugin.hasMigratableTokenData()) {
                    return true;
                }
            }
            return false;
        }

        // loop through each plugin and determine if attempts
        private void attemptInferredLogin(Iterator<?> iterator, RaveCompletionListener en) {
            RaveConnectPlugin plugin = (RaveConnectPlugin) iterator.next();
            //If the plugin has a current token, the listener will be fired immediately as there is no reason to
            //Migrate an old token
            if (plugin.hasMigratableTokenData() && plugin.getCurrentToken() == null) {
                if (!authMgr.getTokenImportPolicyFor(plugin.getKeyName()).shouldImportToken(plugin.getKeyName())) {
                    //We should not import the token for the SDK
                    if (en != null) en.onComplete(null);
                    return;
                }
                RaveLog.d(TAG, "Attempting token migration for " + plugin.getDisplayName());
                //If the plugin is in the token migration stage, attempt token migration even if not registered
                plugin.attemptTokenMigration((error) -> {
                    RaveLog.d(TAG, "Token migration complete for " + plugin.getDisplayName());
                    //If there was an error during this process, clear all of the plugin's data
                    if (error != null) {
                        authMgr.getPluginPersistenceManager().clearPluginData(plugin.getKeyName());
                        attemptInferredDoNextOrDone(iterator, en);
                    } else {
                        //Otherwise, check if a token was created and perform post-import actions
                        if (plugin.getCurrentToken() != null) {
                            authMgr.getTokenImportPolicyFor(plugin.getKeyName()).performPostImportAction(plugin.getKeyName(), (importError) -> {
                                if(importError == null) {
                                    RaveLog.d(TAG, "Successfully inferred login with " + plugin.getDisplayName());
                                }
                                if (en != null) en.onComplete(null);
                            });
                        } else {
                            attemptInferredDoNextOrDone(iterator, en);
                        }
                    }
                });
            } else {
                attemptInferredDoNextOrDone(iterator, en);
            }
        }

        private void attemptInferredDoNextOrDone(Iterator<?> iterator, RaveCompletionListener listener) {
            if (iterator.hasNext()) {
                attemptInferredLogin(iterator, listener);
            } else {
                /*
                    If no plugins could log the user into the sdk without receiving an error,
                    move on without a session.
                 */
                if(listener != null) {
                    listener.onComplete(new RaveException("No plugins could create a session"));
                }
            }
        }
    }

    enum CALActionResultState implements ResultState {
        CALFound,
        NoCAL,
        DidLogout,
        CALDisabled,
        TwoFactorEncountered
    }

    /**
     * In default CALMode a user who logged out is not logged back in through CAL; in subscription
     * mode CAL is still checked.
     */
    private class CALAction implements RaveLoginAction {
        @Override
        public void run(ActionComplete complete) {
            RaveMetaUser oldUser = getMetaUser();
            if (oldUser.didLogOut() && RaveSettings.get(RaveSettings.General.CALMode).equals("default")) {
                complete.actionComplete(CALActionResultState.DidLogout);
                return;
            } else {

                RaveMetaUser user = getMetaUser();
                //If they have already said "no" to CAL, do not ask for shared storage permission on every initialization of the SDK
                boolean disablePermission = false;
                // After a refusal, permission is not asked again on every start.
                if (getCALState() == RaveAuthenticationManager.RaveCALState.STATE_NO_PERMISSION) {
                    disablePermission = true;
                }
                RaveCrossAppLoginManager.CALResult result = calManager.update(user.getRaveId(), user.getState(), disablePermission);
                if (result.noPermission) {
                    //Add a check to ensure that the user opted out to CAL, don't want to overwrite this level since it's more permanent
                    if (getCALState() != RaveAuthenticationManager.RaveCALState.STATE_OPTED_OUT) {
                        saveCALState(RaveAuthenticationManager.RaveCALState.STATE_NO_PERMISSION);
                    }
                    // if calManager.update had no permission, there is no CAL data anywhere, so we can fall through and
                    // return nil immediately
                    complete.actionComplete(CALActionResultState.NoCAL);
                    return;
                } else {
                    if (RaveSettings.getAsBoolean(RaveSettings.General.AutoCrossAppLogin)) {
                        //If the user reset the app data or uninstalled and reinstalled the app, this will reset the CAL state.
                        //However, if the state is still CAL, this will not be called again.
                        if (getCALState() != RaveAuthenticationManager.RaveCALState.STATE_ENABLED) {
                            saveCALState(RaveAuthenticationManager.RaveCALState.STATE_ENABLED);
                        }
                    }
                }

                // After permission is settled, checks go: no CAL uuid, two-factor account, then
                // whether a new sid is needed.
                if (result.uuid == null) {
                    // we didn't find any CAL data, but we still have permission.
                    complete.actionComplete(CALActionResultState.NoCAL);
                    return;
                }

                if (result.twoFactorEnabled) {
                    RaveLog.w("Cross App Login", "A cross app login use was found, however two-factor authentication is present for the account.");
                    complete.actionComplete(CALActionResultState.TwoFactorEncountered);
                    return;
                }

                // if we had CAL data, no need to create the session
                if (!result.needsNewSID) {
                    complete.actionComplete(CALActionResultState.CALFound);
                    return;
                }

                // Shared by the direct, merged and offline paths. Only 401, 215 and 207 stop here;
                // any other error, including the RaveNoNetworkException passed after queueing a
                // merge, falls through and stores the CAL user with the sid given, null in that
                // case, so the app continues as the CAL user without a session.
                RaveAuthRESTAPI.AuthSidListener en = (sid, error) ->
                {
                    if (error != null) {
                        if (error.getErrorCode() == 401) {
                            // bad password, we didn't find any CAL data
                            complete.actionComplete(CALActionResultState.NoCAL);
                            return;
                        }

                        if (error.getErrorCode() == 215) {
                            // CAL feature is disabled, clear any persisted CAL data
                            calManager.clearCALData();

                            // process the same as no CAL data
                            RaveLog.w("Cross App Login", "A cross app login use was found, however it is not available on the Rave Server.");
                            complete.actionComplete(CALActionResultState.CALDisabled);
                            return;
                        }

                        if (error.getErrorCode() == 207) {
                            //TWO FACTOR AUTHENTICATION EXISTS, DON'T LOG IN THE USER
                            //This means that two factor authentication still overrides CAL which is what we want.
                            RaveLog.w("Cross App Login", "A cross app login use was found, however two-factor authentication is present for the account.");
                            complete.actionComplete(CALActionResultState.TwoFactorEncountered);
                            return;
                        }
                    }

                    // if we could get a sid from CAL, we have successfully logged in.
                    RaveMetaUser newUser = createMetaUser(result);
                    newUser.setSid(sid);
                    saveMetaUser(newUser);
                    saveToCurrentUser(buildUserFromMetaUser(newUser), null, true);
                    if (!MidaLor.isOfflineMode()) {
                        MidaLor.usersManager.updateCurrent((updateError) ->
                        {
                            // On a refresh error, the CAL user saved above stays in place and the
                            // chain still reports CALFound.
                            if (updateError == null) {
                                haveCurrentUserData = true;
                                RaveUserImpl currentUser = MidaLor.getCurrentUser();
                                if (currentUser != null) {
                                    updateMetaUser(newUser, currentUser);
                                    saveMetaUser(newUser);
                                    ((RaveCoreAuthentication) MidaLor.authenticationManager).fireLoginStatusUpdated(
                                            RaveLoginStatusListener.RaveLoginStatus.LOGGED_IN);
                                    if (newUser.getState() != RaveUser.RaveUserState.ANONYMOUS) {
                                        RaveToast.showWelcomeToast(getContext(), true);
                                    }
                                }
                            }
                            complete.actionComplete(CALActionResultState.CALFound);
                        });
                    } else {
                        ((RaveCoreAuthentication) MidaLor.authenticationManager).fireLoginStatusUpdated(
                                RaveLoginStatusListener.RaveLoginStatus.LOGGED_IN);
                        complete.actionComplete(CALActionResultState.CALFound);
                    }

                };

                String deviceId = MidaLor.getDeviceId();
                if (shouldMergeBeforeCreatingSession(result, disablePermission)) {
                    if (MidaLor.isOfflineMode()) {
                        //We cannot merge the accounts, queue the merge request and work without it
                        queueMergeItem(getMetaUser().getSid(), result.uuid);
                        en.onComplete(null, new RaveNoNetworkException("No network"));
                    } else {
                        // merge local uuid into CAL uuid
                        restAPI.mergeAccountWith(result.uuid, deviceId, null, (uuid, error) ->
                        {
                            if (error != null) {
                                // if there's an error on the server, log it and continue with the session
                                RaveLog.d(TAG, "Got an exception while trying to merge " + error.getMessage(), error);

                                // Offline merges are queued and retried by CheckSession; any other
                                // merge error is only logged and the session is still created.
                                if (error instanceof RaveNoNetworkException) {
                                    //if you are offline add an account only merge request to queue that will be executed soon.
                                    queueMergeItem(getMetaUser().getSid(), result.uuid);
                                    en.onComplete(null, new RaveNoNetworkException("No network"));
                                    return;
                                }
                            } else {
                                RaveLog.d(TAG, "Merged into uuid " + uuid);
                            }

                            // create the session for the CAL uuid
                            restAPI.createSession(result.username, result.uuid, deviceId, en);

                        });
                    }
                } else {
                    restAPI.createSession(result.username, result.uuid, deviceId, en);
                }

            }

        }

        /**
         * Returns true when the stored user has both a sid and a uuid and is not AUTHENTICATED.
         * Example: a local guest with a session and an authenticated CAL account gives true, so
         * the guest is merged into the CAL uuid. With permission asked this time and an anonymous
         * CAL account, it always gives false.
         */
        private boolean shouldMergeBeforeCreatingSession(RaveCrossAppLoginManager.CALResult cal, boolean disablePermission) {
            // if we disabled permission this time, but we have any CAL data from an earlier time, we should do a merge operation.
            if (!disablePermission && cal.isAnonymous) {
                return false;
            } else {
                RaveMetaUser metaUser = getMetaUser();
                String oldUuid = metaUser.getRaveId();
                boolean isNotAuthenticated = metaUser.getState() != RaveUser.RaveUserState.AUTHENTICATED;
                return metaUser.getSid() != null && oldUuid != null && isNotAuthenticated;
            }
        }
    }
    //endregion

    //region State Graph

    enum RestoreUserActionResultState implements ResultState {
        DidRestoreAuthenticatedUser,   // -> InferLoginAction
        DidRestoreAnonymousUser,       // -> CALAction
        NothingToRestore,              // -> CALAction
        SessionMissing,                 // -> CheckSessionAction
        DidRestoreWrongUserOnSubscription,         // when using CALMode subscription (-> CALAction)
        DidLogout
    }

    /**
     * Checks go in order: no uuid, subscription mode, not yet initialized, then whether fresh
     * profile data is needed.
     */
    private class RestoreUserAction implements RaveLoginAction {
        @Override
        public void run(ActionComplete complete) {
            RaveMetaUser user = getMetaUser();

            if (user.getRaveId() == null) {
                //If the user has never logged in before and has no uuid, there is nothing to restore
                complete.actionComplete(RestoreUserActionResultState.NothingToRestore);
                return;
            }

            // In subscription mode the stored user is always dropped before anything else, so CAL
            // alone decides the user.
            if (RaveSettings.get(RaveSettings.General.CALMode).equals("subscription")) {
                //In subscription mode the stored user is cleared and CAL is used to find the correct user
                clearMetaUser();
                complete.actionComplete(RestoreUserActionResultState.DidRestoreWrongUserOnSubscription);
                return;
            }

            // Before initialize, an offline user is built from stored data and LOGGED_IN is fired;
            // the checks below still run.
            if (!MidaLor.isInitialized()) {
                // this is a special case if we're prior to a call to MidaLor.initialize. We can make an offline RaveUser.
                User offlineUser = buildUserFromMetaUser(user);
                saveToCurrentUser(offlineUser, null, true);
                ((RaveCoreAuthentication) MidaLor.authenticationManager).fireLoginStatusUpdated(
                        RaveLoginStatusListener.RaveLoginStatus.LOGGED_IN);
                if (user.getState() != RaveUser.RaveUserState.ANONYMOUS) {
                    RaveToast.showWelcomeToast(getContext(), false);
                }
            }

            if (!haveCurrentUserData) {
                RaveLog.d(TAG, "Do not have current user data");

                //We do not have a current user as we are either offline
                //or we do not have a session to obtain the current user with.
                if (!MidaLor.isOfflineMode()) {
                    if (user.getSid() == null) {
                        complete.actionComplete(RestoreUserActionResultState.SessionMissing);
                        return;
                    }
                    //Get the user object as we are online with a sesion
                    MidaLor.usersManager.updateCurrent((error) -> {
                        haveCurrentUserData = error == null;
                        handleMetaUserCompletion(getMetaUser(), complete);
                    });
                    return;
                }
            } else {
                RaveLog.d(TAG, "Have current user data");
            }

            handleMetaUserCompletion(user, complete);
        }

        /**
         * A logout wins over any state. PERSONALIZED goes the anonymous way, to CALAction, not
         * plugin login.
         */
        private void handleMetaUserCompletion(RaveMetaUser metaUser, ActionComplete complete) {
            if (metaUser.didLogOut()) {
                complete.actionComplete(RestoreUserActionResultState.DidLogout);
                return;
            }

            if (metaUser.getState() == RaveUser.RaveUserState.AUTHENTICATED) {
                //User is authenticated, need to log in with plugins now
                complete.actionComplete(RestoreUserActionResultState.DidRestoreAuthenticatedUser);
                return;
            } else {
                //User has a guest uuid, no need to log in with plugins, their session will be guest
                complete.actionComplete(RestoreUserActionResultState.DidRestoreAnonymousUser);
            }
        }
    }
    //endregion
}
