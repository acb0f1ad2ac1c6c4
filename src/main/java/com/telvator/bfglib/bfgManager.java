package com.telvator.bfglib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.telvator.bfglib.bfgGdpr.bfgGdprManager;
import com.telvator.bfglib.bfgGdpr.bfgGdprPolicyHelper;
import com.telvator.bfglib.bfgGdpr.bfgPolicyListener;
import com.telvator.bfglib.bfgutils.PerfMon;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgKeyboardUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Abstract base that also serves as a static facade. Static methods forward to the single shared
 * instance and cast it to bfgManagerInternal, so any instance installed through setInstance must
 * be of that type or the forwarders throw ClassCastException.
 */
public abstract class bfgManager
{
    private static final String TAG = bfgManager.class.getSimpleName();

    public static final String BFG_NOTIFICATION_WARM_START = "BFG_NOTIFICATION_WARM_START";
    public static final String BFG_NOTIFICATION_COLD_START = "BFG_NOTIFICATION_COLD_START";
    public static final String BFG_NOTIFICATION_WEBBROWSER_CLOSED = "BFG_NOTIFICATION_WEBBROWSER_CLOSED";

    @Deprecated
    public static final String BFGPROMODASHBOARD_NOTIFICATION_WARMSTART = "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED";
    @Deprecated
    public static final String BFGPROMODASHBOARD_NOTIFICATION_COLDSTART = "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE";

    private static final String INSTANCE_NOT_INITIALIZED = "bfgManager was not initialized when it was expected to be";

    /**
     * Activity lifecycle states, numbered in the order they normally occur, with 0 meaning not yet
     * known.
     */
    public static final int BFG_ACTIVITY_STATE_UNKNOWN = 0;
    public static final int BFG_ACTIVITY_STATE_CREATE = 1;
    public static final int BFG_ACTIVITY_STATE_START = 2;
    public static final int BFG_ACTIVITY_STATE_RESUME = 3;
    public static final int BFG_ACTIVITY_STATE_PAUSE = 4;
    public static final int BFG_ACTIVITY_STATE_STOP = 5;
    public static final int BFG_ACTIVITY_STATE_FINISHED = 6;

    public static class PolicyControlConstants{
        public static final String THIRD_PARTY_TARGETED_ADVERTISING = "THIRDPARTYTARGETEDADVERTISING";
    }

    private static final String PERFMON_INIT = "initWithActivity";
    protected static final String PERMON_SETUP = "Setup";
    protected static final String PERMON_LAUNCH = "InitialLaunch";
    /**
     * Static, so the launch timer state survives a new shared instance being installed.
     */
    protected static boolean mPerfMonForInitialLaunchFinished = false;;

    // Keep a handle on the context being used by the manager until being set, so it can be safely be
    // accessed
    protected static Context sWorkingContext;

    protected Activity mRootController;

    // this is the shared instance
    protected static bfgManager sSharedInstance = null;
    protected final ArrayList<Activity> mActivityStack = new ArrayList<Activity>();
    /**
     * Concurrent maps allow lookups from other threads, but mActivityStack is a plain ArrayList
     * and is not thread-safe.
     */
    protected ConcurrentHashMap<Activity, Integer> mActivityStates = new ConcurrentHashMap<Activity, Integer>();
    protected ConcurrentHashMap<Integer, Boolean> mNoKeyboardClosingActivityTable = new ConcurrentHashMap<Integer, Boolean>();

    // Pause and Resume Delegate handling
    private List<bfgManagerPauseResumeDelegate> mPauseResumeDelegates = new ArrayList<bfgManagerPauseResumeDelegate>();
    /**
     * Number of outstanding pauseApp calls not yet matched by resumeApp. resumeApp keeps it from
     * staying negative.
     */
    private int mPauseRequests = 0;

    /**
     * Gets the shared bfgManager instance. If you are running a unit test, and the bfgManager
     * has not been initialized, this will return null, giving you a chance to mock
     *
     * @return the instance of bfgManager
     */
    public static bfgManager sharedInstance() {
        // In unit tests this may return null, with no assertion, so a mock can be installed with
        // setInstance.
        if (bfgUtils.unitTesting()) {
            return sSharedInstance;
        }
        // Outside unit tests, a missing instance is both reported through bfgAssert and thrown as
        // IllegalStateException.
        if (!(bfgAssert.isNotNull(sSharedInstance, "IllegalStateException: initializeWithActivity must be called first"))) {
            throw new IllegalStateException("initializeWithActivity must be called first");
        }

        return sSharedInstance;
    }

    /**
     * Replace the shared instance with a mock version.
     * @param instance This should only be called on a mock instance.
     */
    public static void setInstance(bfgManager instance) {
        sSharedInstance = instance;
    }

    /**
     * Tells if the shared instance has been created.
     *
     * @return true if the shared instance exists
     */
    private static boolean instanceIsInstantiated() {
        return sSharedInstance != null;
    }

    /**
     * Tells if the shared instance exists and has finished initialization.
     *
     * @return mInitialized of the shared instance, false if there is none
     */
    private static boolean instanceIsInitialized() {
        // True only after setup completes. It is still false while setup is running, which
        // inInitialization reports separately.
        return instanceIsInstantiated() && ((bfgManagerInternal) sSharedInstance).mInitialized;
    }

    /**
     * Tells if bfgManager is currently somewhere in the middle of initialization.
     * This can be helpful for methods that are both part of initialization and available post-initialization.
     *
     * @return true if we are in the middle of an initialization. False if not, or an instance doesn't exist yet.
     */
    private static boolean inInitialization() {
        bfgManagerInternal instance = (bfgManagerInternal) sSharedInstance;
        if (instance==null) {
            return false;
        }
        return instance.initializing;
    }

    /**
     * Logic for determining if the instance has been instantiated for methods that need to display logs
     *
     * @param message The message to display if the instance has not been instantiated. NULL if no message
     * is required.
     * @return true if instantiated, false otherwise.
     */
    private static boolean instanceIsInstantiated(String message) {
        // test assert for NOT initialized (instance is null)
        if (instanceIsInstantiated()) {
            return true;
        }

        // handle the message
        if (!bfgTextUtils.isEmpty(message)) {
            bfgLog.w(TAG, message);
        } else {
            bfgLog.w(TAG, "Attempted to access bfgManager instance when not instantiated yet");
        }
        return false;
    }

    /**
     * Logic for determining if the instance has been initialized for methods that need to display logs
     *
     * @param message The message to display if the instance has not been instantiated. NULL if no message
     * is required.
     * @return true if initialized, false otherwise.
     */
    private static boolean instanceIsInitialized(String message) {
        // test 'NOT initialized' assert and just return here if test is not active
        if (instanceIsInitialized()) {
            return true;
        }
        // During setup the check fails silently, with no warning. Lifecycle events sent while
        // initializing are dropped without a log entry.
        if (inInitialization()) {
            return false;
        }


        // handle the message
        if (!bfgTextUtils.isEmpty(message)) {
            bfgLog.w(TAG, message);
        } else {
            bfgLog.w(TAG, "Attempted to access bfgManager instance when not initialized yet");
        }
        return false;
    }

    /**
     * Gets the running instance of bfgManger or throws an exception if one hasn't been instantiated yet
     *
     * @return the running instance of the bfgManger
     */
    private static bfgManager instance() {
        if (!instanceIsInstantiated()) {
            throw new NullPointerException("bfgManager is not instantiated yet");
        }

        return sSharedInstance;
    }

    /**
     * Gets the running internal instance of bfgManger or throws an exception if one hasn't been instantiated yet
     *
     * @return the running internal instance of the bfgManger
     */
    private static bfgManagerInternal internalInstance() {
        if (!instanceIsInstantiated()) {
            throw new NullPointerException("bfgManager is not instantiated yet");
        }
        return (bfgManagerInternal) sSharedInstance;
    }

    /**
     * Gets a base caller assigned context
     *
     * @return The context of a base caller assigned context
     */
    public static Context getBaseContext() {
        // Throws NullPointerException if no instance exists, or IllegalStateException if no root
        // activity is set.
        return internalInstance().getSafeParentViewController();
    }

    /**
     * Returns false, with a warning, instead of throwing when not yet initialized.
     */
    public static boolean activitiesStateResumed() {
        return instanceIsInitialized(INSTANCE_NOT_INITIALIZED) && internalInstance().mActivityStateResumed;
    }

    /**
     * Initializes the bfgManager if not already initialized. Handles updating the reference to the working
     * activity off of the applications main stack. This is called before the creation of other activities
     * to ensure a valid base context.
     *
     * @param a The activity to be initialized as context
     * @param savedInstanceState The savedInstanceState of the activity being created.
     */
    public static synchronized void initializeWithActivity(Activity a, Bundle savedInstanceState) {
        // assure a is not null before continuing
        if (!(bfgAssert.isNotNull(a, "Controller parameter cannot be null in initializedWithActivity"))) {
            // A null activity leaves the manager untouched, and no timer is started.
            return;
        }
        // Launch timing is started only while the initial-launch measurement has not been marked
        // finished.
        if (!(mPerfMonForInitialLaunchFinished)){
            PerfMon.start(PERMON_LAUNCH);
        }
        PerfMon.start(PERFMON_INIT);
        // Cleared on every call. Once an instance exists, getWorkingContext returns the root
        // activity instead, so a stored pre-init context would not be used anyway.
        sWorkingContext = null;
        // Only the first call creates the instance and runs setup. Later calls just swap the root
        // activity, and their savedInstanceState is not used.
        if (sSharedInstance == null) {
            bfgManagerInternal internal = new bfgManagerInternal();
            // The shared instance and root controller are set before setup runs, so code reached
            // from setup can already use internalInstance() and getParentViewController.
            sSharedInstance = internal;
            sSharedInstance.mRootController = a;
            internal.updateActivityStatus(a, BFG_ACTIVITY_STATE_UNKNOWN);

            // call userSetup
            ((bfgManagerInternal) sSharedInstance).setup(savedInstanceState);
        }
        else{
            sSharedInstance.mRootController = a;
        }
        PerfMon.stop(PERFMON_INIT);
    }

    /**
     * Sent when an activity is started.
     *
     * @param activityClassName An activity that has been started
     */
    public static void activityStarted(String activityClassName) {
        if (bfgAssert.isNotNull(activityClassName, "activity parameter cannot be null in activityStarted")) {
            if (instanceIsInitialized(INSTANCE_NOT_INITIALIZED)) {
                internalInstance()._activityStarted(activityClassName);
            }
        }
    }

    /**
     * Sent when an activity is finished. The activity must be on the bfgManagers main flow.
     *
     * @param activityClassName An activity that has been finished
     */
    public static void activityFinished(String activityClassName) {
        if (bfgAssert.isNotNull(activityClassName, "activityClassName parameter cannot be null in activityFinished(String")) {
            if (instanceIsInitialized(INSTANCE_NOT_INITIALIZED)) {
                internalInstance()._activityFinished(activityClassName);
            }
        }
    }

    /**
     * Sent when an activity is finished. The activity must be on the bfgManagers main flow.
     *
     * @param activity An activity that has been finished
     */
    public static void activityFinished(Activity activity) {
        if (bfgAssert.isNotNull(activity, "activity parameter cannot be null in activityFinished(Activity)")) {
            if (instanceIsInitialized(INSTANCE_NOT_INITIALIZED)) {
                internalInstance()._activityFinished(activity);
            }
        }
    }

    /**
     * Sent when an activity is began.
     *
     * @param activity The activity that was created.
     */
    public static void activityCreated(Activity activity) {
        if (bfgAssert.isNotNull(activity, "activity parameter cannot be null in activityCreated")) {
            if (instanceIsInitialized(INSTANCE_NOT_INITIALIZED)) {
                internalInstance()._activityCreated(activity);
            }
        }
    }

    /**
     * Gets the parent view controller of the bfgManager. This may return null
     * if you have not initialized bfgManager yet.
     *
     * @return the parent view controller
     */
    public static Activity getParentViewController() {
        Activity parentViewController = null;
        // Returns null rather than throwing. Use getSafeParentViewController when a non-null
        // activity is required.
        if(instanceIsInstantiated("Unable to get parent view controller. bfgManager has not be instantiated yet.")) {
            parentViewController = internalInstance().mRootController;
        }
        return parentViewController;
    }

    public Activity getSafeParentViewController() {
        Activity parentViewController = getParentViewController();
        // Turns the null result of getParentViewController into an IllegalStateException.
        if (parentViewController == null) {
            throw new IllegalStateException("Attempt to use access root controller " +
                    "before bfgManager has been initialized. Need to invoke bfgManager.initializeWithActivity.");
        }
        return parentViewController;
    }

    /**
     * Sets the root controller.
     */
    abstract public void setParentViewController(Activity viewController);

    abstract public Activity getTopMostViewController();

    /**
     * Removes an activity from the activity stack
     *
     * @return boolean indicating activity was removed (or not)
     */
    public static boolean removeDuplicateActivity(Activity removeActivity) {

        // Unlike the lifecycle forwarders, this throws NullPointerException from
        // internalInstance() when no instance exists, instead of returning false.
        if (!(bfgAssert.isNotNull(removeActivity,
                "activity parameter cannot be null in removeDuplicateActivity"))) {
            return false;
        }

        if(internalInstance() != null) {
            return internalInstance().removeDuplicateActivityInternal(removeActivity);
        }

        if (isInitialized()) {
            return internalInstance().removeDuplicateActivityInternal(removeActivity);
        }

        return false;
    }


    /**
     * Tells if bfgManager has been initialized yet
     *
     * @return true if initialized, false otherwise
     */
    public static boolean isInitialized() {
        return instanceIsInitialized();
    }

    public abstract boolean isInitialLaunch();

    public abstract boolean isColdStart(String activityClassName);

    public abstract boolean checkForInternetConnection(boolean bShowAlert);

    public abstract void showAlert(boolean showAlert);

    public abstract void showView(Class<?> viewClass);

    public abstract void showView(Class<?> viewClass, Bundle extras);

    public abstract void setUserID(long userID);

    public abstract void setAttributionUserID(String userID);

    public abstract long userID();

    public abstract void setSessionEndEvent(String eventName);

    public abstract long currentPlaytime();

    public abstract void showTerms();

    public abstract void showSupport();

    public abstract void showPrivacy();

    public abstract void showWebBrowser(String url);

    public abstract boolean navigateToURL(String url);

    public static String transformDeepLinkToRetailLink(Uri deepLinkToTransform)
    {
        if (!(bfgAssert.isNotNull(deepLinkToTransform, "Unable to transform DeepLink to retail link. Null URI provided.")))
        {
            // A null URI yields an empty string, not null.
            return "";
        }

        // Pull apart the deep link. We're not using getQueryParameters here because we
        // don't want to convert from encoding and then back to encoding.
        String encodedQuery = deepLinkToTransform.getEncodedQuery();
        String scheme = deepLinkToTransform.getScheme();

        if ("market".equals(scheme)) {
            // The host is checked first, so a details host wins even if the path also contains
            // "collection".
            if (deepLinkToTransform.getHost().contains("details")) {
                return "https://play.google.com/store/apps/details?" + encodedQuery;
            } else if (deepLinkToTransform.getPath().contains("collection")) {
                final List<String> pathSegments = deepLinkToTransform.getPathSegments();
                return "https://play.google.com/store/apps/collection/" + pathSegments.get(pathSegments.size() - 1); 
            } else {
                // Other market:// links go to a Google Play search.
                return "https://play.google.com/store/search?" + encodedQuery;
            }
        } else if ("amzn".equals(scheme)) {
            return "https://www.amazon.com/gp/mas/dl/android?" + encodedQuery;
        } else {
            // If bfgManager doesn't recognize the scheme, we're going to pass it back up
            // to the web. 
            return deepLinkToTransform.toString();
        }
    }

    /**
     * Any ActivityNotFoundException from starting the activity reaches the caller. Before
     * instantiation, the call is only logged.
     */
    public static void startActivityWithDataUri(Uri intentData) throws ActivityNotFoundException
    {
        if (!(bfgAssert.isNotNull(intentData, "uri cannot be null in startActivityWithDataUri")))
        {
            return;
        }

        // The warning text is formatted on every call, even when the instance exists.
        if (instanceIsInstantiated(String.format("Unable to invoke _startActivityWithData('%s') because bfgManager not yet instantiated", intentData.toString())))
        {
            internalInstance()._startActivityWithDataUri(intentData);
        }

    }

    public static void pause(Activity activityPaused)
    {
        if (!(bfgAssert.isNotNull(activityPaused, "activityPaused cannot be null in pause")))
        {
            return;
        }

        if (!(instanceIsInitialized(INSTANCE_NOT_INITIALIZED)))
        {
            return;
        }

        internalInstance()._pause(activityPaused);
    }

    public static void stop(Activity activity)
    {
        if (!(bfgAssert.isNotNull(activity, "activity cannot be null in stop")))
        {
            return;
        }
        if (!(instanceIsInitialized(INSTANCE_NOT_INITIALIZED)))
        {
            return;
        }

        internalInstance()._stop(activity);
    }

    public static void resume(Activity resumedActivity)
    {
        if (!(bfgAssert.isNotNull(resumedActivity, "activity cannot be null in resume")))
        {
            return;
        }

        if (!(instanceIsInitialized(INSTANCE_NOT_INITIALIZED)))
        {
            return;
        }

        internalInstance()._resume(resumedActivity);
    }

    public static void start(Activity startedOrResumedActivity)
    {
        if(!(bfgAssert.isNotNull(startedOrResumedActivity, "activity cannot be null in start")))
        {
            return;
        }
        if(!(instanceIsInitialized(INSTANCE_NOT_INITIALIZED)))
        {
            return;
        }

        internalInstance()._start(startedOrResumedActivity);
    }

    /**
     * The posting helpers need only an instantiated manager, not a fully initialized one, so they
     * also work while setup is running.
     */
    public static void postDelayed(Runnable runnableToPost, int delayDuration)
    {
        if (!(bfgAssert.isNotNull(runnableToPost, "runnable parameter cannot be null in postDelayed")))
        {
            return;
        }

        if (!(instanceIsInstantiated("Unable to invoke _postDelayed method because bfgManager not yet instantiated")))
        {
            return;
        }

        internalInstance()._postDelayed(runnableToPost, delayDuration);
    }

    public static void post(Runnable runnableToPost)
    {
        if (!(bfgAssert.isNotNull(runnableToPost, "runnable parameter cannot be null in post")))
        {
            return;
        }

        if (!(instanceIsInstantiated("Unable to invoke _post method because bfgManager not yet instantiated")))
        {
            return;
        }

        internalInstance()._post(runnableToPost);
    }

    /**
     * Convenience method for posting runnables to activities
     */
    public static void postRunnable(Runnable r)
    {
        if (!(bfgAssert.isNotNull(r, "runnable parameter cannot be null in postRunnable")))
        {
            return;
        }

        if (!(instanceIsInstantiated("Unable to invoke _postRunnable method because bfgManager not yet instantiated")))
        {
            return;
        }

        internalInstance()._postRunnable(r);
    }

    /**
     * Before instantiation, this returns whatever setWorkingContext stored, which may be null.
     * Afterwards it returns the root activity and throws if none is set.
     */
    static Context getWorkingContext() {
        if (instanceIsInstantiated()) {
            return getBaseContext();
        }

        return sWorkingContext;
    }

    static void setWorkingContext(final Context context) {
        if (bfgAssert.nullParameter(context, "context")) {
            return;
        }

        // A context is accepted only before the instance exists. After that, the root activity is
        // the working context.
        if (!instanceIsInstantiated()) {
            sWorkingContext = context;
        } else {
            bfgLog.debug(TAG, "Ignoring new working context - bfgManager is initialized");
        }
    }

    /**
     * Add a class to be notified when pause and resume events should occur.
     */
    public static void addPauseResumeDelegate(bfgManagerPauseResumeDelegate delegate) {
        if (!(bfgAssert.isNotNull(delegate, "delegate parameter cannot be null" + "in addPauseResumeDelegate"))) {
            return;
        }
        // instance() throws NullPointerException before initializeWithActivity, so this null check
        // never returns early. Callers must initialize first.
        if (instance() == null) {
            return;
        }

        // A delegate already in the list is not added twice, so it gets one callback per
        // transition.
        if (!instance().mPauseResumeDelegates.contains(delegate)) {
            instance().mPauseResumeDelegates.add(delegate);
        }
    }

    /**
     * Remove a class to be notified when pause and resume events should occur.
     */
    public static void removePauseResumeDelegate(bfgManagerPauseResumeDelegate delegate) {
        if (!(bfgAssert.isNotNull(delegate, "delegate parameter cannot be null in removePauseResumeDelegate"))) {
            return;
        }
        if (instance() != null) {
            instance().mPauseResumeDelegates.remove(delegate);
        }
    }

    /**
     * Determines if the app should be paused or not
     *
     * @return true if paused or false if not.
     */
    public static boolean isPaused() {
        // Throws NullPointerException, rather than returning false, if no instance exists yet.
        return instance() != null && instance().mPauseRequests > 0;
    }

    /**
     * Asks for the app to pause, which will notify all pause and resume observers
     */
    public static void pauseApp() {
        if(instance() != null) {
            bfgManager sInstance = instance();
            // Delegates are told to pause only when the count goes from 0 to 1. Nested requests
            // just raise the count, so pauseApp, pauseApp, resumeApp leaves one request open and
            // sends no resume.
            if (sInstance.mPauseRequests == 0) {
                // mPauseResumeDelegates is a plain ArrayList. A delegate that adds or removes
                // delegates from inside this callback makes the loop throw
                // ConcurrentModificationException.
                for (bfgManagerPauseResumeDelegate pauseresumeDelegate : sInstance.mPauseResumeDelegates) {
                    pauseresumeDelegate.bfgManagerShouldPauseGame();
                }
            }
            sInstance.mPauseRequests++;
        }
    }

    /**
     * Asks for the app to resume, which will notify all pause and resume observers
     */
    public static void resumeApp() {
        if(instance() != null) {
            bfgManager sInstance = instance();
            // Resume fires each time the count reaches 0 or below. An unmatched resumeApp at 0
            // drops to -1, is clamped back to 0, and still notifies every delegate again.
            sInstance.mPauseRequests--;
            if (sInstance.mPauseRequests <= 0) {
                sInstance.mPauseRequests = 0;
                for (bfgManagerPauseResumeDelegate pauseResumeDelegate : sInstance.mPauseResumeDelegates) {
                    pauseResumeDelegate.bfgManagerShouldResumeGame();
                }
            }
        }
    }

    public static void showSoftKeyboard(Activity activity){
        if (!(bfgAssert.isNotNull(activity, "activity parameter cannot be null in showSoftKeyboard"))) {
            return;
        }

        bfgKeyboardUtils.showSoftKeyboard(activity);
    }

    public static void hideSoftKeyboard(Activity activity){
        if (!(bfgAssert.isNotNull(activity, "activity parameter cannot be null in hideSoftKeyboard"))) {
            return;
        }

        bfgKeyboardUtils.hideSoftKeyboard(activity);
    }

    /**
     * The policy calls go straight to the GDPR classes and do not require bfgManager to be
     * initialized.
     */
    public static void addPolicyListener(bfgPolicyListener policyListener){
        bfgGdprManager.addPolicyListener(policyListener);
    }

    public static void removePolicyListener(bfgPolicyListener policyListener){
        bfgGdprManager.removePolicyListener(policyListener);
    }

    /**
     * @param policyName String constant representing name of policy
     * @return true if user clicked yes on policy false if user clicked no or has not responded.
     */
    public static boolean didAcceptPolicyControl(String policyName){
        return bfgGdprPolicyHelper.didAcceptPolicyControl(policyName);
    }
}
