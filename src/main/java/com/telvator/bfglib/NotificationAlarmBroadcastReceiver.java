package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms bfgLocalNotificationManager sets and hands them back to it to show.
 */
public class NotificationAlarmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        bfgLocalNotificationManager.initializeWithContext(context);
        bfgLocalNotificationManager.sharedInstance().processAlarmIntent(intent);
    }
}
