/*
 * A single process-wide hub that the rest of the SDK asks for managers, API controllers and shared
 * services. init must run first: it builds the session mediator with a database session, loads
 * settings from the manifest and then from a JSON stream, checks permissions and required
 * settings, and trims the server URL. It then registers the Rave server and five API controllers,
 * and prepares the device ID, config, scene and cache objects. Per-area managers are built lazily
 * around the shared mediator; init nulls them so they are rebuilt after a re-init. onStart and
 * onStop tie the scene client and scene view manager to activity changes, and destroy closes the
 * database and drops the singleton.
 */
package co.midalor.sdk.internal;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveRootViewSource;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.cache.RaveCachePolicy;
import co.midalor.sdk.internal.config.JsonSettingsLoader;
import co.midalor.sdk.internal.config.ManifestSettingsLoader;
import co.midalor.sdk.internal.dao.DaoMaster;
import co.midalor.sdk.internal.db.DbOpenHelper;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.sdk.internal.net.ServerType;
import co.midalor.sdk.internal.net.action.v2.CommonApiController;
import co.midalor.sdk.internal.net.action.v2.applications.ApplicationApiController;
import co.midalor.sdk.internal.net.action.v2.groups.GroupsApiController;
import co.midalor.sdk.internal.net.action.v2.me.MeApiController;
import co.midalor.sdk.internal.net.action.v2.users.UserApiController;
import co.midalor.sdk.internal.net.controllers.AbsApiController;
import co.midalor.sdk.internal.net.controllers.ManagersController;
import co.midalor.sdk.internal.net.servers.rave.RaveServer;
import co.midalor.sdk.internal.scheduler.RaveScheduler;
import co.midalor.sdk.ui.RaveSceneClient;
import co.midalor.sdk.ui.RaveSceneViewManager;
import co.midalor.util.logger.RaveLog;

import de.greenrobot.dao.AbstractDao;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

/**
 * System manager singleton.
 */
public class RaveSystemManager {
	private static final String TAG = "RaveSystemManager";

	/**
	 * Cleared by destroy, so the next getInstance call builds a fresh manager that has not been
	 * initialized.
	 */
	private static volatile RaveSystemManager mInstance = null;

	private static final Object mLock = new Object();

	private static final String DB_NAME = "rave-core-db";

	/**
	 * checkPermissions requires each of these to be granted to the app unless the
	 * SkipPermissionChecks setting is true.
	 */
	private static final String[] requiredAutoGrantPermissions = {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE"};

	private ManagersController mManagerController;

	private RaveMeManager mMeManager;
	private RaveUserManager mUserManager;
	private RaveCommonManager mCommonManager;
	private RaveGroupsApiManager mGroupsManager;
	private RaveApplicationManager mApplicationManager;
	private RaveServerGateway serverGateway;
	private RaveSessionMediator mMediator;
	private RaveScheduler scheduler;
	private RaveSceneViewManager sceneViewManager;
	private RaveSceneClient sceneClient;

	private RaveRootViewSource rootViewSource;
	private RaveDeviceIDManager deviceIdManager;
	private RaveCachePolicy cachePolicy;

	/**
	 * Reference to current activity.
	 */
	private Activity mCurrentActivity;

	/**
	 * Static and set only from outside through setIsInitializedInternal; init does not set it.
	 * onStart does nothing while it is false, and destroy resets it.
	 */
	private static boolean isInitializedInternal = false;

	private RaveSystemManager() {}

	/**
	 * The whole lookup runs under mLock, so concurrent first callers all receive the same
	 * instance.
	 */
	public static RaveSystemManager getInstance() {
		// Obtain lock here for thread safety.
		synchronized (mLock) {
			if (mInstance == null) {
				// Synchronize again, because double check is required here.
				synchronized (mLock) {
					mInstance = new RaveSystemManager();
				}
			}
			return mInstance;
		}
	}

	/**
	 * Each call opens a new helper on rave-core-db and returns a writable database; init calls it
	 * once per run.
	 */
	private SQLiteDatabase getSQLiteDatabase(Context context) {
		DbOpenHelper dbOpenHelper = new DbOpenHelper(context, DB_NAME, null);
		return dbOpenHelper.getWritableDatabase();
	}

	/**
	 * Both settings loaders must run before checkPermissions, which reads SkipPermissionChecks,
	 * and before the server URL is read. Init aborts with an exception if a required permission is
	 * missing.
	 */
	public void init(Context context, InputStream jsonInputStream) throws Exception {
		RaveLog.i(TAG, "Rave Social SDK 4.3.2-patch3 initializing on " + android.os.Build.MODEL + " API " + android.os.Build.VERSION.SDK_INT);

		mMediator = new RaveSessionMediator();
		mMediator.setContext(context);

		// The DAO session is kept on the mediator, which is how clearEntityCache and destroy reach
		// the database later.
		mMediator.setDaoSession(new DaoMaster(getSQLiteDatabase(context)).newSession());

		ManifestSettingsLoader defaultLoader = new ManifestSettingsLoader(context);
		defaultLoader.loadSettings();

		JsonSettingsLoader assetsLoader = new JsonSettingsLoader(context, jsonInputStream);
		assetsLoader.loadSettings();

		// Each missing permission has already been logged inside checkPermissions, so the
		// exception only points to the log.
		if (!checkPermissions(context)) {
			throw RaveException.exception("Required permissions not set in Android manifest.  Please check log for more info.");
		}

		// Check for required settings passed by the application
		RaveSettings.checkRequiredSettings();

		// If url ends in slash, remove it
		String serverUrl = RaveSettings.get(RaveSettings.General.ServerURL);
		if (serverUrl.endsWith("/")) {
			serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
			RaveSettings.set(RaveSettings.General.ServerURL, serverUrl);
		}

		// Must exist before the controllerRegistry calls below, because they do nothing while
		// mManagerController is null.
		mManagerController = new ManagersController(context.getApplicationContext());
		mMediator.setManagersController(mManagerController);
		mManagerController.getServiceManager().registerServerByType(ServerType.RAVE, new RaveServer(context));

		this.controllerRegistry(MeApiController.class);
		this.controllerRegistry(UserApiController.class);
		this.controllerRegistry(CommonApiController.class);
		this.controllerRegistry(GroupsApiController.class);
		this.controllerRegistry(ApplicationApiController.class);

		serverGateway = new RaveServerGateway(context);

		// Dropped so that the lazy getters rebuild these managers around the mediator created by
		// this init.
		mMeManager = null;
		mUserManager = null;
		mCommonManager = null;
		mGroupsManager = null;
		mApplicationManager = null;
		scheduler = null;
		// Device ID, config, scene view and cache policy objects are kept across re-inits. Only
		// the device ID manager is given the new context; an existing config manager keeps the
		// mediator it was built with.
		if (deviceIdManager == null) {
			deviceIdManager = new RaveDeviceIDManager(context);
			deviceIdManager.init();
		} else {
			deviceIdManager.setContext(context);
		}
		if (mConfigManager == null) {
			mConfigManager = new RaveConfigManager(context, mMediator);
		}
		if (sceneViewManager == null) {
			sceneViewManager = new RaveSceneViewManager(context);
		}
		if (cachePolicy == null) {
			cachePolicy = new RaveCachePolicy(context);
		}
		// Runs on every init, including when the policy object was kept from an earlier init.
		cachePolicy.onRaveInit();

		// A new scene client is made on each init; onStart and onStop start and stop it.
		sceneClient = new RaveSceneClient(context);
	}

	/**
	 * Clears all records in the cache table of the rave db.
	 * @param tableType	the entity class whose table is cleared
	 */
	public void clearEntityCache(Class<?> tableType) {
		// Looks up the DAO by entity class. If the session has none for that class (a null
		// result), nothing is deleted. mMediator is set only by init.
		AbstractDao<?, ?> dao = mMediator.getDaoSession().getDao(tableType);
		if(dao != null) {
			dao.deleteAll();
		}
	}

	public void setCurrentActivity(Activity activity) {
		mCurrentActivity = activity;
	}

	public Activity getCurrentActivity() {
		return mCurrentActivity;
	}

	/**
	 * Built on first request with the mediator current at that time; the getters below follow the
	 * same pattern.
	 */
	public RaveApplicationManager getApplicationManager() {
		if (mApplicationManager == null) {
			mApplicationManager = new RaveApplicationManager(mMediator);
		}
		return mApplicationManager;
	}

	public RaveCommonManager getCommonManager() {
		if (mCommonManager == null) {
			mCommonManager = new RaveCommonManager(mMediator);
		}
		return mCommonManager;
	}

	public RaveMeManager getMeManager() {
		if (mMeManager == null) {
			mMeManager = new RaveMeManager(mMediator);
		}
		return mMeManager;
	}
	
	public RaveScheduler getScheduler() {
		if (scheduler == null) {
			scheduler = new RaveScheduler();
		}
		return scheduler;
	}

	public RaveGroupsApiManager getGroupsApiManager() {
		if (mGroupsManager == null) {
			mGroupsManager = new RaveGroupsApiManager(mMediator);
		}
		return mGroupsManager;
	}

	/**
	 * Returns null before init has created the ManagersController; otherwise the lookup by class
	 * is delegated to it.
	 */
	public <T> T getRegisteredController(Class<T> controller) {
		if (mManagerController == null) {
			return null;
		}
		return mManagerController.getController(controller);
	}

	public RaveUserManager getUsersManager() {
		if (mUserManager == null) {
			mUserManager = new RaveUserManager(mMediator);
		}
		return mUserManager;
	}

	/**
	 * Does nothing when no ManagersController exists. Otherwise any reflection failure from
	 * addToRegistry propagates and aborts init.
	 */
	protected void controllerRegistry(Class<? extends AbsApiController<?>> clazz) throws IllegalArgumentException,
		NoSuchMethodException, InstantiationException, IllegalAccessException,
		InvocationTargetException, Exception {
		if (mManagerController != null) {
			mManagerController.addToRegistry(clazz);
		}
	}

	/**
	 * Checks that the {@code requiredAutoGrantPermissions} are defined in the application manifest.
	 * @param context	the Android context to use to check permissions.
	 */
	private static boolean checkPermissions(Context context) {

		if (RaveSettings.getAsBoolean(RaveSettings.Android.SkipPermissionChecks)) {
			return true;
		} else {
			String appPackageName = context.getPackageName();

			PackageManager pm = context.getPackageManager();
			boolean result = true;
			// The loop does not stop at the first failure, so every missing permission is logged.
			for (String permission : requiredAutoGrantPermissions) {
				if (pm.checkPermission(permission, appPackageName) != PackageManager.PERMISSION_GRANTED) {
					RaveLog.e(TAG, "Required permission: '" + permission + "' not granted. Please add this to AndroidManifest.xml");
					result = false;
				}
			}

			return result;
		}
	}

	public RaveServerGateway getServerGateway() {
		return serverGateway;
	}

	public RaveSessionMediator getMediator() {
		return mMediator;
	}

	public RaveConfigManager getConfigManager() {
		return mConfigManager;
	}

	public RaveSceneViewManager getSceneViewManager() {
		if (sceneViewManager == null) {
			// Fallback for when init has not built one. It takes the context from the mediator, so
			// init must have run.
			sceneViewManager = new RaveSceneViewManager(mMediator.getContext());
		}
		return sceneViewManager;
	}

	public RaveDeviceIDManager getDeviceIdManager() {
		if (deviceIdManager == null) {
			deviceIdManager = new RaveDeviceIDManager(mMediator.getContext());
		}
		return deviceIdManager;
	}

	public RaveCachePolicy getCachePolicy() {
		return cachePolicy;
	}

	private RaveConfigManager mConfigManager;

	/**
	 * Order: record the activity on the public manager, start the scene view, run any due
	 * scheduler tasks, then start the scene client.
	 */
	public void onStart(Activity activity) {
		if (isInitializedInternal()) {
			MidaLor.getManager().setCurrentActivity(activity);
	
			getSceneViewManager().onStart(activity);
	
			getScheduler().checkTasksAndExecute();
			
			sceneClient.start();
		}
	}

	public void onStop(Activity activity) {
	    Activity stored = getCurrentActivity();

	    // Example: A is current, B starts and becomes current, then A stops. The early return
	    // keeps the scene client running for B. The scene client and view are stopped only when
	    // the stopping activity is the stored one, or when either reference is null.
	    if (activity != null
	            && stored != null
	            && activity != stored) {
	    	// If an activity other than the current one is stopping, this is a transition to a new activity - exit now.
	        return;
	    }

		sceneClient.stop();
		
		getSceneViewManager().onStop();
	}

	public void setRootViewSource(RaveRootViewSource rootViewSource) {
		this.rootViewSource = rootViewSource;
	}

	public RaveRootViewSource getRootViewSource() {
		return rootViewSource;
	}

	/**
	 * Close errors are logged and swallowed so the singleton reset below always happens.
	 */
	public void destroy() {
		try {
			if (mMediator != null)
				mMediator.getDaoSession().getDatabase().close();
		} catch (Throwable t) {
			RaveLog.e(TAG, t.getMessage(), t);
		}

		// Only the static reference is cleared; the next getInstance creates a new instance that
		// needs init again.
		mInstance = null;
		isInitializedInternal = false;
	}

	public static void setIsInitializedInternal(boolean isInitializedInternal) {
		RaveSystemManager.isInitializedInternal = isInitializedInternal;
	}

	public static boolean isInitializedInternal() {
		return isInitializedInternal;
	}
}
