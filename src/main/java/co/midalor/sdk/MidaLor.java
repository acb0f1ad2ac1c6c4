package co.midalor.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import co.midalor.sdk.core.RaveAchievementsManager;
import co.midalor.sdk.core.RaveAppDataKeysManager;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveFollowersManager;
import co.midalor.sdk.core.RaveFriendsManager;
import co.midalor.sdk.core.RaveGiftsManager;
import co.midalor.sdk.core.RaveGroupsManager;
import co.midalor.sdk.core.RaveLeaderboardsManager;
import co.midalor.sdk.core.RaveLocale;
import co.midalor.sdk.core.RaveMergePolicy;
import co.midalor.sdk.core.RavePromotionsManager;
import co.midalor.sdk.core.RaveSharingManager;
import co.midalor.sdk.core.RaveTwoFactorAuthenticationManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.RaveConfigManager;
import co.midalor.sdk.internal.RaveNetworkStateCallback;
import co.midalor.sdk.internal.RavePermissionManager;
import co.midalor.sdk.internal.RaveSafeCallbackExecutor;
import co.midalor.sdk.internal.RaveSessionMediator;
import co.midalor.sdk.internal.RaveSystemManager;
import co.midalor.sdk.internal.core.RaveAchievementsManagerImpl;
import co.midalor.sdk.internal.core.RaveAppDataKeysManagerImpl;
import co.midalor.sdk.internal.core.RaveAuthenticationManagerImpl;
import co.midalor.sdk.internal.core.RaveContactsManagerImpl;
import co.midalor.sdk.internal.core.RaveCoreAppDataKeys;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.internal.core.RaveCoreContacts;
import co.midalor.sdk.internal.core.RaveCoreFollowers;
import co.midalor.sdk.internal.core.RaveCoreFriends;
import co.midalor.sdk.internal.core.RaveCoreLeaderboards;
import co.midalor.sdk.internal.core.RaveCoreManager;
import co.midalor.sdk.internal.core.RaveCoreUsers;
import co.midalor.sdk.internal.core.RaveFollowersManagerImpl;
import co.midalor.sdk.internal.core.RaveFriendsManagerImpl;
import co.midalor.sdk.internal.core.RaveGiftsManagerImpl;
import co.midalor.sdk.internal.core.RaveGroupsManagerImpl;
import co.midalor.sdk.internal.core.RaveLeaderboardsManagerImpl;
import co.midalor.sdk.internal.core.RaveLiveContactsDecorator;
import co.midalor.sdk.internal.core.RavePromotionsManagerImpl;
import co.midalor.sdk.internal.core.RaveSharingManagerImpl;
import co.midalor.sdk.internal.core.RaveTwoFactorAuthenticationManagerImpl;
import co.midalor.sdk.internal.core.RaveUserImpl;
import co.midalor.sdk.internal.core.RaveUsersManagerImpl;
import co.midalor.sdk.internal.net.NetworkUtils;
import co.midalor.sdk.internal.service.ConfigAlarmServiceController;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.sdk.skin.RSSkinDownloadResultBroadcastReceiver;
import co.midalor.sdk.ui.RaveDefaultMessageDisplay;
import co.midalor.sdk.ui.RaveDefaultProgressDisplay;
import co.midalor.sdk.ui.RaveImageManager;
import co.midalor.sdk.ui.RaveMessageDisplay;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.sdk.ui.xmlscene.view.XMLTextFieldBuilder;
import co.midalor.util.compat.RaveCompat;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.XMLSceneAttributeFactory;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewFactory;

import com.valrabex.cssengine.CSSEngine;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * MidaLor contains the entry points to the sdk for the variety of managers provided.
 * <p/>
 * A typical startup of the SDK would consist of initializing the SDK, which is done by calling
 * any of the initializeRave() methods (only one need be called), then starting a Rave on a
 * particular activity - typically done in the onStart method of an activity by calling MidaLor.onStart().
 * The onStop should also be called in onStop of the activity using Rave.
 * <p/>
 * All other methods of the SDK are available after initializing and starting.  Calling any other method
 * on its own will result in an exception.
 */
@SuppressWarnings({"UnusedDeclaration", "unused", "deprecation"})
public class MidaLor {


    public static final String TAG = "MidaLor";

    // login status listener held until the system manager exists.
    private static RaveLoginStatusListener loginListener;
    // volatile raveId listener receives the string when it's available.
    private static RaveVolatileRaveIdListener sVolatileRaveIdListener;
    // Holds at most one failure; a newer one replaces an unshown older one.
    private static Throwable pendingDisplayException;

    // These fields are the live targets behind the public proxies. Reassigning them changes what
    // every proxy call reaches.
    private static RaveContactsManager contactsManagerImpl;
    private static RavePromotionsManager promotionsManagerImpl;
    private static RaveUsersManager usersManagerImpl;
    private static RaveAchievementsManager achievementsManagerImpl;
    private static RaveLeaderboardsManager leaderboardsManagerImpl;
    private static RaveSharingManager sharingManagerImpl;
    private static RaveGiftsManager giftsManagerImpl;
    private static RaveAuthenticationManager authenticationManagerImpl;
    // Friends, followers and two-factor are typed as concrete impls so concrete-only methods can
    // be called on them directly. setLiveContactsDecorator is one example.
    private static RaveFriendsManagerImpl friendsManagerImpl;
    private static RaveFollowersManagerImpl followersManagerImpl;
    private static RaveAppDataKeysManager appDataKeysManagerImpl;
    private static RaveGroupsManager groupsManagerImpl;
    private static RaveTwoFactorAuthenticationManagerImpl twoFactorAuthenticationManagerImpl;

    /**
     * Manages api calls to manage data about users contacts.
     */
    public static final RaveContactsManager contactsManager = createProxyManager(new InvocationHandler() {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            return callThrough(method, args, contactsManagerImpl);
        }

    }, RaveContactsManager.class, RaveCoreContacts.class);
    /**
     * Manages api calls to access promotions available within the Rave system.
     */
    public static final RavePromotionsManager promotionsManager = createProxyManager(new InvocationHandler() {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            return callThrough(method, args, promotionsManagerImpl);
        }

    }, RavePromotionsManager.class);
    /**
     * Manages access to user information of the Rave system.
     */
    public static final RaveUsersManager usersManager = createProxyManager(new InvocationHandler() {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            return callThrough(method, args, usersManagerImpl);
        }

    }, RaveUsersManager.class, RaveCoreUsers.class);
    /**
     * Manages achievements within the application for the current user.
     */
    public static final RaveAchievementsManager achievementsManager = createProxyManager(new InvocationHandler() {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            return callThrough(method, args, achievementsManagerImpl);
        }

    }, RaveAchievementsManager.class);
    /**
     * Manages leaderboards that are available within the application and user scores for leaderboards in
     * the scope of the current application.
     */
    public static final RaveLeaderboardsManager leaderboardsManager = createProxyManager(new InvocationHandler() {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            return callThrough(method, args, leaderboardsManagerImpl);
        }

    }, RaveLeaderboardsManager.class, RaveCoreLeaderboards.class);
    /**
     * Manages sharing with social providers.
     */
    public static final RaveSharingManager sharingManager = createProxyManager(new InvocationHandler() {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            return callThrough(method, args, sharingManagerImpl);
        }

    }, RaveSharingManager.class);
    /**
     * Manages sending and receiving of "Gifts".
     */
    public static final RaveGiftsManager giftsManager = createProxyManager(new InvocationHandler() {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            return callThrough(method, args, giftsManagerImpl);
        }

    }, RaveGiftsManager.class);
    /**
     * Manages user authentication to Rave.
     */
    public static final RaveAuthenticationManager authenticationManager = createProxyManager(new InvocationHandler() {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            return callThrough(method, args, authenticationManagerImpl);
        }

    }, RaveAuthenticationManager.class, RaveCoreAuthentication.class);
    /**
     * Manages user's list of friends within applications.
     *
     * @deprecated
     */
    @Deprecated
    public static final RaveFriendsManager friendsManager = createProxyManager(new InvocationHandler() {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            return callThrough(method, args, friendsManagerImpl);
        }

    }, RaveFriendsManager.class, RaveCoreFriends.class);
    /**
     * @deprecated
     */
    @Deprecated
    public static final RaveFollowersManager followersManager = createProxyManager(new InvocationHandler() {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            return callThrough(method, args, followersManagerImpl);
        }

    }, RaveFollowersManager.class, RaveCoreFollowers.class);
    /**
     * Manages application-scoped data keys.
     */
    public static final RaveAppDataKeysManager appDataKeysManager = createProxyManager(new InvocationHandler() {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            return callThrough(method, args, appDataKeysManagerImpl);
        }

    }, RaveAppDataKeysManager.class, RaveCoreAppDataKeys.class);
    /**
     * This manager used to manage rave groups.
     *
     * @deprecated
     */
    @Deprecated
    public static final RaveGroupsManager groupsManager = createProxyManager(new InvocationHandler() {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            return callThrough(method, args, groupsManagerImpl);
        }

    }, RaveGroupsManager.class);
    // Proxied with only its primary interface plus RaveCoreManager.
    public static final RaveTwoFactorAuthenticationManager twoFactorAuthenticationManager = createProxyManager(new InvocationHandler() {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            return callThrough(method, args, twoFactorAuthenticationManagerImpl);
        }

    }, RaveTwoFactorAuthenticationManager.class);

    private static RaveSystemManager systemMgr;

    // using one background executor that runs everything off the main thread.
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor();

    // Records that onStart ran before initialization finished, so initialization can replay it
    // with lastActivity.
    private static boolean started = false;
    private static Activity lastActivity = null;

    static {
        createDefaultManagerImplementations();
    }

    // Each impl gets a null context so the proxies have a target from class load onward.
    // Initialization later passes the real context through setContext. destroy calls this again to
    // return to the same placeholder state.
    private static void createDefaultManagerImplementations() {
        // Create "invalid" versions of our managers using no context
        contactsManagerImpl = new RaveContactsManagerImpl(null);
        promotionsManagerImpl = new RavePromotionsManagerImpl(null);
        usersManagerImpl = new RaveUsersManagerImpl(null);
        achievementsManagerImpl = new RaveAchievementsManagerImpl(null);
        leaderboardsManagerImpl = new RaveLeaderboardsManagerImpl(null);
        sharingManagerImpl = new RaveSharingManagerImpl(null);
        giftsManagerImpl = new RaveGiftsManagerImpl(null);
        authenticationManagerImpl = new RaveAuthenticationManagerImpl(null);
        friendsManagerImpl = new RaveFriendsManagerImpl(null);
        followersManagerImpl = new RaveFollowersManagerImpl(null);
        appDataKeysManagerImpl = new RaveAppDataKeysManagerImpl(null);
        groupsManagerImpl = new RaveGroupsManagerImpl(null);
        twoFactorAuthenticationManagerImpl = new RaveTwoFactorAuthenticationManagerImpl(null);
    }

    private static Locale contextLocale;
    private static RaveProgressDisplay progressDisplay;
    private static RaveMessageDisplay messageDisplay;
    private static boolean initialized;

    // Resolves the public method with the same name and parameter types on the implementor's
    // runtime class at every call. Because of this, replacing a static impl field redirects the
    // matching proxy without rebuilding it. The implementor must expose every interface method
    // publicly, including the RaveCoreManager ones such as setContext, or getMethod throws
    // NoSuchMethodException. Object methods such as toString, equals and hashCode also arrive here
    // and run on the implementor. An exception thrown inside the implementor comes back wrapped in
    // InvocationTargetException. The proxy rethrows it as UndeclaredThrowableException unless the
    // interface method declares it.
    private static Object callThrough(Method method, Object[] args, Object implementor) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Class<?> implClass = implementor.getClass();
        Method implMethod;
        implMethod = implClass.getMethod(method.getName(), method.getParameterTypes());
        return implMethod.invoke(implementor, args);
    }

    // Builds one JDK dynamic proxy that implements the additional interfaces, then the primary
    // interface, then RaveCoreManager. For one additional interface the array has length 3, for
    // example [RaveCoreContacts, RaveContactsManager, RaveCoreManager]. This is why the casts to
    // RaveCoreManager and RaveCore* in initialization succeed on the public fields.
    private static <T> T createProxyManager(InvocationHandler invocationHandler, Class<T> primaryInterface, Class<?>... additionalInterfaces) {
        // Create the array of additional interfaces including our primary, additional, and raveCoreManager
        Class<?>[] interfaces = new Class[additionalInterfaces.length + 2];
        for (int i = 0; i < additionalInterfaces.length; i++) {
            interfaces[i] = additionalInterfaces[i];
        }

        // Put our primary interface in the next location, and then our raveCore interface in the last
        interfaces[additionalInterfaces.length] = primaryInterface;
        interfaces[additionalInterfaces.length + 1] = RaveCoreManager.class;

        // ClassLoader has to be our interface's classloader so our new proxy class can be loaded
        ClassLoader classLoader = primaryInterface.getClassLoader();
        Class<?> proxyClazz = Proxy.getProxyClass(classLoader, interfaces);
        try {
            //noinspection unchecked
            return (T) proxyClazz.getConstructor(InvocationHandler.class).newInstance(invocationHandler);
        } catch (Exception e) {
            RaveLog.e(MidaLor.class.getSimpleName(), "Error creating manager proxy", e);
            return null;
        }
    }

    // Tears down in this order: the system manager, then the image loader (only when one was set
    // up), then the static state. After the reset, assertSystemStarted throws again, and the
    // proxies point back at the placeholder impls.
    static void destroy() {
        RaveLog.d(TAG, "destroy()");

        if (systemMgr != null) {
            systemMgr.destroy();

            if (ImageLoader.getInstance().isInited()) {
                ImageLoader.getInstance().destroy();
            }
        }

        systemMgr = null;
        progressDisplay = null;
        messageDisplay = null;
        initialized = false;
        loginListener = null;

        // set to the "invalid" impls again. they can still be referenced without killing the app (but will throw).
        createDefaultManagerImplementations();
        started = false;
        lastActivity = null;

        // reset settings and disconnect the permission handler.
        RaveSettings.reset();
        RavePermissionManager.permissionHandler = null;
    }

    /**
     * Entry point to the library, must call before using any other aspect of the library
     *
     * @param context Application Context
     */
    public static void initializeRave(final Context context) {
        MidaLor.initializeRave(context, (RaveCompletionListener) null);
    }

    /**
     * Entry point to the library, must call before using any other aspect of the library.
     *
     * @param context Application Context
     * @param listener Listener for callbacks during initialization.
     */
    public static void initializeRave(final Context context, final RaveCompletionListener listener) {
        MidaLor.initializeRaveWithConfig(context, null, listener);
    }

    /**
     * Entry point to the library, must call before using any other aspect of the library
     *
     * @param context Application Context
     * @param appConfigSrc can be null, the stream of raveInfo xml file, default is null.
     */
    public static void initializeRaveWithConfig(final Context context, final InputStream appConfigSrc) {
        MidaLor.initializeRaveWithConfig(context, appConfigSrc, null);
    }

    /**
     * Entry point to the library, must call before using any other aspect of the library.
     *
     * @param context Application Context
     * @param appConfigSrc can be null, the stream of raveInfo xml file, default is null.
     * @param listener Listener for callbacks during initialization.
     */
    public static void initializeRaveWithConfig(final Context context, final InputStream appConfigSrc, final RaveCompletionListener listener) {
        MidaLor.initializeRaveWithConfigInternal(context, appConfigSrc, listener);
    }

    /**
     * Actual initialization. Initialization will start off the current thread, and continue in the background.
     *
     * @param context Context to use
     * @param appConfigSrc can be null, the stream of raveInfo.xml file; default is null
     * @param listener Listener to handle onCompletion when the operation is done.
     */
    private static void initializeRaveWithConfigInternal(final Context context, final InputStream appConfigSrc, final RaveCompletionListener listener) {
        // The listener may be null here, since the one-argument initializeRave passes null
        // through. The wrapped listener is called unconditionally below.
        @SuppressWarnings("deprecation")
        final RaveCompletionListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread("MidaLor", listener);

        // Immediately hand off to another thread so no matter what Thread the
        // user is queuing us from all further calls are done on a background
        // thread.
        executorService.execute(new Runnable() {
            public void run() {
                // A repeated initialization is reported to the listener as a RaveException rather
                // than thrown on the caller's thread.
                if (RaveSystemManager.isInitializedInternal()) {
                    final RuntimeException error = new RuntimeException("MidaLor is already initialized");
                    RaveLog.e(TAG, error.getLocalizedMessage());
                    safeListener.onComplete(new RaveException(error));
                    return;
                }

                // Get the Locale from the configuration
                Context actualContext;
                // An Activity is replaced by its Application, so the managers and receivers
                // registered below hold the application context. The locale is captured once from
                // that context, and getLocale keeps returning it.
                if (context instanceof Activity) {
                    actualContext = ((Activity) context).getApplication();
                } else {
                    actualContext = context;
                }
                contextLocale = actualContext.getResources().getConfiguration().locale;

                // Only the first pass builds the system internals. systemMgr is assigned before
                // systemMgr.init, and is cleared again when init throws below.
                if (systemMgr == null) {
                    RaveLog.d(TAG, "Initializing Rave System internals");

                    RaveLog.setLogLevel(RaveSettings.get(RaveSettings.General.LogLevel));

                    // Keeps the log level in step with later changes to the LogLevel setting.
                    RaveSettings.addSettingListener(RaveSettings.General.LogLevel, (key, value) -> RaveLog.setLogLevel(value));

                    systemMgr = RaveSystemManager.getInstance();

                    // process the loginListener; kept aside so that a retry after a failed init has it again.
                    final RaveLoginStatusListener pendingLoginListener = loginListener;
                    authenticationManager.setLoginStatusListener(loginListener);
                    loginListener = null;   // not needed anymore.

                    try {
                        systemMgr.init(actualContext, appConfigSrc);
                    } catch (final Exception e) {
                        RaveLog.e(TAG, "Error initializing Rave Social SDK - " + e.getMessage());
                        systemMgr = null;
                        loginListener = pendingLoginListener;
                        // Uses the caller's original context, so that an Activity can show the
                        // dialog at once. The Application context in actualContext would never
                        // match that check.
                        queueExceptionForDisplay(context, e);

                        initialized = false;
                        // Both flags are cleared so isInitialized and onStart treat the SDK as not
                        // initialized after a failed init.
                        RaveSystemManager.setIsInitializedInternal(false);
                        // Post error to listener
                        safeListener.onComplete(new RaveException(e));
                        return;
                    }

                    // set the asset for the CSS engine
                    CSSEngine.setAssetsContext(RaveAssetsContext.getInstance());

                    // Populate all of our manager's contexts
                    ((RaveCoreManager) usersManager).setContext(actualContext);
                    ((RaveCoreManager) contactsManager).setContext(actualContext);
                    ((RaveCoreManager) promotionsManager).setContext(actualContext);
                    ((RaveCoreManager) leaderboardsManager).setContext(actualContext);
                    ((RaveCoreManager) achievementsManager).setContext(actualContext);
                    ((RaveCoreManager) sharingManager).setContext(actualContext);
                    ((RaveCoreManager) giftsManager).setContext(actualContext);
                    ((RaveCoreManager) authenticationManager).setContext(actualContext);
                    ((RaveCoreManager) friendsManager).setContext(actualContext);
                    ((RaveCoreManager) appDataKeysManager).setContext(actualContext);
                    ((RaveCoreManager) groupsManager).setContext(actualContext);
                    ((RaveCoreManager) followersManager).setContext(actualContext);
                    ((RaveCoreManager) twoFactorAuthenticationManager).setContext(actualContext);

                    // Loads the live-contacts plugin by name, so the SDK still runs when that
                    // class is not packaged. Every lookup or construction failure is only logged,
                    // and initialization continues without a decorator.
                    if (RaveSettings.getAsBoolean(RaveSettings.Facebook.AlwaysUseLiveContacts)) {
                        RaveLiveContactsDecorator liveContactsDecorator;
                        try {
                            liveContactsDecorator = (RaveLiveContactsDecorator) Class.forName("co.midalor.sdk.internal.plugin.FacebookLiveContactsDecorator").getConstructor(Context.class).newInstance(actualContext);
                            friendsManagerImpl.setLiveContactsDecorator(liveContactsDecorator);
                        } catch (NoClassDefFoundError e) {
                            RaveLog.e(TAG, "Could not find class " + e.getMessage());
                        } catch (ClassNotFoundException e) {
                            RaveLog.e(TAG, "Could not find class " + e.getMessage());
                        } catch (NoSuchMethodException e) {
                            RaveLog.e(TAG, "Could not find method " + e.getMessage());
                        } catch (InvocationTargetException e) {
                            RaveLog.e(TAG, "Could not find invocation target " + e.getMessage());
                        } catch (InstantiationException e) {
                            RaveLog.e(TAG, "Could not instantiate " + e.getMessage());
                        } catch (IllegalAccessException e) {
                            RaveLog.e(TAG, "Illegal access " + e.getMessage());
                        }
                    }
                }

                // assign the default indicators if they were not already assigned.
                if(progressDisplay == null) {
                    progressDisplay = new RaveDefaultProgressDisplay();
                }
                if(messageDisplay == null) {
                    messageDisplay = new RaveDefaultMessageDisplay();
                }

                RaveImageManager.initialize(actualContext);

                // add our custom tags for XMLScene
                XMLSceneViewFactory.getInstance().addBuilder("textfield", XMLTextFieldBuilder.class);

                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                RaveCompat.registerNetworkCallback(cm, new RaveNetworkStateCallback(context));

                // Register for RSSkin Download complete broadcast messages
                IntentFilter intentFilter = new IntentFilter();
                // Listens for both the platform DownloadManager completion and the SDK's own
                // completion action, and hands both to the skin download receiver.
                intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                intentFilter.addAction("co.midalor.sdk.net.action.DOWNLOAD_COMPLETE");
                RaveCompat.registerReceiver(actualContext, new RSSkinDownloadResultBroadcastReceiver(), intentFilter);

                // getManager asserts systemMgr is set, which the block above guarantees by this
                // point.
                RaveSessionMediator mediator = getManager().getMediator();
                RaveConfigManager configManager = getManager().getConfigManager();

                ConfigAlarmServiceController.getInstance().initService(mediator, configManager);

                configManager.fetchConfigBundleMetadata(null);

                ((RaveCoreAuthentication) authenticationManager).initVolatileRaveId();
                if (sVolatileRaveIdListener != null) {
                    sVolatileRaveIdListener.onVolatileRaveIdAvailable(((RaveCoreAuthentication) authenticationManager).getVolatileRaveId());
                    sVolatileRaveIdListener = null;
                }

                // set the CoreManager will be initialized here
                RaveSystemManager.setIsInitializedInternal(true);

                ((RaveCoreManager) authenticationManager).onRaveInit(new RaveCompletionListener() {
                    @Override
                    public void onComplete(RaveException error) {
                        // Initialized is only set after CoreManager is initialized
                        initialized = true;
                        // Post results back to listener
                        safeListener.onComplete(error);
                    }
                });

                // Replays an onStart that arrived before initialization finished. The replay runs
                // on the executor thread with the last started Activity, and that Activity is
                // passed to messageDisplay.onStart a second time.
                if (started) {
                    onStart(lastActivity);
                }
            }
        });
    }

    // With a non-Activity context, the error waits in pendingDisplayException until the next
    // onStart supplies an Activity.
    private static void queueExceptionForDisplay(Context context, Throwable error) {
        pendingDisplayException = error;

        // if this is called with an activity, we should just go ahead and display it.
        if (context instanceof Activity) {
            displayPendingExceptions((Activity) context);
        }
    }

    // Initialization fails on the executor thread, so the dialog is posted to the main looper. The
    // message is read before the field is cleared, and clearing it means the dialog is shown only
    // once.
    private static void displayPendingExceptions(Activity activity) {
        if (pendingDisplayException != null) {
            String error = pendingDisplayException.getLocalizedMessage();
            new Handler(Looper.getMainLooper()).post(() -> {
                AlertDialog dlg = new AlertDialog.Builder(activity).setTitle("Rave Social Initialization Error").setMessage(error).create();
                dlg.show();
            });
            pendingDisplayException = null;
        }
    }

    /**
     * Returns the locale at the time the rave system was initialized.  If the application changes the locale at run time
     * this method will not catch that change, one would need to re-initialize rave to reflect the new locale.
     *
     * @return Locale object.
     */
    public static RaveLocale getLocale() {
        // since this gets set in the initialization of rave we will throw the same exception
        // on this method if it's not initialized.
        assertSystemStarted();

        // A language of "en" with a country of "US" gives the identifier "en_us". A locale with no
        // country gives "en_", since getCountry returns an empty string in that case.
        final String languageCode = contextLocale.getLanguage().toLowerCase();
        final String regionCode = contextLocale.getCountry().toLowerCase();
        final String identifier = languageCode + "_" + regionCode;

        return new RaveLocale() {

            public String getIdentifier() {
                return identifier;
            }

            public String getLanguage() {
                return languageCode;
            }

            public String getRegion() {
                return regionCode;
            }

        };
    }

    /**
     * The currently logged in user. This isn't an API and is simply a proxy
     * for @see RaveUsersManager.getCurrent
     *
     * @return Current User or null if the user isn't logged in
     */
    public static RaveUserImpl getCurrentUser() {
        // There is no assert here, so before initialization the call reaches the placeholder users
        // manager.
        return usersManager.getCurrent();
    }

    /**
     * @return true if a user is logged in.
     */
    public static boolean isLoggedIn() {
        assertSystemStarted();  // user should have at least attempted a login prior to calling this method.
        return ((RaveCoreAuthentication) authenticationManager).isLoggedIn();
    }

    /**
     * @return true if a *guest* user is logged in.
     */
    public static boolean isLoggedInAsGuest() {
        assertSystemStarted();
        // isLoggedIn asserts again, and isAnonymous is consulted only for a logged-in user.
        return isLoggedIn() && ((RaveCoreAuthentication) authenticationManager).isAnonymous();
    }

    /**
     * @return true if user is logged in and anonymous.
     * Consider using {@link co.midalor.sdk.MidaLor#isPersonalized()}.
     */
    public static boolean isAnonymous() {
        return MidaLor.isLoggedInAsGuest();
    }

    /**
     * @return true if user is logged in and in personalized state.
     */
    public static boolean isPersonalized() {
        assertSystemStarted();  // User should have at least attempted a login prior to calling this method.
        // Returns false rather than throwing when there is no session or no user record.
        // getCurrentUser is then called again to read the state.
        if (!isLoggedIn() || getCurrentUser() == null) {
            return false;
        }
        return getCurrentUser().getAccountState().equals(RaveUser.RaveUserState.PERSONALIZED);
    }

    /**
     * @return true if user is logged in and in authenticated state.
     */
    public static boolean isAuthenticated() {
        assertSystemStarted();  // User should have at least attempted a login prior to calling this method.
        if (!isLoggedIn() || getCurrentUser() == null) {
            return false;
        }
        return getCurrentUser().getAccountState().equals(RaveUser.RaveUserState.AUTHENTICATED);
    }

    /**
     * @return true if user is logged in and two factor authentication is enabled.
     */
    public static boolean isTwoFactorAuthenticationEnabled() {
        assertSystemStarted();  // User should have at least attempted a login prior to calling this method.
        if (!isLoggedIn() || getCurrentUser() == null) {
            return false;
        }
        return getCurrentUser().isTwoFactorEnabled();
    }

    /**
     * Clears all user based state from the Rave system.
     */
    public static void logOut() {
        logOut(null);
    }

    /**
     * Clears all user based state from the Rave system.  Can be called to logout a current user prior to
     * using any other methods to login.
     *
     * @param callback async callback when completed.
     */
    public static void logOut(final RaveCompletionListener callback) {
        assertSystemStarted();
        authenticationManager.logOut(callback);
    }

    /**
     * @return true if MidaLor is in offline mode, that is not initialized or without network.
     */
    public static boolean isOfflineMode() {
        // Uses the public flag, so the SDK counts as offline until onRaveInit has reported
        // completion, whatever the network state.
        return !initialized || !NetworkUtils.isInternetAvailable();
    }

    /**
     * @return true if network is available in the device
     */
    public static boolean isNetworkAvailable() {
        return NetworkUtils.isInternetAvailable();
    }

    /**
     * Returns the Rave Social system manager.  Primarily for internal system usage.
     *
     * @return The system manager.
     */
    public static RaveSystemManager getManager() {
        assertSystemStarted();
        return systemMgr;
    }

    /**
     * Adds a new custom XML view type.  Views of this type can be added in the xml scene layouts.
     *
     * @param customViewName the name to use for the custom view type - this will be the XML element name.
     * @param builderClass the builder class for the view type.
     */
    public static void addCustomViewBuilder(String customViewName, Class<? extends IXMLSceneConcreteViewBuilder> builderClass) {
        XMLSceneViewFactory.getInstance().addBuilder(customViewName, builderClass);
    }

    /**
     * Adds a new custom XML attribute type. Attributes of this type can be added on tags in xml scene.
     *
     * @param customAttrName The name to use for the custom attribute
     * @param attributeClass the class implementing the attribute.
     */
    public static void addCustomViewAttribute(String customAttrName, Class<? extends IXMLSceneAttribute> attributeClass) {
        XMLSceneAttributeFactory.getInstance().addAttribute(customAttrName, attributeClass);
    }

    /**
     * Returns the current progress display used for displaying messages to the user about progress
     * on long running activities.
     *
     * @return ProgressDisplay currently assigned.
     */
    public static RaveProgressDisplay getProgress() {
        return progressDisplay;
    }

    /**
     * Returns the current message display - this class allows for displaying of various simple user
     * interaction for the different "normal" display situations needed in the application - that is,
     * showing of errors, displaying a simple message, or presenting the user with a choice.
     *
     * @return MessageDisplay currently assigned.
     */
    public static RaveMessageDisplay getMessageDisplay() {
        return MidaLor.messageDisplay;
    }

    /**
     * Sets the progress display to the passed in one to be used in the application for displaying progress.
     *
     * @param _progressDialog ProgressDisplay to set.
     */
    @SuppressWarnings("deprecation")
    public static void setProgressDisplay(RaveProgressDisplay _progressDialog) {
        // While Rave UI elements are hidden, the argument is ignored and the default progress
        // display is installed instead, so the display is never null.
        if (RaveSettings.getAsBoolean(RaveSettings.UI.HidesRaveElements)) {
            RaveLog.w(TAG, "Attempting to set progress dialog, but these are disabled. If" +
                    "this is unintentional, change the RaveSettings.UI.HidesRaveElements to false.");

            // still use the default indicator if this is called by accident.
            MidaLor.progressDisplay = new RaveDefaultProgressDisplay();
        } else {
            MidaLor.progressDisplay = _progressDialog;
        }
    }

    /**
     * Sets the passed interface to be used by Rave to display messages to the user.  Use
     * this to customize or use your own preferred method of users messages.
     *
     * @param messageDisplay RaveMessageDisplay to set.
     */
    @SuppressWarnings("deprecation")
    public static void setMessageDisplay(RaveMessageDisplay messageDisplay) {
        // While Rave UI elements are hidden, the argument is ignored and a display whose methods
        // do nothing is installed, so callers never get null.
        if (RaveSettings.getAsBoolean(RaveSettings.UI.HidesRaveElements)) {
            RaveLog.w(TAG, "Attempting to set progress dialog, but these are disabled. If" +
                    "this is unintentional, change the RaveSettings.UI.HidesRaveElements to false.");

            // this is just an empty version that does nothing. better than null
            MidaLor.messageDisplay = new RaveMessageDisplay() {

                @Override
                public void showMessage(CharSequence message) {
                }

                @Override
                public void showError(RaveException rse) {
                }

                @Override
                public void onStart(Activity a) {}

                @Override
                public void onStop() {}

                @Override
                public void showConfirmationMessage(CharSequence message1,
                                                    CharSequence message2, ConfirmHandler handler) {
                }

                @Override
                public void showConfirmationMessage(CharSequence title,
                                                    CharSequence message, CharSequence[] buttonLabels,
                                                    ResponseHandler handler) {
                }

                @Override
                public void showPositiveNegativeMessage(CharSequence title, CharSequence message, CharSequence[] buttonLabels,
                                                        ResponseHandler handler) {
                }

            };
        } else {
            MidaLor.messageDisplay = messageDisplay;
        }
    }

    /**
     * Returns true if the system has been initialized yet.
     *
     * @return true if system is initialized.
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Gives an exception (RuntimeException) with an appropriate message if system not initialized.
     */
    private static void assertSystemStarted() {
        // Checks only that the system manager exists. It does not check that initialization
        // succeeded or that onRaveInit completed.
        if (systemMgr == null) {
            throw new RuntimeException("Rave is not initialized.  You must call MidaLor.initializeRave() first.  Check for errors if you already attempted initialization.");
        }
    }

    /**
     * Set {@link RaveLoginStatusListener} to manager implementation. When user is logged into Rave,
     * {@link RaveLoginStatusListener#onLogin(RaveUser)} is called.<br>
     * When user logs out of Rave, {@link RaveLoginStatusListener#onLogout()} is called.
     *
     * @param listener null is allowed.
     */
    public static void setLoginListener(RaveLoginStatusListener listener) {
        // Before initialization the listener is stored wrapped by RaveSafeCallbackExecutor, and
        // initialization passes it on later. After initialization it is passed on unwrapped.
        if (systemMgr == null) {
            loginListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread("MidaLor", listener);
        } else {
            authenticationManager.setLoginStatusListener(listener);
        }
    }

    /**
     * Used to set a listener for the volatileRaveId event.
     *
     * @param volatileRaveIdListener will be the callback used to send back the generated volatileRaveId
     */
    public static void setVolatileRaveIdListener(RaveVolatileRaveIdListener volatileRaveIdListener) {
        // Before initialization, or when clearing with null, the listener is only stored. After
        // initialization it is called at once, on the caller's thread, with the current id.
        if (systemMgr == null || volatileRaveIdListener == null) {
            sVolatileRaveIdListener = volatileRaveIdListener;
        } else {
            volatileRaveIdListener.onVolatileRaveIdAvailable(((RaveCoreAuthentication) authenticationManager).getVolatileRaveId());
        }
    }

    /**
     * @deprecated use #setVolatileRaveIdListener
     */
    @Deprecated
    public static String getVolatileRaveId() {
        // Returns null instead of asserting, so early callers get a warning rather than an
        // exception.
        if (systemMgr == null) {
            RaveLog.w(TAG, "MidaLor.getVolatileRaveId() has been called "
                    + "but Rave SDK is not initialized yet. Consider using "
                    + "MidaLor#setVolatileRaveIdListener instead.");
            return null;
        }
        return ((RaveCoreAuthentication) authenticationManager).getVolatileRaveId();
    }

    /**
     * Sets the policy used for handling merge conflicts.
     *
     * @param mergePolicy The method used for handling merge conflicts.
     */
    public static void setMergePolicy(RaveMergePolicy mergePolicy) {
        authenticationManager.setMergePolicy(mergePolicy);
    }

    /**
     * Notifies the Rave system that the application has started.  This allows Rave to connect
     * user interface to the application when needed.
     *
     * But it's not allowed to call this method outside of Activity lifecycle.
     *
     * <p>The order of this method call and initializeRave is not guaranteed.
     * Saving the given Activity as member, onStart will be called when the Rave initialization is finished.
     *
     * @param activity A reference to the activity that has started.
     */
    public static void onStart(Activity activity) {
        // Until the internal flag is set, this only notifies the message display and records the
        // Activity. Initialization replays the full call later.
        if (RaveSystemManager.isInitializedInternal()) {
            displayPendingExceptions(activity);
            // Not reached before initialization sets systemMgr, because the internal flag is
            // raised only after that.
            assertSystemStarted();
            ((RaveCoreAuthentication) authenticationManager).onStart(null);

            if (systemMgr != null) {
                systemMgr.onStart(activity);
            }
        }

        if (messageDisplay != null) {
            messageDisplay.onStart(activity);
        }

        started = true;
        lastActivity = activity;
    }

    /**
     * Notifies the Rave system that the application is no longer started.  This allows Rave to handle
     * any state saving needed.
     *
     * But it's not allowed to call this method outside of Activity lifecycle.
     *
     * @param activity A reference to the activity that has stopped.
     */
    public static void onStop(Activity activity) {
        // Before initialization only the message display is stopped.
        if (RaveSystemManager.isInitializedInternal()) {
            if (systemMgr != null) {
                systemMgr.onStop(activity);
            }
        }

        if (messageDisplay != null) {
            messageDisplay.onStop();
        }

        // lastActivity is kept. A later initialization replays onStart only if started is true
        // again.
        started = false;
    }

    /**
     * Notifies the Rave system that the application is no longer started.  This allows Rave to handle
     * any state saving needed.
     */
    public static void onStop() {
        MidaLor.onStop(null);
    }

    /**
     * <p>Logs in as a guest user. Not allowed while automatic guest login is enabled.
     *
     * @param callback
     *            success or failure
     */
    public static void loginAsGuest(final RaveCompletionListener callback) {
        assertSystemStarted();
        // Manual guest login throws while automatic guest login is enabled, so both never run
        // together.
        if (RaveSettings.getAsBoolean(RaveSettings.General.AutoGuestLogin)) {
            throw new RuntimeException("Can not manually call loginAsGuest when " + RaveSettings.General.AutoGuestLogin + " is set to true");
        }
        if (systemMgr != null) {
            authenticationManager.loginAsGuest(null, callback);
        }
    }

    /**
     * Logs the current user into the specified provider.
     *
     * @param providerId id of the provider
     */
    public static void loginWith(final String providerId, final RaveCompletionListener listener) {

        assertSystemStarted();
        authenticationManager.loginWith(providerId, listener);
    }

    /**
     * Returns if the specified provider is ready to be used by the SDK
     * Note: May not be up to date, you may want to call
     * {@link #checkReadinessOf(String providerId, co.midalor.sdk.core.RaveAuthenticationManager.RaveReadinessListener)}
     *
     * @param providerId
     * @return ready status
     */
    public static boolean isProviderReady(String providerId) {

        assertSystemStarted();
        return authenticationManager.lastKnownReadinessOf(providerId);
    }

    /**
     * Connects and logs an already logged in user into the specified provider.
     *
     * @param providerId
     *            id of the provider
     * @param listener
     *            Callback interface for the login status of the user.
     */
    public static void connectTo(final String providerId, final RaveCompletionListener listener) {

        assertSystemStarted();
        authenticationManager.connectTo(providerId, listener);
    }

    /**
     * Disconnects an already logged in user from the specified provider.
     *
     * @param providerId
     *            id of the provider
     * @param listener
     *            Callback interface for the logout status of the user.
     */
    public static void disconnectFrom(final String providerId, final RaveCompletionListener listener) {

        assertSystemStarted();
        authenticationManager.disconnectFrom(providerId, listener);
    }

    /**
     * Returns if the specified provider is ready to be used by the SDK Note:
     * May not be up to date, you may want to call{@link #checkReadinessOf(String providerId, co.midalor.sdk.core.RaveAuthenticationManager.RaveReadinessListener)}
     *
     * @param providerId
     *            id of the provider
     * @return ready status
     */
    public static boolean isPluginReady(String providerId) {

        assertSystemStarted();
        return authenticationManager.lastKnownReadinessOf(providerId);
    }

    /**
     * Get the latest known status of the specified Plugin
     *
     * @param providerId
     *            id of the provider
     * @param listener
     *            for the results
     */
    public static void checkReadinessOf(String providerId, final RaveAuthenticationManager.RaveReadinessListener listener) {
        // There is no assert here, so before initialization this reaches the placeholder
        // authentication manager.
        authenticationManager.checkReadinessOf(providerId, listener);
    }

    public static void setRootViewSource(RaveRootViewSource rootViewImpl) {
        assertSystemStarted();
        if (systemMgr != null) {
            systemMgr.setRootViewSource(rootViewImpl);
        }
    }

    public static String getDeviceId() {
        // Throws through getManager when the SDK has not been initialized.
        return getManager().getDeviceIdManager().getDeviceId();
    }

    public static String getSDKVersion() {
        return "4.3.2-patch3";
    }

}
