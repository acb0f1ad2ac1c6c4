package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Pauses the game while the screen is off and resumes it when the screen comes back on.
 */
public class bfgScreenReceiver extends BroadcastReceiver {
    private boolean mPausedByScreen;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!bfgManager.isInitialized()) {
            return;
        }
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && !mPausedByScreen) {
            mPausedByScreen = true;
            bfgManager.pauseApp();
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) && mPausedByScreen) {
            mPausedByScreen = false;
            bfgManager.resumeApp();
        }
    }
}
