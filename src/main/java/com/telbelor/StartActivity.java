/*
 * Android launch activity that loads a native library when the class loads, sets up the bfgManager
 * library and the purchasing service in onCreate, and registers three notification observers by
 * method name. When the "continue" or "branding completed" notification arrives, its handler asks
 * bfgManager to show NeActivity; the warm-start handler only logs. Lifecycle overrides wrap their
 * superclass calls in try/catch so exceptions are logged under tag "NE" instead of being thrown.
 * onDestroy removes this activity's observers before destroying the manager, undoing what onCreate
 * registered.
 */
package com.telbelor;

import android.os.Bundle;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgManager;

public class StartActivity extends bfgActivity {

    private static final String TAG = "StartActivity";


    static {
        // Runs once when the class is first loaded, before any instance method; a failure here is
        // an Error, not an Exception, so the catch blocks below would not handle it.
        System.loadLibrary("bfgCrypto");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // initialize bfgLib.
        Log.d(TAG, "initializeWithActivity");
        // This call sits outside the try block, so an exception here leaves onCreate; it must run
        // before activityCreated and the observer registrations that follow.
        bfgManager.initializeWithActivity(this, savedInstanceState);

        Log.d(TAG, "try");
        // One catch covers every step below, so a failure skips the rest: if the purchasing
        // service throws, none of the three observers are registered and neither handler can show
        // NeActivity.
        try {

            // The numbered debug logs show how far the block got before any failure.
            Log.d(TAG, "1");
            bfgManager.activityCreated(this);
            Log.d(TAG, "2");
            // Start the in-app purchasing service.

            MCPurchaseController.getInstance().startPurchasingService(this);
            Log.d(TAG, "3");
            // Add an observer for "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE" to receive an event
            // when the application continues from the dashboard.
            NSNotificationCenter.defaultCenter().addObserver(this, "_handleColdStart", "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
            Log.d(TAG, "4");
            // Add an observer for "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED" to receive an event every time the application resumes.
            NSNotificationCenter.defaultCenter().addObserver(this, "_handleWarmStart", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
            Log.d(TAG, "5");
            // Add an observer for "BFGBRANDING_NOTIFICATION_COMPLETED" to receive an event when the branding has completed successfully.
            NSNotificationCenter.defaultCenter().addObserver(this, "_handleBrandingComplete", "BFGBRANDING_NOTIFICATION_COMPLETED", null);
            Log.d(TAG, "6");
        } catch (Exception e) {
            Log.e("NE", "StartActivity - onCreate:" + (e.getMessage() == null ? "onCreate failed!" : e.getMessage()));
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        try {
            // Exceptions from the superclass lifecycle call are logged rather than thrown;
            // onPause, onStart and onStop follow the same pattern.
            super.onResume();
        } catch (Exception e) {
            Log.e("NE", "StartActivity - onResume:" + (e.getMessage() == null ? "onResume failed!" : e.getMessage()));
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        try {
            super.onPause();
        } catch (Exception e) {
            Log.e("NE", "StartActivity - onPause:" + (e.getMessage() == null ? "onPause failed!" : e.getMessage()));
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        try {
            Log.d(TAG, "On destroy - Remove observers");
            NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
            // Guards against defaultCenter returning null before removing this activity's
            // observers.
            if(nc != null)
                nc.removeObserver(this);
            Log.d(TAG, "On destroy - Destroy Activity");
            // super.onDestroy runs last in the same try, so it only runs when the observer removal
            // and manager destroy both return normally.
            bfgManager.destroy();
            super.onDestroy();
        } catch (Exception e) {
            Log.e("NE", "StartActivity - onDestroy:" + (e.getMessage() == null ? "onDestroy failed!" : e.getMessage()));
        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        try {
            super.onStart();
        } catch (Exception e) {
            Log.e("NE", "StartActivity - onStart:" + (e.getMessage() == null ? "onStart failed!" : e.getMessage()));
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        try {
            super.onStop();
        } catch (Exception e) {
            Log.e("NE", "StartActivity - onStop:" + (e.getMessage() == null ? "onStop failed!" : e.getMessage()));
        }
    }

    public void _handleColdStart(NSNotification notification)
    {
        Log.d(TAG, "_handleColdStart");
        // Show the game activity when the app starts
        try {
            // Both this handler and _handleBrandingComplete call showView with NeActivity, so if
            // both notifications arrive, showView is called twice.
            bfgManager.sharedInstance().showView(NeActivity.class);
        } catch (Exception e) {
            Log.e("NE", "StartActivity - _handleColdStart:" + (e.getMessage() == null ? "_handleColdStart failed!" : e.getMessage()));
        }
    }

    public void _handleWarmStart(NSNotification notification)
    {
        // Resume events are only logged; no state changes here.
        Log.d(TAG, "Warm Start");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

    }

    public void _handleBrandingComplete(NSNotification notification) {
        Log.d(TAG, "_handleBrandingComplete");
        try {
            bfgManager.sharedInstance().showView(NeActivity.class);
        } catch (Exception e) {
            Log.e("NE", "StartActivity - _handleBrandingComplete:" + (e.getMessage() == null ? "_handleBrandingComplete failed!" : e.getMessage()));
        }
    }


}
