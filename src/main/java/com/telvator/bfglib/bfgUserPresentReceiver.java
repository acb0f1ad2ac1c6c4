package com.telvator.bfglib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered while the app came to the front behind the lock screen: once the user unlocks, the
 * application counts as resumed.
 */
public class bfgUserPresentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()) && bfgManager.isInitialized()) {
            Activity activity = context instanceof Activity ? (Activity) context : bfgManager.getParentViewController();
            ((bfgManagerInternal) bfgManager.sharedInstance()).attemptToResumeApplication(activity);
        }
    }
}
