/*
 * Hosts a native game in a NativeActivity after loading the bass and mc libraries, and ties the
 * activity lifecycle to expansion-file download, purchasing, Chartboost, tracking and Facebook
 * session handling. Most behaviour is offered as static methods that reach the single live
 * instance through sNeActivity, so they work only after onCreate has stored it. Textures are
 * decoded from assets or, failing that, from the expansion file, then uploaded to GLES20, and the
 * sizes are left in static fields that the size getters read after each loadTexture call. Facebook
 * profile and friend data arrive asynchronously into static fields, and results are reported
 * through Callback.
 */
package com.telbelor;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgScreenReceiver;
import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.chartboost.sdk.Chartboost;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.kochava.android.tracker.Feature;
import com.playhaven.android.push.GCMRegistrationRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;


/**
 * Receives expansion-download callbacks through IDownloaderClient; the stub created in onCreate
 * forwards them to onServiceConnected, onDownloadStateChanged and onDownloadProgress once onResume
 * connects it.
 */
public class NeActivity extends NativeActivity implements IDownloaderClient
{
	private static final String TAG = "NeActivity";
	/**
	 * Runs when the class loads, before any instance exists, so a missing native library fails
	 * class initialisation rather than onCreate.
	 */
	static
	{
		System.loadLibrary("bass");
		System.loadLibrary("mc");
	};

	/**
	 * Outputs of the most recent loadTexture call, shared by every caller: txtID is the GL texture
	 * name, width and height the logical image size, realWidth and realHeight the size of the
	 * bitmap actually uploaded.
	 */
	static int txtID, height, width, realHeight, realWidth;
	private static final int BUILD_TYPE  = 1;
	private static final int BT_AMAZON  = 0;
	private static final int BT_GOOGLE  = 1;
	/**
	 * Set in onCreate and not cleared anywhere in this class; every static helper dereferences it,
	 * so calling one before onCreate throws a NullPointerException.
	 */
	private static NeActivity sNeActivity = null;
	/**
	 * Holds the prompt text because the dialog runnable reads it later on the UI thread; a second
	 * call before the dialog is built replaces the text.
	 */
	private static String tryRegisterPlayhavenPushNotificationMessage;
	
	private static String firstName;
	private static String email;
	private static String id;
	/**
	 * Parallel arrays filled by friendRequest, where index i of names and ids describe the same
	 * friend; countFriends is set to their length then and reset to 0 by facebookLogout, which
	 * leaves the arrays in place.
	 */
	private static String[] names;
	private static String[] ids;
	private static int countFriends;
	/**
	 * Regenerated as a random UUID on every onCreate, so it differs from one launch to the next.
	 */
	public static String SerialID;
	public static String WifiMacAddress;
	
	private static String defaultString = "";

	/**
	 * Guards FacebookCheckStatus so the profile request is sent once per login; facebookLogin sets
	 * it back to false.
	 */
	private static boolean isFBLogged = false;
	private static Window currentWindow = null;
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	
	// obb support
	private boolean mIsObbReady = true;
	/**
	 * Created only when onCreate starts a download and null otherwise; onResume connects it and
	 * onStop disconnects it.
	 */
	private IStub mDownloaderClientStub;
	private IDownloaderService mRemoteService;
	private static NotObbReader obbReader;
	// end of support
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	Log.d(TAG, "onCreate");

        // Tracks whether super.onCreate has run so the catch block calls it exactly once, because
        // the platform requires it even when setup fails part way.
        boolean superCreated = false;
        try {
            mDecorView = getWindow().getDecorView();

            sNeActivity=this;
            // OBB SUPPORT
            boolean needToDowloadObb = true;
            // An expansion file that exists but fails isValid is discarded here, and
            // createImageStream will open it again later because createObbReader rebuilds a null
            // reader.
            createObbReader();
	        if (obbReader != null) {
	        	if (obbReader.isValid()) {
	        		needToDowloadObb = false;
	        	} else {
	        		obbReader = null;
	        	}
	        }
	        if (needToDowloadObb) {
	        	Log.i(TAG,"obb does not exist");
		        // Build an Intent to start this activity from the Notification
		        Intent notifierIntent = getIntent();
		        
		        // Start the download service (if required)
		        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		        
				// The pending intent lets the download notification reopen this activity; a result
				// of NO_DOWNLOAD_REQUIRED leaves the stub null and mIsObbReady true.
				int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(
                        getApplicationContext(), pendingIntent, NotDownloaderService.class);
				Log.i(TAG,"startResult: " + startResult);
				// If download has started, initialize this activity to show download progress
				if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
		
					Log.i(TAG,"obb ddownloading is started");
					// The stub stays idle until onResume connects it, so no progress callbacks
					// arrive before then.
					sNeActivity.mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(sNeActivity, NotDownloaderService.class);
				    // This instance keeps the false value; only initObb and isObbReady read it.
				    mIsObbReady = false;
				}
				// If the download wasn't necessary, fall through to start the app
	        }
	        
			// Necessário para utilizar a biblioteca para sistemas de analytics da Kochava.
			kTracker = new Feature(this, "YOUR_KOCHAVA_APP_GUID");		
	        // end of obb support
	        
	        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	        // Both screen on and screen off broadcasts go to bfgScreenReceiver, which onDestroy
	        // unregisters.
	        filter.addAction(Intent.ACTION_SCREEN_OFF);
	        screenReceiver = new bfgScreenReceiver();
	        registerReceiver(screenReceiver, filter);
	
	        // Initialize & Create the bfglib.
	        bfgManager.activityCreated(this);
	
	        // Prepare tracking
	        bfgKontagent km = bfgKontagent.sharedInstance();
			km.initialize();
	        
			MCPurchaseController.getInstance().startPurchasingService(this);
	
			WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
			WifiInfo wInfo = wifiManager.getConnectionInfo();
			WifiMacAddress = wInfo.getMacAddress();
			SerialID = UUID.randomUUID().toString();
	
			// setting the current window
			currentWindow = this.getWindow();
	
			// The method name is passed as a string, so it has to stay in step with
			// _bfgUDID_Updated; when bfgManager is not initialised no observer is added and
			// identity linking does not run from here.
			if(bfgManager.isInitialized())
			{
				NSNotificationCenter.defaultCenter().addObserver(this, "_bfgUDID_Updated", "BFUDID_NOTIFICATION_UPDATED", null );
			}
			else
			{
				Log.d(TAG, "Attempting to add observer, but bfgManager not initialized.");
			}
			
			// Reuses an active Facebook session, else restores one from the saved bundle, else
			// creates a fresh one, so onStart, onStop and onActivityResult find a session through
			// Session.getActiveSession.
			Session session = Session.getActiveSession();
			if (session == null) {
				if (savedInstanceState != null) {
					session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
				}
				if (session == null) {
					session = new Session(this);
				}
				Session.setActiveSession(session);
			}			

			String packageName = getPackageName();
			// getIdentifier returns 0 for a missing resource, and getString(0) then throws. That
			// exception is caught below, which still calls super.onCreate but skips the rest.
			int resId_appId = getResources().getIdentifier("chartboost_api_key", "string", packageName);
			int resId_appSignature = getResources().getIdentifier("chartboost_app_signature", "string", packageName);
			
			String sApiKey = getString(resId_appId);
			String sAppSignature = getString(resId_appSignature);
			
			Chartboost.startWithAppId(this, sApiKey, sAppSignature);
	        
	        // Set before the call so that an exception thrown by super.onCreate itself is not
	        // followed by a second call in the catch block.
	        superCreated = true;
	        super.onCreate(savedInstanceState);
	        Log.d(TAG, "onCreate - end");
        } catch (Exception e) {
        	String err =  e.getMessage();
        	if (err == null) {
        		err =  "onCreate failed!";
        	}
            Log.e("NE","NeActivity - onCreate:" + err);
            if (!superCreated) super.onCreate(savedInstanceState);
        }
    }
    
    /**
     * Runs when the UDID update notification arrives and passes the new identifier on to the
     * tracker.
     */
    public void _bfgUDID_Updated(NSNotification notification)
    {
    	Log.e(TAG, "UDIDUpdated");
    	kochavaLinkIdentity();
    }
    
    @Override
    public void onResume()
    {
    	Log.d(TAG, "onResume");
    	
        // OBB SUPPORT
        if (mDownloaderClientStub != null) {
        	// Reconnecting on each resume lets download progress reach this activity again after
        	// it comes back from the background; onStop disconnects.
        	mDownloaderClientStub.connect(this);
        }
        // END OF OBB SUPPORT

        try {
	        // Chartboost, bfgManager and the price reload share one try, so an exception from
	        // super.onResume skips all three; prices are reloaded on every resume.
	        super.onResume();
	        Log.d("Chartboost", "onResume");
	        Chartboost.onResume(this);
	    	bfgManager.resume(this);
	    	MCPurchaseController.getInstance().loadPrices();
        } catch (Exception e) {
            Log.e("NE","NeActivity - onResume:" + (e.getMessage() == null ? "onResume failed!" : e.getMessage()));
        }
    }
    @Override
    public void onPause() {
    	Log.d(TAG, "onPause");
        try {
           	super.onPause();
	        Chartboost.onPause(this);
	    	bfgManager.pause(this);
        } catch (Exception e) {
            Log.e("NE","NeActivity - onPause:" + (e.getMessage() == null ? "onPause failed!" : e.getMessage()));
        }
    }

    @Override
    public void onStart() {
    	Log.d(TAG, "onStart");

        try {
            super.onStart();
            Session.getActiveSession().addCallback(statusCallback);
			Chartboost.onStart(this);
			Log.d("Chartboost", "onStart");
    	} catch (Exception e) {
            Log.e("NE","NeActivity - onStart:" + (e.getMessage() == null ? "onStart failed!" : e.getMessage()));
    	}
    }
    
    @Override
    public void onStop() {
    	String msg;
    	
    	Log.d(TAG, "onStop");

        // Each shutdown step has its own try so one failure does not stop the later ones, and each
        // has its own fallback message to tell them apart in the log.
        try {
	        if (mDownloaderClientStub != null) mDownloaderClientStub.disconnect(this);
    	} catch (Exception e) {
    		msg = e.getMessage();
    		if (msg == null) {
    			msg = "onStop failed disconnect downloader";
    		}
            Log.e("NE","NeActivity - onStop:" + msg);
    	}
    	
    	try {
	        Session.getActiveSession().removeCallback(statusCallback);
    	} catch (Exception e) {
    		msg = e.getMessage();
    		if (msg == null) {
    			msg = "onStop failed stop session";
    		}
            Log.e("NE","NeActivity - onStop:" + msg);
    	}

    	try {
	    	super.onStop();
    	} catch (Exception e) {
    		msg = e.getMessage();
    		if (msg == null) {
    			msg = "onStop failed call super onStop";
    		}
		    Log.e("NE","NeActivity - onStop:" + msg);
    	}

    	try {
	    	Chartboost.onStop(this);
	    	bfgManager.stop(this);
    	} catch (Exception e) {
            Log.e("NE","NeActivity - onStop:" + (e.getMessage() == null ? "onStop failed!" : e.getMessage()));
    	}

    	Log.d("NE","NeActivityStopped");
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    	MCPurchaseController.getInstance().handleActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        // The session goes into the bundle so that onCreate can rebuild it with
        // Session.restoreSession after the activity is recreated.
        Session.saveSession(session, outState);
        outState.putString("firsttime", "no");
    }
    
    
     @Override
     protected void onDestroy() {
    	 Log.e(TAG,"onDestroy");
  		 // super.onDestroy is outside the try so it still runs when any cleanup step throws.
  		 try {
			Chartboost.onDestroy(this);
	  		bfgKontagent km = bfgKontagent.sharedInstance();
	  		km.destroy();
  		    unregisterReceiver(screenReceiver);
  		 } 
  		 catch (Exception e)	{ 
  			String err =  e.getMessage(); 
  			if (err == null) {
  				err =  "onDestroy failed!";
  			}
  			Log.e("NE","NeActivity - onDestroy:" + err);
  		 }
  		 super.onDestroy(); 
     }
    
    @Override
    public void onBackPressed() 
    {
        // Chartboost sees the back key first; the activity handles it only when
        // Chartboost.onBackPressed returns false.
        if (!Chartboost.onBackPressed())
            super.onBackPressed();
    }
    
    /**
     * A session whose token was loaded but not yet opened is opened with the same three read
     * permissions facebookLogin asks for; any other state goes to FacebookCheckStatus, which acts
     * only when the session is already open.
     */
    public static void onGameStart()
    {
    	Log.d("NE", "onApplicationStart");
    	
    	Session session = Session.getActiveSession();
    	if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) 
    	{
        	List<String> PERMISSIONS = new ArrayList<String>();
			PERMISSIONS.add("email");
			PERMISSIONS.add("public_profile");
			PERMISSIONS.add("user_friends");
			session.openForRead(new Session.OpenRequest(sNeActivity).setPermissions(PERMISSIONS).setCallback(sNeActivity.statusCallback));
        }
        else
        {
            sNeActivity.FacebookCheckStatus();
        }
    }
    
    
	/**
	 * Captured in onCreate and used by hideNavigation.
	 */
	private View mDecorView;
	BroadcastReceiver  screenReceiver;
	private Feature kTracker;
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
    
    /**
     * Relies on mDecorView from onCreate; with the sticky immersive flag, bars revealed by a swipe
     * hide again by themselves.
     */
    public void hideNavigation() {
    	mDecorView.setSystemUiVisibility(
    			View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    			| View.SYSTEM_UI_FLAG_FULLSCREEN
    			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    			| View.SYSTEM_UI_FLAG_VISIBLE
    	);
    }
    
    /**
     * Sends the game to the background by launching the home screen instead of finishing the
     * activity; a failure is only logged.
     */
    public static void goHome()
    {
        try {
    	    Intent startMain = new Intent(Intent.ACTION_MAIN);
    	    startMain.addCategory(Intent.CATEGORY_HOME);
    	    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	    sNeActivity.startActivity(startMain);
        } catch (Exception e) {
            Log.e("NE","goHome:" + (e.getMessage() == null ? "goHome failed!" : e.getMessage()));
        }
    }

    /**
     * Purchase failures are caught and logged here, so the caller receives no error signal.
     */
    public static void startPurchase(String productID)
	{
    	Log.d(TAG, "startPurchase");
        try {
			MCPurchaseController.getInstance().beginPurchase(productID);
        } catch (Exception e) {
            Log.e("NE","startPurchase:" + (e.getMessage() == null ? "startPurchase failed!" : e.getMessage()));
        }
    }	
    	
    public static void loadPrices()
	{
    	Log.d(TAG, "loadPrices");
        try {
			MCPurchaseController.getInstance().loadPrices();
        } catch (Exception e) {
            Log.e("NE","loadPrices:" + (e.getMessage() == null ? "loadPrices failed!" : e.getMessage()));
        }
    }	
    	
	/**
	 * These helpers build a fresh ExternalTools on the application context for each call and keep
	 * nothing between calls.
	 */
	public static void openURL(String sURL)
	{
		ExternalTools et = new ExternalTools( sNeActivity.getApplicationContext() );
		et.openURL(sURL);
	}

	public static void showPrivacy()
	{
		ExternalTools et = new ExternalTools( sNeActivity.getApplicationContext() );
		et.showPrivacy();
	}

	public static void showTerms()
	{
		ExternalTools et = new ExternalTools( sNeActivity.getApplicationContext() );
		et.showTerms();
	}
   
	public static void showSupport()
	{
		ExternalTools et = new ExternalTools( sNeActivity.getApplicationContext() );
		et.showSupport();
	}

	public static void playhavenPlacement(String placementName)
	{
		ExternalTools et = new ExternalTools( sNeActivity.getApplicationContext() );
		et.playhavenPlacement(placementName);
	}

	public static void earnAchievement(String achiveId, float progress)
	{
		Log.d("NE", "earnAchievement achiveId=" + "midnightcastleaapltabletF2P_" + achiveId + " progress:" + progress);
	}
	
	public static String getBfgudid()
	{
		return defaultString;
	}
	
	/**
	 * Returns bfgUtils.bfgUDID, but turns the all-zero identifier string into an empty one so
	 * callers need to test only for emptiness.
	 */
	public static String getAuthBfgUDID()
	{
		String msg = bfgUtils.bfgUDID();
		if ("0000000000000000000000000000000000000000".equals(msg)) {
			msg = "";
		}
		
		return msg;
	}

	/**
	 * The prompt appears only while the stored flag is not 1; OK registers for PlayHaven push and
	 * stores 1 so later calls return quietly, while Later or cancelling leaves the flag alone and
	 * the prompt comes back on the next call.
	 */
	public static void tryRegisterPushNotifications(String msg)
	{
		SharedPreferences settings = sNeActivity.getApplicationContext().getSharedPreferences("MidnightCastlePreferences", MODE_PRIVATE);
		int isPlayhavenPushNotificationsRegistered = settings.getInt("isPlayhavenPushNotificationsRegistered", 0);
		Log.d("NE", "tryRegisterPushNotifications alreadyRegistered="+isPlayhavenPushNotificationsRegistered + " msg:"+msg);
		if (isPlayhavenPushNotificationsRegistered != 1)
		{
			tryRegisterPlayhavenPushNotificationMessage = msg; 
			sNeActivity.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(sNeActivity);
            		dlgAlert.setTitle("");
            		dlgAlert.setMessage(tryRegisterPlayhavenPushNotificationMessage);
            		dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int whichButton) {
            				Log.d("NE", "tryRegisterPushNotifications OK");
            				new GCMRegistrationRequest().register(sNeActivity.getApplicationContext());
            				SharedPreferences settings = sNeActivity.getApplicationContext().getSharedPreferences("MidnightCastlePreferences", MODE_PRIVATE);
            				SharedPreferences.Editor editor = settings.edit();
            				editor.putInt("isPlayhavenPushNotificationsRegistered", 1);
            				// commit writes synchronously, so the flag is on disk before the click
            				// handler returns.
            				editor.commit();
            			}
            		});
            		dlgAlert.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int whichButton) {
            				Log.d("NE", "tryRegisterPushNotifications Later");
            			}
            		});
            		dlgAlert.setCancelable(true);
            		dlgAlert.create().show();
					
				}
			});
        }
	}
	
	/**
	 * Masks the size bits out of screenLayout and names them; for example a layout with
	 * SCREENLAYOUT_SIZE_LARGE gives "large", and any value outside the four listed sizes gives
	 * "undefined".
	 */
	public static String getParadigm()
	{
		String r="undefined";
		
		Context c = sNeActivity.getApplicationContext();
		Configuration config = c.getResources().getConfiguration();
		int screenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		switch(screenSize) {
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				r = "large";
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				r = "normal";
				break;
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				r = "small";
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				r = "xlarge";
				break;
			default:
				r = "undefined";
		}
		
		return r;
	}
 
	/**
	 * Any orientation value other than the three listed, such as ORIENTATION_UNDEFINED, gives
	 * "undefined".
	 */
	public static String getOrientation()
	{
		String r="undefined";
		
		Context c = sNeActivity.getApplicationContext();
		Configuration config = c.getResources().getConfiguration();
		switch(config.orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				r = "landscape";
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				r = "portrait";
				break;
			case Configuration.ORIENTATION_SQUARE:
				r = "square";
				break;
			default:
				r = "undefined";
		}

		return r;
	}

	/**
	 * Built on the first loadTexture from the application's asset manager and reused afterwards;
	 * getAlpha reads it as well.
	 */
	static ImageSizes imageSizes;
	/**
	 * Calls GLES20 directly, so it has to run on a thread with a current GL context; it returns
	 * the new texture name, or 0 when the image cannot be loaded.
	 */
	public static int loadTexture(final String fileName)
	{
		if (imageSizes == null )
		{
			AssetManager am = sNeActivity.getApplicationContext().getAssets();
			imageSizes = new ImageSizes( am );
		}

		Bitmap bitmap;
		// All outputs are zeroed first, so a failed load leaves zeros for the getters.
		realHeight = realWidth = height = width = txtID = 0;
		
		// For files listed in imageSizes the listed width and height become the logical size,
		// while realWidth and realHeight are still taken from the decoded bitmap below.
		ImageSizes.Size imageSize = imageSizes.getImageSize(fileName);
		if (imageSize != null) {
			bitmap = loadImage(fileName, imageSize.loadingBitmap);
			width = imageSize.width;
			height = imageSize.height;
		} else {
			bitmap = loadImage(fileName);
			if (bitmap != null) {
				width = bitmap.getWidth();
				height = bitmap.getHeight();
				// Unlisted images are padded, not scaled: a 300x200 image is drawn at the top-left
				// of a 512x256 ARGB_8888 bitmap, so width and height stay 300 and 200 while
				// realWidth and realHeight become 512 and 256.
				if (getNearestPOT(width) != width || getNearestPOT(height) != height) {
					Bitmap newBitmap = Bitmap.createBitmap(getNearestPOT(width), getNearestPOT(height), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(newBitmap);
					canvas.drawBitmap(bitmap, 0f, 0f, null);
					bitmap.recycle();
					bitmap = newBitmap;
				}
			}
		}
	
		if(bitmap == null)
		{
			Log.e("Helper", "Failed to load texture "+fileName);
			width = height = 0;
			return txtID; // returns 0
		}
		else
		{
			realWidth = bitmap.getWidth();
			realHeight = bitmap.getHeight();
		}
	
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures , 0);
		
		txtID = textures[0]; // returns texture id for GLES20.
		
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, txtID);
		
		// No mipmaps are generated, so the minifying filter has to be a non-mipmap one such as
		// GL_LINEAR, or GL treats the texture as incomplete.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
		
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
		
		// getPixels returns non-premultiplied colors, so images with alpha upload straight alpha
		// here; for example 0x80112233 becomes 0x80332211, which a little-endian device stores as
		// the bytes 11 22 33 80, read by GL as red, green, blue, alpha.
		if ( bitmap.hasAlpha() )
		{
			final int pixels[] = new int[realWidth * realHeight];
			bitmap.getPixels(pixels, 0, realWidth, 0, 0, realWidth, realHeight );
			// Swap red and blue channels (ARGB -> ABGR) for GL_RGBA upload
			for ( int i = 0; i < pixels.length; i++)
			{
				int j = pixels[i];
				int alpha = (j >> 24) & 0xFF;
				int color = ((j & 0xFF) << 16) | ((j >> 16) & 0xFF)  | (j & 0xFF00FF00);
				pixels[i] = alpha << 24 | (color & 0x00FFFFFF); 
			}
			IntBuffer buffer = IntBuffer.wrap( pixels );
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0,GLES20.GL_RGBA,realWidth,realHeight,0,GLES20.GL_RGBA,GLES20.GL_UNSIGNED_BYTE, buffer );
		}
		else
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap , 0);
		
		// GL holds its own copy of the pixels after upload, so the bitmap's memory is released
		// straight away.
		bitmap.recycle();
		
		return txtID;
	}
	
	public static Bitmap loadImage(String fileName)
	{
		return loadImage(fileName, null);
	}
	
	/**
	 * Tries the packaged assets first and falls back to the expansion file only when opening the
	 * asset throws IOException; errors in the fallback are swallowed, so null means the path was
	 * found in neither place.
	 */
	public static InputStream createImageStream(String path)
	{
		InputStream is = null;
		Context c = sNeActivity.getApplicationContext();
		try {
			AssetManager am = c.getAssets();
			is = am.open(path);
		} catch (IOException e) {
			try{
				// OBB SUPPORT
				createObbReader();
				if (obbReader != null) {
					is = obbReader.getInputStream(path);
		        }
				// END OF OBB SUPPORT
			} catch (Exception e2) {
			}
		}
		return is;
	}
	
	public static Bitmap loadImage(String fileName, Bitmap loadingBitmap)
	{
		InputStream istr;
		Bitmap bitmap = null;
		BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
		// Turns off density scaling so the bitmap keeps the file's pixel size whatever the screen
		// density.
		bitmapFactoryOptions.inScaled = false;
		
		// Names are given without an extension: .png is tried before .jpg, so when both exist the
		// PNG is used.
		istr = createImageStream(fileName+".png");
		if (istr == null)
		{
			istr = createImageStream(fileName+".jpg");
			if (istr == null)
			{
				Log.e("NE", "Failed to open "+ fileName);
				return bitmap;
			}
		}
		try {
			bitmap = BitmapFactory.decodeStream(istr, null, bitmapFactoryOptions);
		} finally {
			// The stream is closed even when decoding throws, and an error while closing is
			// ignored.
			try { istr.close(); } catch (IOException e) { }
		}
		return bitmap;
	}	

	/**
	 * Returns one alpha byte per pixel in row-major order, or null when the image is missing or
	 * has no alpha channel; for a listed file only the listed width by height region from the
	 * top-left is read.
	 */
	public static byte[] getAlpha(String fileName)
	{
		ImageSizes.Size imageSize = imageSizes.getImageSize(fileName);
		int w,h;
		
		Bitmap bitmap = loadImage(fileName);
		if ( bitmap == null || !bitmap.hasAlpha())
			return null;
		
		if (imageSize != null) {
			w = imageSize.width;
			h = imageSize.height;
		} else {
			w = bitmap.getWidth();
			h = bitmap.getHeight();
		}

		int [] pixels = new int [w*h];
		bitmap.getPixels(pixels, 0, w , 0, 0, w, h);
		byte[] bytes = new byte[w*h];
		for (int i=0; i < w*h; i++)
		    bytes[i] = (byte) Color.alpha( pixels[i] );
		return bytes;
	}

	/**
	 * These getters report the last loadTexture call and change with the next one, so read them
	 * straight after each load.
	 */
	public static int getRealWidth()
	{
		return realWidth;
	}
	
	public static int getRealHeight()
	{
		return realHeight;
	}
	
	public static int getWidth()
	{
		return width;
	}
	public static int getHeight()
	{
		return height;
	}
	
	public static String getObbFilePath() {
		String r = "";
        // OBB SUPPORT
	    try {
	        Context c = sNeActivity.getApplicationContext();
	        PackageManager pm = c.getPackageManager();
	        PackageInfo pInfo = pm.getPackageInfo(c.getPackageName(), 0);
	    	// Example: versionCode 12 and package com.telbelor give
	    	// "<obbDir>/main.12.com.estudio.obb". On any failure the result is "".
	    	r = c.getObbDir().getAbsolutePath() + "/main." + pInfo.versionCode + "." + c.getPackageName() + ".obb";
	    } catch (Exception e) {
            Log.e("NE","getObbFilePath:" + (e.getMessage() == null ? "getObbFilePath failed!" : e.getMessage()));
	    }
		return r;
	}
	
	/**
	 * Returns 0 when the expansion file is ready and 1 when onCreate started a download.
	 */
	public static int initObb() {
        // OBB SUPPORT
	    return sNeActivity.mIsObbReady ? 0 : 1;
	}
	
	public static boolean isObbReady() {
		return sNeActivity.mIsObbReady;
	}
	
	/**
	 * Checks only that the file is present, not that it passes isValid.
	 */
	private static boolean obbExists() {
		File f = new File(getObbFilePath());
		return f.exists();
	}
	
	/**
	 * Does nothing while a reader is held; otherwise it opens one and keeps it only when exists()
	 * reports the file, so a missing or failing file leaves obbReader null and the next call tries
	 * again.
	 */
	private static void createObbReader() {
        if (obbReader == null) {
	        try {
				obbReader = new NotObbReader(getObbFilePath());
				if (!obbReader.exists()) obbReader = null;
			} catch (Exception obbReaderException) {
				obbReader = null;
	            Log.e("NE","obbReaderException: " + (obbReaderException.getMessage() == null ? "obbReaderException failed!" : obbReaderException.getMessage()));
			}
        }
	}
	
	// END OF OBB SUPPORT
	private static int getNearestPOT(int dim) 
	{
	    // Smallest power of two at or above dim: 300 gives 512, 256 stays 256, and 0 or a negative
	    // value gives 1.
	    int newDim = 1;
	    while(dim > newDim)
	    	newDim *= 2;
	    return newDim;
	}	
	
	/**
	 * Reads the live session rather than isFBLogged, so it is true as soon as the session opens,
	 * before the profile request completes.
	 */
	public static boolean facebookIsLogged()
	{
		Session session = Session.getActiveSession();
		return (session != null && session.isOpened());
	}
    
	/**
	 * Clearing isFBLogged makes the next opened state send a fresh profile request; a session that
	 * is neither opened nor closed is opened in place with read permissions, and otherwise
	 * openActiveSession builds a new one and may show the login screen.
	 */
	public static void facebookLogin()
	{
		isFBLogged = false;
		try {
        	Session session = Session.getActiveSession();
        	if (session != null && !session.isOpened() && !session.isClosed())
        	{
            	List<String> PERMISSIONS = new ArrayList<String>();
            	PERMISSIONS.add("email");
            	PERMISSIONS.add("public_profile");
            	PERMISSIONS.add("user_friends");
            	session.openForRead(new Session.OpenRequest(sNeActivity).setPermissions(PERMISSIONS).setCallback(sNeActivity.statusCallback));
        	}
        	else
        	{
        		Session.openActiveSession(sNeActivity, true, sNeActivity.statusCallback);
        	}    		
        } catch (Exception e) {
            Log.e("NE","facebookLogin: " + (e.getMessage() == null ? "facebookLogin failed!" : e.getMessage()));
        }
	}
	
	/**
	 * Runs on every session state change through the status callback and from onGameStart; the
	 * flag is set before the asynchronous request, so later state changes send no second request,
	 * and Callback.facebookResult(true) fires only when a user comes back.
	 */
	private void FacebookCheckStatus()
	{
		if(isFBLogged == false)
		{
			try {
				Session session = Session.getActiveSession();
				if (session.isOpened()) 
				{
					isFBLogged = true;
					
					Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
			              if (user != null) {
			            	  firstName = user.getName();
			            	  id = user.getId();
			            	  // The profile may lack an email, in which case an empty string is
			            	  // stored rather than null.
			            	  Object emailProperty = user.getProperty("email");
			            	  if (emailProperty != null)
			            		  email = emailProperty.toString();
			            	  else
			            		  email = "";
				              Log.d("facebookid", id);
				              Log.d("firstName", firstName);
				              Log.d("email", email);
				              
				              Callback.facebookResult(true);
			              }
			            }
				    });
					
					Log.d("Facebook_debug", "Facebook state is login");	
				}
				else
				{
					Log.d("Facebook_debug", "Facebook state is logout");	
				}
     		} catch (Exception e) {
                Log.e("NE","FacebookCheckStatus: " + (e.getMessage() == null ? "FacebookCheckStatus failed!" : e.getMessage()));
     		}
		}
	}
	
	public static int friendCount()
	{
		return countFriends;
	}
	
	/**
	 * An index outside the array is caught, logged and answered with an empty string.
	 */
	public static String friendName(int i)
	{
		String r;
		try {
			Log.d("Facebook_debug", "friendName - i=" + i + ", names.length="+names.length+", names[i]="+names[i]);
			r = names[i];
		} catch (Exception e) {
			Log.e("Facebook_debug", "friendName - i=" + i + ", names.length="+names.length + " - exection: " + e.getMessage());
			r = "";
		}
		return r;
	}

	public static String friendId(int i)
	{
		String r;
		try {
			Log.d("Facebook_debug", "friendId - i=" + i + ", ids.length="+ids.length);
			r = ids[i];
		} catch (Exception e) {
			Log.e("Facebook_debug", "friendId - i=" + i + ", ids.length="+ids.length + " - exection: " + e.getMessage());
			r = "";
		}
		return r;
	}

	/**
	 * Runs on the UI thread; a non-zero countFriends is taken as an already loaded list and
	 * reported at once, otherwise the friends list is fetched and
	 * Callback.friendCompletedResult(true) fires after the reply even when users is null, leaving
	 * the previous arrays in place.
	 */
	public static void friendRequest()
	{
		sNeActivity.runOnUiThread(new Runnable() {
			public void run() {
				Log.d("Facebook_debug", "friendRequest.run - countFriends="+countFriends);
				Session session = Session.getActiveSession();
				if (countFriends > 0) {
					Log.d("Facebook_debug", "friendRequest.run - countFriends > 0");
					Callback.friendCompletedResult(true);
				}
				else {
					Request request = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
						@Override
						public void onCompleted(List<GraphUser> users, Response response) {
							Log.d("Facebook_debug", "friendRequest.onCompleted - users="+(users == null?"null":users.size()));
							if (users != null)
							{
								names = new String[users.size()];
								ids = new String[users.size()];
								countFriends = users.size();
								for(int i=0;i<users.size();i++)
								{
									names[i] = users.get(i).getName();
									ids[i]  = users.get(i).getId();
								}
							}
							Callback.friendCompletedResult(true);
						}
					});
					
					request.setVersion("v1.0");
					request.executeAsync();
				}
			}
		});
	}
	
	public static String getFacebookName()
	{
		return firstName;
	}
	
	public static String getFacebookId()
	{
		return id;
	}
	
	public static String getFacebookEmail()
	{
		return email;
	}
    
    public static int friendsCount()
    {
    	return countFriends;
    }
    
    public static void getInvitableFriends()
    {
    }
    
     /**
      * Zeroing countFriends makes the next friendRequest fetch the list again instead of reporting
      * the old one.
      */
     public static void facebookLogout() {        
        Session session = Session.getActiveSession();
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
        }    
        
        countFriends = 0;
    }    
    
     /**
      * value and level arrive as strings and are parsed to int; a non-numeric string throws
      * NumberFormatException, which is caught and logged, so that event is dropped.
      */
     public static void logCustomEvent(String name, final String value, final String level, final String details1, final String details2, final String details3, final String data) {
		try {
			new ExternalTools( sNeActivity.getApplicationContext() );
			ExternalTools.logCustomEvent(name, Integer.parseInt(value), Integer.parseInt(level), details1, details2, details3, data);
		} catch (Exception e) {
            Log.e("NE","logCustomEvent: " + (e.getMessage() == null ? "logCustomEvent failed!" : e.getMessage()));
        }
     }
     
    
    /**
     * Every session change, errors included, goes to FacebookCheckStatus, which ignores these
     * arguments and rereads the active session.
     */
    private class SessionStatusCallback implements Session.StatusCallback 
    {
		@Override
		public void call(Session session, SessionState state, Exception exception) 
		{
			FacebookCheckStatus();
		}
    }

	/**
	 * Joins the recipient ids with commas, so {"1","2","3"} becomes "1,2,3", then shows the
	 * apprequests dialog full screen on the UI thread and reports the outcome through
	 * Callback.friendEventSended.
	 */
	public void sendFacebookInvitesNonStatic(final String[] myStringArray) {
		runOnUiThread(new Runnable() {
			public void run() {
				String myStr = "";
				for (int i=0; i < myStringArray.length; i++) {
					if (i>0) myStr = myStr + ",";
					myStr = myStr + myStringArray[i];
				}
				
				try {
					Bundle params = new Bundle();
					params.putString("title", "Send a Request");
					params.putString("message", Callback.getStringById("str_invite_facebook_friend"));
					params.putString("to", myStr);
		
					Log.i("TAG", "WebDialog requestsDialog");
					WebDialog dialog = (new WebDialog.Builder(sNeActivity, Session.getActiveSession(),
							"apprequests", params)).setOnCompleteListener(
									new WebDialog.OnCompleteListener() {
		
										@Override
										public void onComplete(Bundle values,
												FacebookException error) {
											// A cancelled request counts as handled; only real errors report failure
											if (error != null && !(error instanceof FacebookOperationCanceledException)) {
												Callback.friendEventSended(false);
											} else {
												Callback.friendEventSended(true);
											}
										}
		
									}).build();
	
					Window dialog_window = dialog.getWindow();
					dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
					dialog.show();
				} catch (Exception e) {
		            Log.e("NE","sendFacebookInvitesNonStatic: " + (e.getMessage() == null ? "sendFacebookInvitesNonStatic failed!" : e.getMessage()));
				}
			}
		});
		
	}

	/**
	 * Static entry point that forwards to the live instance, because the dialog needs an activity
	 * and its UI thread.
	 */
	public static void sendFacebookInvites(final String[] myStringArray)
	{
		sNeActivity.sendFacebookInvitesNonStatic(myStringArray);
	}
	
//	OBB SUPPORT
    @Override
    public void onServiceConnected(Messenger m) {
        // The proxy is kept in mRemoteService, and the client's messenger is handed to the service
        // so its messages come back to this activity.
        Log.i(TAG, "onServiceConnected");
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }
	
	@Override
	public void onDownloadStateChanged(int newState) {
		Log.i(TAG,"onDownloadStateChanged - newState: " + newState);
		// Every new state is passed on, and STATE_COMPLETED also fires onObbDownloadCompleted
		// after it.
		Callback.onObbDownloadStateChanged(newState);
        if (newState == IDownloaderClient.STATE_COMPLETED) {
        	Callback.onObbDownloadCompleted();
        }
	}
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// The four progress fields are passed on unchanged, with no conversion here.
		Callback.onObbDownloadProgress(progress.mOverallTotal, progress.mOverallProgress, progress.mTimeRemaining, progress.mCurrentSpeed);
	}
	//OBB SUPPORT
	
	// Funcao para a utilizacao da biblioteca da Kochava
    public static void kochavaLinkIdentity() {
        // Sends the bfgManager user id and the current UDID to the tracker; any failure is only
        // logged.
        try {
        	Map<String, String> data = new HashMap<String, String>();
        	data.put("myInternalUserID", Long.toString(bfgManager.sharedInstance().userID()));
        	data.put("service ID", bfgUtils.bfgUDID());
        	sNeActivity.kTracker.linkIdentity(data);
        } catch (Exception e) {
            Log.e("NE","KochavaLinkIdentity: " + (e.getMessage() == null ? "KochavaLinkIdentity failed!" : e.getMessage()));
        }
    }
}
