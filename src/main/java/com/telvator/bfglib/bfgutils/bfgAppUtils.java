/*
 * Static helpers about the installed app. The enable and remove methods switch manifest components
 * on or off through PackageManager, and getTargetSdkVersion reads the target SDK. getAppStoreName
 * picks "google" or "amazon" as the install source, and the first-launch methods delegate to
 * LaunchStateTracker. Null or failing input is logged and turned into a default result rather than
 * thrown.
 */
package com.telvator.bfglib.bfgutils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

public class bfgAppUtils
{
    private static final String TAG = bfgAppUtils.class.getSimpleName();

    public static void enableComponentInManifest(Context context, ComponentName component)
    {
        if (context != null && component != null)
        {
            PackageManager pm = context.getPackageManager();
            // DONT_KILL_APP changes the component state without stopping the app's process;
            // PackageManager keeps the new state across restarts.
            pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
        else
        {
            bfgLog.e(TAG, "NullPointerException: Unable to add component.");
        }
    }

    @SuppressWarnings("ConstantConditions")
    public static void removeComponentFromManifest(Context context, ComponentName component)
    {
        if (context != null && component != null)
        {
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
        else
        {
            bfgLog.e(TAG, "NullPointerException: Unable to remove component.");
        }
    }

    public static int getTargetSdkVersion(Context context)
    {
        // Stays 0 when the context is null or the lookup fails, so callers comparing it to an API
        // level see it as lower than any real level.
        int targetSdkVersion = 0;

        if (context != null)
        {
            PackageManager packageManager = context.getPackageManager();
            try
            {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                if (applicationInfo != null)
                {
                    targetSdkVersion = applicationInfo.targetSdkVersion;
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                bfgLog.e(TAG, "Name not found in package manager: " + e);
            }
            catch (Exception e)
            {
                bfgLog.e(TAG, "Exception attempting to get target SDK version for app: " + e);
            }
        }
        else
        {
            bfgLog.e(TAG, "NullPointerException: Unable to get target SDK version.");
        }

        return targetSdkVersion;
    }

    public static String getAppStoreName()
    {
        // Fallback when bfgPurchase throws IllegalStateException and the manufacturer is not
        // amazon. When bfgPurchase is available, its name is lowercased instead, for example
        // "Amazon" becomes "amazon".
        String storeName = "google";
        try
        {
            bfgPurchase purchase = bfgPurchase.sharedInstance();
            storeName = purchase.getAppstoreName().toLowerCase();
        }
        catch (IllegalStateException e)
        {
            // if bfg is not initialized, sharedInstance throws an exception.
            // as a guess, if the device is from amazon, then it must be from amazon.
            bfgLog.d(TAG, "Attempted to get store name before bfgManager was initialized");
            String deviceName = Build.MANUFACTURER;
            // Case-insensitive, so a Build.MANUFACTURER of "Amazon" yields "amazon".
            if( deviceName.equalsIgnoreCase("amazon") ) {
                storeName = "amazon";
            }
        }
        return storeName;
    }

    public static boolean wasInstalledFromGoogle()
    {
        String storeName = getAppStoreName();;
        // Any store name other than google or amazon makes both this and wasInstalledFromAmazon
        // return false.
        return storeName.equalsIgnoreCase("google");
    }

    public static boolean wasInstalledFromAmazon()
    {
        String storeName = getAppStoreName();;
        return storeName.equalsIgnoreCase("amazon");
    }

    /**
     * Easy call to see if this is the first launch session and take action on it or notify the user
     */
    public static boolean isFirstLaunchSession()
    {
        // True only for the FIRST_LAUNCH state; every other LaunchStateTracker state counts as a
        // later launch.
        return LaunchStateTracker.INSTANCE.getLaunchState() == LaunchStateTracker.LaunchState.FIRST_LAUNCH;
    }

    /**
     * Marks the first launch session as ended.
     */
    public static void firstLaunchSessionEnded()
    {
        LaunchStateTracker.INSTANCE.firstLaunchEnded();
    }

    /**
     * Records that the first install for this user has been reported.
     * @see bfgAppUtils#isFirstLaunchSession
     */
    public static void installReported()
    {
        bfgLog.debug(TAG, "First install for this user.");
        // Writes only the "first_launch" key in bfgSettings; LaunchStateTracker, which
        // isFirstLaunchSession reads, is not touched here.
        bfgSettings.set("first_launch", true);
    }


    public static void finishActivity(Activity activity)
    {
        // The isFinishing check keeps finish() from being called again on an activity that is
        // already closing.
        if (activity != null && !activity.isFinishing())
        {
            activity.finish();
        }
    }

}
