/*
 * Hosts the native game inside a NativeActivity and bridges it to Android services and several
 * SDKs: the bfg library, Facebook login and friends, LevelPlay rewarded ads, in-app purchases,
 * alarm-based local notifications and GL texture loading from assets. onCreate stores the activity
 * in the static _instance, and every static helper reaches the platform through that field, so
 * none of them work before onCreate has run. Lifecycle callbacks forward to bfgManager and
 * MCPurchaseController, and purchase calls are guarded on bfgManager being initialized.
 * loadTexture leaves its results in static fields that the size getters read afterwards.
 * Rewarded-ad setup waits for both policy consent and Rave readiness, whichever arrives last.
 */
package com.telvator.mcgooglef2p;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.UDIDManager;
import com.telvator.bfglib.bfgGdpr.bfgPolicyListener;
import com.telvator.bfglib.bfgLocalNotificationManager;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPush.bfgPushManager;
import com.telvator.bfglib.bfgScreenReceiver;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.deeplinking.bfgDeepLinkListener;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;
import com.unity3d.mediation.rewarded.LevelPlayReward;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends NativeActivity implements bfgDeepLinkListener {
    private static final String TAG = "MainActivity";
    public static String WifiMacAddress = null;
    /**
     * Replaced with a fresh random UUID on every onCreate, so its value changes each time the
     * activity is recreated.
     */
    public static String SerialID = null;
    /**
     * Set at the start of onCreate. Each static helper below dereferences it to get a Context, the
     * window or the UI thread.
     */
    private static MainActivity _instance = null;
    /**
     * Becomes true only when initScene reaches its end without an exception. tryInitScene resets
     * it to false when storage is short, and onTrimMemory skips resource cleanup while it is
     * false.
     */
    private static boolean isGameInited = false;
    /**
     * realWidth and realHeight hold the pixel size of the bitmap last uploaded by loadTexture,
     * including any power-of-two padding. width and height hold the image's logical size. All are
     * reset to zero at the start of each loadTexture call.
     */
    private static int realWidth = 0;
    private static int realHeight = 0;
    private static int width = 0;
    private static int height = 0;
    /**
     * GL texture name from the last loadTexture call; it stays 0 when loading fails.
     */
    private static int txtID = 0;
    /**
     * Created lazily by the first loadTexture call and read again by getAlpha.
     */
    private static ImageSizes imageSizes = null;
    /**
     * Counter behind addLocalNotification's ids. clearLocalNotifications cancels ids 1 through
     * this value and then resets it to 0.
     */
    private static int notificationId = 0;
    private static String _tryRegisterPlayhavenPushNotificationMessage = null;
    /**
     * Holds the last UDID accepted by TryUpdateBfgUDID and starts empty. getAuthBfgUDID returns
     * it.
     */
    private static String _MCbfgUdid = "";
    private static Window _currentWindow;
    private static boolean _isResume;
    private static Bundle savedState = null;
    /**
     * Created only inside initIronSource. The static rewarded-video accessors read it directly.
     */
    private static LevelPlayRewardedAd mRewardedAd;
    /**
     * _names and _ids are parallel arrays filled by friendRequest, so index i in both refers to
     * the same friend. friendName and friendId read them by index.
     */
    private static String[] _names;
    private static String[] _ids;
    private static String _facebookEmail = "";
    /**
     * Number of friends parsed by the last successful friendRequest. Any value above zero makes
     * friendRequest answer from the cached arrays. facebookLogout resets it so the next request
     * fetches again.
     */
    private static int _countFriends = 0;

    private static PowerManager.WakeLock _wakeLock;
    private CallbackManager _callbackManager;
    /**
     * Set before LevelPlay starts, so later calls to initIronSource do nothing.
     */
    private boolean mIronSourceReady = false;
    /**
     * Becomes true once bfg policies complete, whatever the player chose. It is one of the three
     * conditions initIronSource checks.
     */
    private boolean mIronSourceSetConsent = false;
    private boolean mRaveIsReady = false;
    private View _decorView;
    private BroadcastReceiver screenReceiver;

    static {
        // Runs when the class is first loaded, so the three native libraries are present before
        // onCreate and before any native call.
        System.loadLibrary("bfgCrypto");
        System.loadLibrary("bass");
        System.loadLibrary("mc");
    }

    /**
     * s2 and s3 are parsed as ints. A non-numeric value throws NumberFormatException, which the
     * catch below logs, and the event is dropped. A null _instance ends the same way.
     */
    public static void logCustomEvent(String s1, String s2, String s3, String s4, String s5, String s6, String s7) {
        try {
            new ExternalTools(_instance.getApplicationContext());
            ExternalTools.logCustomEvent(s1, Integer.parseInt(s2), Integer.parseInt(s3), s4, s5, s6, s7);
        } catch (Exception e) {
        	Log.e("NE", "logCustomEvent: " + (e.getMessage() == null? "logCustomEvent failed!" : e.getMessage()));
        }
    }

    /**
     * _instance and savedState are set before anything else so the static helpers and initScene
     * can use them. The window flag and permission request come before super.onCreate, and
     * hideNavigation relies on _decorView being captured above. tryInitScene runs last, once
     * Facebook's callback manager exists.
     */
    protected void onCreate(Bundle savedInstanceState) {
    	Log.d("MainActivity", "onCreate");

        _instance = this;
        savedState = savedInstanceState;
        _decorView = getWindow().getDecorView();

        WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiMan.getConnectionInfo();
        SerialID = UUID.randomUUID().toString();
        _currentWindow = getWindow();
        // Keeps the display awake while this window is visible.
        _currentWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        checkPermissions();
        super.onCreate(savedInstanceState);
        hideNavigation();
        initFacebook();

        tryInitScene();
    }

    /**
     * The screen on/off receiver is registered on every start and unregistered in onStop, so
     * registrations stay paired across start/stop cycles. bfgManager.start and the policy listener
     * follow the same pattern. The purchase controller is only started once bfgManager reports it
     * is initialized.
     */
    protected void onStart() {
        Log.d("MainActivity", "onStart");
        try {
            super.onStart();
            IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
            this.screenReceiver = new bfgScreenReceiver();
            registerReceiver(this.screenReceiver, screenStateFilter);
            bfgManager.start(this);
            bfgManager.addPolicyListener(mPolicyListener);
            if (bfgManager.isInitialized()) {
                MCPurchaseController.getInstance().onStart();
            }
        } catch (Exception e) {
            Log.e("NE", "MainActivity - onStart:" + (e.getMessage() == null ? "onStart failed!" : e.getMessage()));
        }
    }

    /**
     * isChangingConfigurations is true when the activity is being recreated, for example on
     * rotation. The purchase controller is paused only for a real pause.
     */
    protected void onPause() {
        Log.d("MainActivity", "onPause");
        try {
            super.onPause();
            bfgManager.pause(this);
            if (bfgManager.isInitialized() && !isChangingConfigurations()) {
                MCPurchaseController.getInstance().onPause();
            }
        } catch (Exception e) {
        	Log.e("NE", "MainActivity - onPause:" + (e.getMessage() == null? "onPause failed!" : e.getMessage()));
        }
    }

    /**
     * Only after bfgManager has initialized does this point bfgManager at this activity, resume it
     * and re-check Rave, which can start ad setup. On a real resume, as opposed to a configuration
     * change, purchases are resumed and prices are reloaded every time.
     */
    protected void onResume() {
        Log.d("MainActivity", "onResume");
        try {
            super.onResume();
            if (bfgManager.isInitialized()) {
                bfgManager.sharedInstance().setParentViewController(this);
                bfgManager.resume(this);
                updateRaveUI();
                if (!isChangingConfigurations()) {
                    MCPurchaseController.getInstance().onResume();
                    MCPurchaseController.getInstance().loadPrices();
                }
            }
        } catch (Exception e) {
        	Log.e("NE", "MainActivity - onResume:" + (e.getMessage() == null? "onResume failed!" : e.getMessage()));
        }
    }

    /**
     * Undoes onStart in reverse: the screen receiver is unregistered, bfgManager is stopped and
     * the policy listener is removed.
     */
    protected void onStop() {
        Log.d("MainActivity", "onStop");
        try {
            super.onStop();
            unregisterReceiver(this.screenReceiver);
            bfgManager.stop(this);
            bfgManager.removePolicyListener(mPolicyListener);
        } catch (Exception e) {
        	Log.e("NE", "MainActivity - onStop:" + (e.getMessage() == null? "onStop failed!" : e.getMessage()));
            super.onStop();
        }
    }

    /**
     * Notification observers are kept across configuration changes and removed only on a final
     * destroy. The purchase controller is destroyed in both cases.
     */
    protected void onDestroy() {
        Log.d("MainActivity", "onDestroy");
        try {
            if (!isChangingConfigurations()) {
                NSNotificationCenter center = NSNotificationCenter.defaultCenter();
                if (center != null) {
                    center.removeObserver(this);
                }
            }
            MCPurchaseController.getInstance().destroy();
            bfgManager.stop(this);
            bfgManager.removePolicyListener(mPolicyListener);
            super.onDestroy();
        } catch (Exception e2) {
        	Log.e("NE", "MainActivity - onDestroy:" + (e2.getMessage() == null? "onDestroy failed!" : e2.getMessage()));
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void onBackPressed() {
        super.onBackPressed();
        bfgManager.activityFinished(this);
    }

    /**
     * Cleanup runs only for trim levels of 10 and above, and only after the game has been
     * initialized. Lower levels, and calls before initScene finished, do nothing beyond the super
     * call.
     */
    public void onTrimMemory(int level) {
    	Log.d("MainActivity", "onTrimMemory");
        super.onTrimMemory(level);
        if (level >= 10) {
            try {
            	Log.d("MainActivity", "cleanResource");
                if (isGameInited) {
                    Callback.cleanResource();
                    return;
                }
            } catch (Exception e) {
                Log.e("NE", "MainActivity - onTrimMemory:" + (e.getMessage() == null? "onTrimMemory failed!" : e.getMessage()));
            }
        }
    }
    
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // When the window regains focus, the system bars are hidden again and both shown
        // notifications and pending alarms are cancelled.
        if (hasFocus) {
            hideNavigation();
            clearLocalNotifications();
        }
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The callback manager only exists once Facebook has been initialised
        if (_callbackManager != null) {
            _callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        MCPurchaseController.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * This bundle comes back in onCreate as savedState, which initScene then passes to
     * bfgManager.initializeWithActivity.
     */
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("firsttime", "no");
        super.onSaveInstanceState(outState);
    }

    public void finish() {
        super.finish();
        bfgManager.activityFinished(this);
    }

    /**
     * The menu is inflated, but returning false tells Android not to display it.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
    	Log.d("MainActivity", "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return false;
    }

    /**
     * Asks for both storage permissions with request code 0 when either check returns -1. When
     * both checks return anything else, nothing is requested.
     */
    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != -1 && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != -1) {
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
    }

    public static void onGameStart() {
    	Log.d("NE", "onApplicationStart");
        // Asks the purchase controller to restore earlier purchases when the game starts.
        MCPurchaseController.getInstance().restorePurchase();
    }

    /**
     * Called from initScene and again whenever the advertising-id notification arrives. The stored
     * value is replaced only when the string from UDIDManager is non-empty and differs from the
     * constant compared below. Otherwise the previous value stays.
     */
    private static void TryUpdateBfgUDID() {
        String bfgUdidTemp = UDIDManager.bfgUDID();
        Log.d("MainActivity", "TryUpdateBfgUDID: BfgUDID=" + bfgUdidTemp);
        if (!bfgUdidTemp.equals("0000000000000000000000000000000000000000") && !bfgUdidTemp.isEmpty()) {
            _MCbfgUdid = bfgUdidTemp;
            Log.d("MainActivity", "TryUpdateBfgUDID: BfgUDID=" + _MCbfgUdid);
        }
    }

    /**
     * Free bytes are computed as block size times available blocks in long arithmetic, then
     * divided by 1048576 into megabytes. For example, 4096-byte blocks with 256000 available give
     * 1,048,576,000 bytes, which is 1000 MB.
     */
    private static float megabytesAvailable(File f) {
        StatFs stat = new StatFs(f.getPath());
        return stat.getBlockSizeLong() * stat.getAvailableBlocksLong() / 1048576.0f;
    }

    /**
     * With enough free space the scene initializes at once. Otherwise the game stays marked
     * uninitialized, and the alert's button calls back here, so the check repeats until space is
     * found.
     */
    private void tryInitScene() {
    	Log.d("MainActivity", "tryInitScene");
        if (isFreeSpaceAvailable()) {
            initScene();
            return;
        }
        isGameInited = false;
        showFreeSpaceAlert();
    }

    /**
     * The order matters. The activity is registered and the deep-link listener set before
     * bfgManager initializes, and observers are added only if that initialization succeeded. The
     * observer selectors are method names given as strings, so renaming _bfgUDID_Updated,
     * _handlePushNotificationReceived or handlePushNotificationPayload silently stops delivery.
     * Any exception skips every later step, and isGameInited then stays false.
     */
    private void initScene() {
        try {
            bfgManager.activityCreated(_instance);
            bfgGameReporting.sharedInstance().setDeepLinkListener(this);
            bfgManager.initializeWithActivity(_instance, savedState);
            bfgManager.addPauseResumeDelegate(bfgPauseResumeDelegate.getInstance());
            if (bfgManager.isInitialized()) {
                bfgLocalNotificationManager.sharedInstance().cancelNotification(0L);
                NSNotificationCenter.defaultCenter().addObserver(_instance, "_bfgUDID_Updated", "BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE", null);
                NSNotificationCenter.defaultCenter().addObserver(this, "_handlePushNotificationReceived", "NOTIFICATION_PUSH_RECEIVED", null);
                NSNotificationCenter.defaultCenter().addObserver(this, "handlePushNotificationPayload", "BFG_OPENED_VIA_PUSH", null);
            } else {
                Log.d("MainActivity", "Attempting to add observer, but bfgManager not initialized.");
            }
            bfgRave.sharedInstance().setDelegate(new MCRaveLoginDelegate());
            bfgRave.sharedInstance().listenForRaveReady(new bfgRave.RaveReadyListener() {
                // Rave readiness is one of the conditions for ad setup. updateRaveUI re-checks the
                // other conditions.
                public void onComplete(String raveId) {
                    MainActivity.this.mRaveIsReady = true;
                    MainActivity.this.updateRaveUI();
                }
            });
            // Push registration happens only while the "first_launch" setting reads false, which
            // is also the default when it is unset.
            if (!bfgSettings.getBoolean("first_launch", false)) {
                bfgPushManager.registerForPushNotifications();
            }
            TryUpdateBfgUDID();
            MCPurchaseController.getInstance().startPurchasingService(_instance);
            getPackageName();
            isGameInited = true;
        } catch (Exception e) {
        	Log.e("NE", "MainActivity - initScene: " + (e.getMessage() == null? "failed!" : e.getMessage()));
        }
    }

    /**
     * Starts ad setup only when Rave is ready and has a current id. initIronSource also requires
     * policy consent and that setup has not started yet.
     */
    private void updateRaveUI() {
        if (mRaveIsReady && bfgRave.sharedInstance().currentRaveId() != null) {
            initIronSource();
        }
    }

    /**
     * The threshold is 700 MB of free space on the data partition. Exactly 700 MB passes.
     */
    private boolean isFreeSpaceAvailable() {
        return !(megabytesAvailable(Environment.getDataDirectory()) < 700);
    }

    /**
     * The dialog cannot be dismissed with Back, so its button is the only way out. The button
     * re-runs tryInitScene, which shows another dialog if space is still short.
     */
    private void showFreeSpaceAlert() {
    	Log.d("MainActivity", "showFreeSpaceAlert");
        runOnUiThread(new Runnable() {
            public void run() {
                String title = MainActivity.this.getString(R.string.free_space_title);
                String body = MainActivity.this.getString(R.string.free_space_message);
                String button = MainActivity.this.getString(R.string.free_space_button);
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity._instance);
                builder.setTitle(title);
                builder.setMessage(body);
                builder.setNegativeButton(button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	Log.d("MainActivity", "showFreeSpaceAlert: try re-init");
                        MainActivity.this.tryInitScene();
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
            }
        });
    }

    public static boolean isGameInited() {
        return isGameInited;
    }

    /**
     * The id is incremented before use, so ids start at 1, which matches the range
     * clearLocalNotifications cancels. The id is sent with the broadcast and also serves as the
     * PendingIntent request code.
     */
    public static void addLocalNotification(String text, int delay) {
        try {
        	Log.d("MainActivity", "addLocalNotification");
            notificationId++;
            Intent notificationIntent = new Intent(_instance, AlarmReceiver.class);
            notificationIntent.putExtra("title", _instance.getString(R.string.app_name));
            notificationIntent.putExtra("text", text);
            notificationIntent.putExtra("id", notificationId);
            // The id doubles as the request code, giving each alarm its own PendingIntent instead
            // of replacing the previous one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(_instance, notificationId, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Calendar firingCal = Calendar.getInstance();
            // delay is in seconds. For example, 3600 schedules the alarm 3,600,000 ms from now.
            // The multiplication happens in int before the cast, so delays above 2,147,483 seconds
            // wrap around.
            firingCal.setTimeInMillis(firingCal.getTimeInMillis() + ((long)(delay * 1000)));
            ((AlarmManager) _instance.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, firingCal.getTimeInMillis(), pendingIntent);
            Log.d("MainActivity", "addLocalNotification (" + notificationId + "): " + text);
        } catch (Exception e) {
        	Log.e("MainActivity", "addLocalNotification: " + (e.getMessage() == null? e.getCause().toString() : e.getMessage()));
        }
    }

    public static void cancelAllLocalNotifications() {
        clearLocalNotifications();
    }

    /**
     * Sends the player to the launcher without finishing this activity, so the game stays in its
     * task.
     */
    public static void goHome() {
        try {
            Intent startMain = new Intent("android.intent.action.MAIN");
            startMain.addCategory("android.intent.category.HOME");
            // The home screen opens in its own task.
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _instance.startActivity(startMain);
        } catch (Exception e) {
        	Log.e("NE", "goHome:" + (e.getMessage() == null? "goHome failed!" : e.getMessage()));
        }
    }

    /**
     * Exceptions from the purchase controller are logged here and not passed back to the caller.
     */
    public static void startPurchase(String productId) {
    	Log.d("MainActivity", "startPurchase");
        try {
            MCPurchaseController.getInstance().beginPurchase(productId);
        } catch (Exception e) {
        	Log.e("NE", "startPurchase:" + (e.getMessage() == null? "startPurchase failed!" : e.getMessage()));
        }
    }

    public static void loadPrices() {
    	Log.d("MainActivity", "loadPrices");
        try {
            MCPurchaseController.getInstance().loadPrices();
        } catch (Exception e) {
        	Log.e("NE", "loadPrices:" + (e.getMessage() == null? "loadPrices failed!" : e.getMessage()));
        }
    }

    /**
     * Opens the URL in bfgManager's own browser view rather than through an Android intent.
     */
    public static void openURL(String url) {
        bfgManager.sharedInstance().showWebBrowser(url);
    }

    public static void openAppStore() {
        String myPackageName = _instance.getApplicationContext().getPackageName();
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + myPackageName));
        // FLAG_ACTIVITY_NEW_TASK is required here because the activity is started from the
        // application context rather than from this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _instance.getApplicationContext().startActivity(intent);
    }

    public static void showPrivacy() {
        bfgManager.sharedInstance().showPrivacy();
    }

    public static void showTerms() {
        bfgManager.sharedInstance().showTerms();
    }

    public static void showSupport() {
        bfgManager.sharedInstance().showSupport();
    }

    /**
     * The id must be a decimal long. Long.parseLong throws NumberFormatException for anything
     * else, and this method does not catch it.
     */
    public static void setUserId(String uid) {
        bfgManager.sharedInstance().setUserID(Long.parseLong(uid));
    }

    /**
     * The login result comes back through onActivityResult into the callback manager, and then to
     * the callback registered in initFacebook.
     */
    public static void facebookLogin() {
        _instance.facebookLoginNonStatic();
    }

    /**
     * Resetting the count makes the next friendRequest fetch from the Graph API again. The old
     * names and ids stay in their arrays until then.
     */
    public static void facebookLogout() {
        LoginManager.getInstance().logOut();
        _countFriends = 0;
    }

    /**
     * Logged in means that an access token currently exists, whether or not a profile has loaded.
     */
    public static boolean facebookIsLogged() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    public static void getInvitableFriends() {
    }

    public static void sendFacebookInvites(String[] friendsIds) {
    }

    /**
     * Returns an empty string when there is no token or no profile loaded yet.
     */
    public static String getFacebookName() {
        Profile profile = Profile.getCurrentProfile();
        if (facebookIsLogged() && profile != null) {
            return profile.getName();
        }
        return "";
    }

    public static String getFacebookId() {
        try {
            if (facebookIsLogged() && Profile.getCurrentProfile() != null) {
                return Profile.getCurrentProfile().getId();
            }
        } catch (Exception e) {
        	Log.e("NE", "getFacebookId, message: " + e.getMessage());
        }
        return "";
    }

    /**
     * Filled in asynchronously by the profile request after a successful login. It stays empty
     * until that completes and is not cleared by facebookLogout.
     */
    public static String getFacebookEmail() {
        return _facebookEmail;
    }

    /**
     * The request is built on the UI thread. A cached list, meaning a count above zero, answers
     * true at once. Otherwise the friends request runs asynchronously and reports through
     * Callback.friendCompletedResult.
     */
    public static void friendRequest() {
        _instance.runOnUiThread(new Runnable() {
            public void run() {
            	Log.d("Facebook_debug", "friendRequest.run - countFriends=" + MainActivity._countFriends);
                if (MainActivity._countFriends > 0) {
                	Log.d("Facebook_debug", "friendRequest.run - countFriends > 0");
                    Callback.friendCompletedResult(true);
                    return;
                }
                GraphRequest r = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
                    public void onCompleted(JSONArray jsonArray, GraphResponse graphResponse) {
                        try {
                            JSONObject friendsArray = graphResponse.getJSONObject();
                            // A response without a summary object throws here. The previous names,
                            // ids and count are left untouched and a failure result is sent.
                            friendsArray.getJSONObject("summary");
                            JSONArray value = friendsArray.getJSONArray("data");
                            // The count grows one entry at a time, so a failure partway through
                            // leaves it at the number of fully parsed friends. For example, with
                            // three entries where the second lacks "id", _names[0], _ids[0] and
                            // _names[1] are set, the count stays at 1, and the result is false.
                            MainActivity._countFriends = 0;
                            MainActivity._names = new String[value.length()];
                            MainActivity._ids = new String[value.length()];
                            int i = 0;
                            while (i < value.length()) {
                                JSONObject obj = value.getJSONObject(i);
                                MainActivity._names[i] = obj.getString("name");
                                MainActivity._ids[i] = obj.getString("id");
                                i++;
                                MainActivity._countFriends++;
                            }
                            Callback.friendCompletedResult(true);
                        } catch (Exception e) {
                            Log.d("NE", "friendRequest error: " + e.getMessage());
                            Callback.friendCompletedResult(false);
                        }
                    }
                });
                r.executeAsync();
            }
        });
    }

    /**
     * An index outside the arrays throws inside the try, and the method returns an empty string
     * instead.
     */
    public static String friendName(int i) {
        try {
            Log.d("Facebook_debug", "friendName - i=" + i + ", names.length=" + _names.length + ", names[i]=" + _names[i]);
            return _names[i];
        } catch (Exception e) {
            Log.e("Facebook_debug", "friendName - i="+i+", names.length="+_names.length+" - exection: " + e.getMessage());
            return "";
        }
    }

    /**
     * Same pattern as friendName: an out-of-range index returns an empty string.
     */
    public static String friendId(int i) {
        try {
        	Log.d("Facebook_debug", "friendId - i="+i+", ids.length="+_ids.length);
            return _ids[i];
        } catch (Exception e) {
        	Log.e("Facebook_debug", "friendId - i="+i+", ids.length="+_ids.length+" - exection: " + e.getMessage());
            return "";
        }
    }

    /**
     * Called once from onCreate before tryInitScene. A single login callback is registered for the
     * activity's lifetime, and every outcome ends in facebookCheckStatus so the game always hears
     * back.
     */
    private void initFacebook() {
        FacebookSdk.sdkInitialize(getApplicationContext());
        this._callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(this._callbackManager, new FacebookCallback<LoginResult>() {
            public void onSuccess(LoginResult loginResult) {
            	Log.d("NE", "Facebook: onSuccess");
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            MainActivity._facebookEmail = object.getString("email");
                        } catch (JSONException e) {
                            Log.e("NE", "GraphRequest.onCompleted error: " + e.getMessage());
                        }
                    }
                });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email,gender,birthday");
                request.setParameters(parameters);
                // The profile request is asynchronous and facebookCheckStatus runs right after it
                // starts, so the game can get its result before _facebookEmail is filled.
                request.executeAsync();
                MainActivity.this.facebookCheckStatus();
            }

            public void onCancel() {
            	Log.d("NE", "Facebook: onCancel");
                MainActivity.this.facebookCheckStatus();
            }

            public void onError(FacebookException e) {
                Log.e("NE", "Facebook: onError: " + e.getMessage());
                MainActivity.this.facebookCheckStatus();
            }
        });
    }

    /**
     * Requests the email, public profile and friends-list read permissions the later Graph calls
     * depend on.
     */
    public void facebookLoginNonStatic() {
        List<String> permissions = new ArrayList<>();
        permissions.add("email");
        permissions.add("public_profile");
        permissions.add("user_friends");
        LoginManager.getInstance().logInWithReadPermissions(this, permissions);
    }

    /**
     * Reports login state from the current token, not from the callback that triggered it. A
     * cancel while an earlier token still exists therefore reports true.
     */
    private void facebookCheckStatus() {
        try {
            if (facebookIsLogged()) {
                Callback.facebookResult(true);
            } else {
                Callback.facebookResult(false);
            }
        } catch (Exception e) {
            Log.e("NE", "facebookCheckStatus: message: " + e.getMessage());
        }
    }

    public static void playhavenPlacement(String placement) {
        bfgGameReporting.sharedInstance().logCustomPlacement(placement);
    }

    public static void earnAchievement(String achievementId, float progress) {
        // Only logs the achievement id with its fixed prefix and the progress. Nothing is sent
        // anywhere.
        Log.d("NE", "earnAchievement achiveId=midnightcastleaapltabletF2P_" + achievementId + " progress:" + progress);
    }

    public static String getBfgudid() {
        return "";
    }

    /**
     * Once a stored flag of 1 is found, nothing is shown. Only the OK button writes that flag.
     * "Later" or Back leave it unset, so the next call shows the dialog again. The message goes
     * into a static field so the UI-thread runnable reads the most recent text.
     */
    public static void tryRegisterPushNotifications(String msg) {
        int isRegistered = _instance.getApplicationContext().getSharedPreferences("MidnightCastlePreferences", 0).getInt("isPlayhavenPushNotificationsRegistered", 0);
        Log.d("NE", "tryRegisterPushNotifications alreadyRegistered=" + isRegistered + " msg:" + msg);
        if (isRegistered != 1) {
            _tryRegisterPlayhavenPushNotificationMessage = msg;
            _instance.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity._instance);
                    builder.setTitle("");
                    builder.setMessage(MainActivity._tryRegisterPlayhavenPushNotificationMessage);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d("NE", "tryRegisterPushNotifications OK");
                            SharedPreferences.Editor editor = MainActivity._instance.getApplicationContext().getSharedPreferences("MidnightCastlePreferences", 0).edit();
                            editor.putInt("isPlayhavenPushNotificationsRegistered", 1);
                            editor.apply();
                        }
                    });
                    builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d("NE", "tryRegisterPushNotifications Later");
                        }
                    });
                    builder.setCancelable(true);
                    builder.create().show();
                }
            });
        }
    }

    public static String getParadigm() {
        // AND with 15 keeps the low four bits of screenLayout. Values 1 to 4 map to size names,
        // and anything else, including 0, gives "undefined".
        int screenLayout = _instance.getApplicationContext().getResources().getConfiguration().screenLayout & 15;
        switch (screenLayout) {
            case 1:
                return "small";
            case 2:
                return "normal";
            case 3:
                return "large";
            case 4:
                return "xlarge";
            default:
                return "undefined";
        }
    }

    public static String getOrientation() {
        // Only the values 1, 2 and 3 are named; any other orientation value returns "undefined".
        int orientation = _instance.getApplicationContext().getResources().getConfiguration().orientation;
        switch (orientation) {
            case 1:
                return "portrait";
            case 2:
                return "landscape";
            case 3:
                return "square";
            default:
                return "undefined";
        }
    }

    /**
     * When ImageSizes has an entry for the file, its width and height become the logical size.
     * Otherwise the loaded bitmap is padded up to power-of-two sides at the top-left. For example,
     * a 300×200 image becomes a 512×256 bitmap, with width 300, height 200, realWidth 512 and
     * realHeight 256. The GL calls act on the context current on the calling thread. A missing
     * image returns 0 with every size reset to zero.
     */
    public static long loadTexture(String filename) {
        Bitmap image;
        if (imageSizes == null) {
            AssetManager mngr = _instance.getApplicationContext().getAssets();
            imageSizes = new ImageSizes(mngr);
        }
        realHeight = 0;
        realWidth = 0;
        height = 0;
        width = 0;
        txtID = 0;
        ImageSizes.Size size = imageSizes.getImageSize(filename);
        if (size != null) {
            image = loadImage(filename, size.loadingBitmap);
            width = size.width;
            height = size.height;
        } else {
            image = loadImage(filename);
            if (image != null) {
                width = image.getWidth();
                height = image.getHeight();
                if (getNearestPOT(width) != width || getNearestPOT(height) != height) {
                    int widthPOT = getNearestPOT(width);
                    int heightPOT = getNearestPOT(height);
                    Bitmap potImage = Bitmap.createBitmap(widthPOT, heightPOT, Bitmap.Config.ARGB_8888);
                    new Canvas(potImage).drawBitmap(image, 0.0f, 0.0f, null);
                    image.recycle();
                    image = potImage;
                }
            }
        }
        if (image == null) {
            Log.e("Helper", "Failed to load texture " + filename);
            width = height = 0;
            return (long) txtID;
        }
        realWidth = image.getWidth();
        realHeight = image.getHeight();
        // One texture name is generated, bound, configured and then returned to the caller as a
        // long.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        txtID = textures[0];
        GLES20.glBindTexture(3553, txtID);
        GLES20.glTexParameteri(3553, 10241, 9729);
        GLES20.glTexParameteri(3553, 10240, 9729);
        GLES20.glTexParameteri(3553, 10242, 33071);
        GLES20.glTexParameteri(3553, 10243, 33071);
        if (image.hasAlpha()) {
            int[] pixels = new int[(realWidth * realHeight)];
            image.getPixels(pixels, 0, realWidth, 0, 0, realWidth, realHeight);
            // Swap the red and blue channels so the ARGB pixels upload as RGBA
            for (int i = 0; i < pixels.length; i++) {
                int pixel = pixels[i];
                // Each pixel keeps its alpha and green bytes while the red and blue bytes trade
                // places. For example, 0x80112233 becomes 0x80332211.
                pixels[i] = (pixel >> 16) & 255 | ((pixel & 255) << 16) | (-16711936 & pixel);
            }
            GLES20.glTexImage2D(3553, 0, 6408, realWidth, realHeight, 0, 6408, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
        } else {
            // Bitmaps without alpha are uploaded directly by GLUtils, with no per-pixel copy.
            GLUtils.texImage2D(3553, 0, image, 0);
        }
        // The bitmap is recycled once GL holds its own copy, so the returned id is the only handle
        // left.
        image.recycle();
        return (long) txtID;
    }

    public static Bitmap loadImage(String filename) {
        return loadImage(filename, null);
    }

    /**
     * Returns null instead of throwing when the asset cannot be opened. loadImage uses that null
     * as "not found".
     */
    public static InputStream createImageStream(String file) {
        AssetManager mngr = _instance.getApplicationContext().getAssets();
        try {
            return mngr.open(file);
        } catch (IOException e) {
        	Log.e("NE", "createImageStream msg:" + e.getMessage());
            return null;
        }
    }

    /**
     * Tries "<name>.png" first, then "<name>.jpg". inScaled is false so the decoded size matches
     * the file and not the screen density. The result is null when neither file opens, or when
     * BitmapFactory cannot decode the stream.
     */
    public static Bitmap loadImage(String filename, Bitmap sourceBitmap) {
        Bitmap image = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        InputStream stream = createImageStream(filename + ".png");
        if (stream == null) {
            stream = createImageStream(filename + ".jpg");
            if (stream == null) {
                Log.e("NE", "Failed to open " + filename);
                return null;
            }
        }
        image = BitmapFactory.decodeStream(stream, null, options);
        try {
            stream.close();
        } catch (IOException e) {
            Log.e("NE", "loadImage close msg:" + e.getMessage());
        }
        return image;
    }

    /**
     * imageSizes is created only inside loadTexture, so this relies on loadTexture having run at
     * least once. The result is null when the image is missing or has no alpha. Otherwise it holds
     * one alpha byte per pixel in row order, for example 8 bytes for a 4×2 image, with values
     * above 127 appearing negative as Java bytes.
     */
    public static byte[] getAlpha(String filename) {
        int maskWidth;
        int maskHeight;
        ImageSizes.Size size = imageSizes.getImageSize(filename);
        Bitmap image = loadImage(filename);
        if (image == null || !image.hasAlpha()) {
            return null;
        }
        if (size != null) {
            maskWidth = size.width;
            maskHeight = size.height;
        } else {
            maskWidth = image.getWidth();
            maskHeight = image.getHeight();
        }
        int[] pixels = new int[maskWidth * maskHeight];
        image.getPixels(pixels, 0, maskWidth, 0, 0, maskWidth, maskHeight);
        byte[] buff = new byte[pixels.length];
        for (int i = 0; i < buff.length; i++) {
            buff[i] = (byte) Color.alpha(pixels[i]);
        }
        return buff;
    }

    /**
     * realWidth, realHeight, width and height describe the most recent loadTexture call and are
     * overwritten by the next one.
     */
    public static int getRealWidth() {
        return realWidth;
    }

    public static int getRealHeight() {
        return realHeight;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    public static void sleepLock(boolean b) {
    }

    /**
     * Reflects the last parsed friends list. It returns 0 after logout or before any fetch.
     */
    public static int friendsCount() {
        return _countFriends;
    }

    /**
     * Builds "<obb dir>/main.<versionCode>.<package name>.obb". For example, version code 42 gives
     * main.42.com.telvator.mcgooglef2p.obb. It returns an empty string when the package info
     * cannot be read.
     */
    public static String getObbFilePath() {
        try {
            Context context = _instance.getApplicationContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String path = context.getObbDir().getAbsolutePath() + "/" + "main" + "." + pInfo.versionCode + "." + context.getPackageName() + ".obb";
            return path;
        } catch (Exception e) {
        	Log.e("NE", "getObbFilePath:" + (e.getMessage() == null? "getObbFilePath failed!" : e.getMessage()));
            return "";
        }
    }

    /**
     * Doubles from 1 until the value reaches the dimension, giving the smallest power of two at or
     * above it. 300 gives 512, 256 stays 256, and 0 or negative inputs give 1.
     */
    private static int getNearestPOT(int dimension) {
        int potDimension = 1;
        while (dimension > potDimension) {
            potDimension *= 2;
        }
        return potDimension;
    }

    /**
     * Returns bytes, not megabytes. Both factors are cast to long before multiplying so large
     * partitions do not overflow int.
     */
    public static long hasFreeSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return ((long) stat.getBlockSize()) * ((long) stat.getAvailableBlocks());
    }

    /**
     * Returns the default locale's language code. "en" is the fallback when no locales are
     * available or the lookup throws.
     */
    public static String getLang() {
        try {
            if (Locale.getAvailableLocales().length > 0) {
                return Locale.getDefault().getLanguage();
            }
            return "en";
        } catch (Exception e2) {
        	Log.e("NE", "getLang:" + (e2.getMessage() == null? "getLang failed!" : e2.getMessage()));
            return "en";
        }
    }

    /**
     * The caller chooses the id here, so calling again with the same id reschedules that one
     * notification instead of adding another.
     */
    static void updateLocalNotification(String text, int delay, int id) {
        _instance.setLocalNotification(text, delay, id);
    }

    private void setLocalNotification(String text, int delay, int id) {
        try {
        	Log.d("MainActivity", "setLocalNotification");
            Intent notificationIntent = new Intent(this, AlarmReceiver.class);
            notificationIntent.putExtra("title", getString(R.string.app_name));
            notificationIntent.putExtra("text", text);
            notificationIntent.putExtra("id", id);
            // With FLAG_UPDATE_CURRENT, reusing an id replaces the text on the existing
            // PendingIntent, and AlarmManager.set replaces its alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Calendar firingCal = Calendar.getInstance();
            firingCal.setTimeInMillis(firingCal.getTimeInMillis() + ((long)(delay * 1000)));
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, firingCal.getTimeInMillis(), pendingIntent);
            Log.d("MainActivity", "setLocalNotification (" + id + "): " + text);
        } catch (Exception e2) {
        	Log.e("MainActivity", "setLocalNotification: " + (e2.getMessage() == null? e2.getCause().toString() : e2.getMessage()));
        }
    }

    /**
     * Rebuilds a PendingIntent with the same target class and request code. Intent matching
     * ignores extras, so this matches the one created when the alarm was set. The shown
     * notification with the same id is cancelled as well.
     */
    private void cancelLocalNotification(int id) {
    	Log.d("MainActivity", "cancelLocalNotification");
        try {
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(this, id, new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE));
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
        } catch (Exception e) {
        	Log.e("MainActivity", "cancelLocalNotification: " + (e.getMessage() == null? e.getCause().toString(): e.getMessage()));
        }
    }

    /**
     * Removes every shown notification first, then cancels alarms 1 through notificationId and
     * resets the counter. For example, after three addLocalNotification calls, alarms 1, 2 and 3
     * are cancelled and the next add reuses id 1.
     */
    static void clearLocalNotifications() {
    	Log.d("MainActivity", "clearLocalNotifications");
        ((NotificationManager) _instance.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        for (int i = 1; i <= notificationId; i++) {
            _instance.cancelLocalNotification(i);
        }
        notificationId = 0;
    }

    /**
     * Called both from updateRaveUI and from the policy listener. Whichever call finds all three
     * conditions true starts setup, and mIronSourceReady blocks every later attempt. The Rave id
     * becomes the ad user id.
     */
    private void initIronSource() {
        if (!this.mIronSourceReady && this.mIronSourceSetConsent && this.mRaveIsReady) {
            this.mIronSourceReady = true;

        	String appKey = getString(R.string.iron_source_app_id);

            LevelPlayInitRequest.Builder initRequest = new LevelPlayInitRequest.Builder(appKey)
                    .withUserId(bfgRave.sharedInstance().currentRaveId());

            LevelPlay.init(this.getApplicationContext(), initRequest.build(), new LevelPlayInitListener() {
                @Override
                public void onInitFailed(LevelPlayInitError error) {
                    Log.d("MainActivity", "LevelPlay:onInitFailed");
                }

                @Override
                public void onInitSuccess(LevelPlayConfiguration configuration) {
                    // After a successful init, the rewarded ad held in mRewardedAd starts loading.
                    // Nothing is retried on init failure.
                    mRewardedAd.loadAd();
                }
            });

            mRewardedAd = new LevelPlayRewardedAd(getString(R.string.iron_source_ad_unit_key));

            mRewardedAd.setListener(new LevelPlayRewardedAdListener() {
                @Override
                public void onAdLoaded(LevelPlayAdInfo iAdInfo) {
                    Log.d("MainActivity", "LevelPlay:onAdLoaded");
                }

                @Override
                public void onAdLoadFailed(LevelPlayAdError iError) {
                    Log.d("MainActivity", "LevelPlay:onAdLoadFailed");
                }

                @Override
                public void onAdDisplayed(LevelPlayAdInfo iAdInfo) {
                    Log.d("MainActivity", "LevelPlay:onAdDisplayed");
                }

                @Override
                public void onAdRewarded(LevelPlayReward iReward, LevelPlayAdInfo iAdInfo) {
                    Log.d("MainActivity", "LevelPlay:onAdRewarded");
                }

                @Override
                public void onAdDisplayFailed(LevelPlayAdError iError, LevelPlayAdInfo iAdInfo) {
                    Log.d("MainActivity", "LevelPlay:onAdDisplayFailed");
                }

                @Override
                public void onAdClicked(LevelPlayAdInfo iAdInfo) {
                    Log.d("MainActivity", "LevelPlay:onAdClicked");
                }

                @Override
                public void onAdClosed(LevelPlayAdInfo iAdInfo) {
                	// Every close is reported to the game with true, whether or not onAdRewarded
                	// fired before it.
                	Callback.onRewardedVideoAdClosed(true);
                }

                @Override
                public void onAdInfoChanged(LevelPlayAdInfo iAdInfo) {
                    Log.d("MainActivity", "LevelPlay:onAdInfoChanged");
                }
            });
        }
    }

    public static boolean isRewardedVideoAvailable() {
    	// Reads mRewardedAd, which exists only after initIronSource has passed its checks.
    	return mRewardedAd.isAdReady();
    }

    public static void showRewardedVideo() {
    	// When no ad is ready, nothing happens and no callback reaches the game.
    	if (mRewardedAd.isAdReady()) {
    		mRewardedAd.showAd(_instance);
    	}
    }

    public static void logRewardedVideoSeen(String videoName) {
    	Log.d("MainActivity", "logRewardedVideoSeen " + videoName);
        // Reports the view to bfg reporting under the fixed provider name.
        bfgGameReporting.sharedInstance().logRewardedVideoSeenWithProvider("ironSource", videoName);
    }

    /**
     * Reached by name through the NSNotificationCenter observer added in initScene. It re-reads
     * the UDID once the advertising id becomes available.
     */
    public void _bfgUDID_Updated(NSNotification notification) {
        TryUpdateBfgUDID();
    }

    // Immersive sticky full screen with hidden navigation and status bars
    public void hideNavigation() {
        _decorView.setSystemUiVisibility(3846);
    }

    public static String getAuthBfgUDID() {
    	Log.d("NE", "getAuthBfgUDID BfgUDID=" + _MCbfgUdid);
        return _MCbfgUdid;
    }

    public void _handlePushNotificationReceived(NSNotification notification) {
    	Log.d("MainActivity", "bfgPush - Received bfgPushManager.NOTIFICATON_PUSH_RECEIVED");
    }

    public void _handleOpenViaPushNotification(NSNotification notification) {
    	Log.d("MainActivity", "bfgPush - Received bfgPushManager.BFG_OPENED_VIA_PUSH_NOTIFICATION");
    }

    public void handlePushNotificationPayload(NSNotification notification) {
        // The notification's object is expected to be a Bundle. A null payload is skipped.
        Bundle bundle = (Bundle) notification.getObject();
        if (bundle != null) {
        	Log.d(getLocalClassName(), "Payload received from push notification: " + bundle.toString());
        }
    }

    public void onDeepLinkReceived(String deeplink, Map<String, String> conversionData, String deepLinkError) {
        // deeplink and deepLinkError are dereferenced without null checks. When the link is empty
        // the error is logged instead, and conversion data is logged whenever present.
        if (!deeplink.isEmpty()) {
        	Log.d(getLocalClassName(), "Deep link received: \n" + deeplink);
        } else if (!deepLinkError.isEmpty()) {
        	Log.d(getLocalClassName(), "Deep link retrieve error: " + deepLinkError + " from UA tracking provider");
        }
        if (conversionData != null) {
        	Log.d(getLocalClassName(), "onDeepLinkReceived: conversion data: " + conversionData + " from UA tracking provider");
        }
    }

    /**
     * Of these callbacks, only a completed login triggers updateRaveUI, which can start ad setup.
     * The others only log.
     */
    private class MCRaveLoginDelegate implements bfgRave.bfgRaveDelegate {
        public void bfgRaveUserLoginError(Exception e) {
        }

        public void bfgRaveSignInCancelled() {
            Log.d("bfgRave", "Sign in cancelled (SDK)");
        }

        public void bfgRaveSignInSucceeded() {
            Log.d("bfgRave", "Signed in (SDK)");
        }

        public void bfgRaveUserDidLogin(bfgRave.LoginDetails details) {
            Log.d("bfgRave", "Logged in (SDK)");
            MainActivity.this.updateRaveUI();
        }

        public void bfgRaveSignInFailedWithError(Exception e) {
            Log.d("bfgRave", "Sign in failed with error (SDK): " + e.getMessage());
        }

        public void bfgRaveUserDidLogout() {
            Log.d("bfgRave", "Logged out (SDK)");
        }

        public void bfgRaveProfileFailedWithError(Exception e) {
            Log.d("bfgRave", "Profile failed with error (SDK): " + e.getMessage());
        }

        public void bfgRaveProfileSucceeded() {
            Log.d("bfgRave", "Profile view succeeddd (SDK)");
        }

        public void bfgRaveProfileCanceled() {
            Log.d("bfgRave", "Profile view canceled (SDK)");
        }

        public void bfgRaveChangeDisplayNameDidSucceed() {
            Log.d("bfgRave", "Display name changed successfully (SDK)");
        }

        public void bfgRaveChangeDisplayNameDidFailWithError(Exception e) {
            Log.d("bfgRave", "Display name change failed with error (SDK): " + e.getMessage());
        }

        public void bfgRaveSignInCOPPAResult(boolean underage) {
            Log.d("bfgRave", "COPPA result (SDK)");
        }
    }

    /**
     * Added in onStart and removed in onStop and onDestroy. It only hears policy events while the
     * activity is started.
     */
    private bfgPolicyListener mPolicyListener = new bfgPolicyListener() {
        public void willShowPolicies() {
        	Log.d("MainActivity", "Policies are being shown");
        }

        public void onPoliciesCompleted() {
        	Log.d("MainActivity", "Policies have been completed");
            bfgManager.sharedInstance();
            // The targeted-ads choice is only logged. The consent flag below is set either way, so
            // it records that policies finished, not what was accepted.
            String resultString = "3rd Party Targeted Ads are " + (bfgManager.didAcceptPolicyControl("THIRDPARTYTARGETEDADVERTISING") ? "Enabled" : "Disabled");
            MainActivity.this.mIronSourceSetConsent = true;
            Log.d("MainActivity", resultString);
            bfgManager.sharedInstance().isColdStart("bfg_branding_sequence");
            // Completing the policies is one of the triggers for ad setup. It still waits for Rave
            // to be ready if that has not happened yet.
            MainActivity.this.initIronSource();
        }
    };
}
