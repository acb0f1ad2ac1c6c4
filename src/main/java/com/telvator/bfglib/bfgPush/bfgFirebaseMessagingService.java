/*
 * Firebase Cloud Messaging entry point. A refreshed token is rebroadcast as
 * TOKEN_REFRESHED_NOTIFICATION when the notification center exists. Each data message is copied
 * into a Bundle and passed, with its collapse key, to bfgPushManager.sendNotification.
 */
package com.telvator.bfglib.bfgPush;

import android.os.Bundle;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class bfgFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "bfgFirebase";

    public static final String TOKEN_REFRESHED_NOTIFICATION = "FIREBASE_TOKEN_REFRESHED_NOTIFICATION";

    @Override
    public void onNewToken(String token) {
        bfgLog.d(TAG, "Refreshed token: " + token);

        // check if notification center exist it should exist if SDK is running
        if (NSNotificationCenter.defaultCenter() != null) {
            NSNotificationCenter.defaultCenter().postNotification(
                NSNotification.notificationWithName(TOKEN_REFRESHED_NOTIFICATION, token),
                0);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getData() == null) {
            bfgLog.e(TAG, "Remote message has no data.");
            return;
        }

        // Every data entry is copied as a string so the Bundle mirrors the payload for the push
        // manager.
        Bundle dataBundle = new Bundle();

        for (String key: remoteMessage.getData().keySet()) {
            dataBundle.putString(key, remoteMessage.getData().get(key));
        }

        // A sender-supplied title wins; only a missing one is filled with the app label.
        if(!dataBundle.containsKey("title")) {
            dataBundle.putString("title", getString(getApplicationInfo().labelRes));
        }

        // Any payload containing message_id stops here, before sendNotification, so this service
        // shows nothing for it.
        if (remoteMessage.getData().containsKey("message_id")) {
            // this is an Upsight notification, CFM should not process it
            bfgLog.debug(TAG, "Notification is from Upsight.");
            return;
        }

        bfgPushManager.sendNotification(
                this,
                dataBundle.getString("message"),
                dataBundle.getString("title"),
                dataBundle,
                remoteMessage.getCollapseKey(),
                true
        );
    }
}
