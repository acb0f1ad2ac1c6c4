package com.telvator.bfglib.bfgPush;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgNotification;
import com.telvator.bfglib.bfgreporting.bfgPushTrackingParams;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgViewUtils.bfgViewUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the push messages that the Firebase and ADM handlers receive as notifications. A tap opens
 * the launcher activity with the message as payload, which the session start reports.
 */
public class bfgPushManager {
    private static final String TAG = bfgPushManager.class.getSimpleName();

    public static final String NOTIFICATION_PUSH_RECEIVED = "NOTIFICATION_PUSH_RECEIVED";

    /** Extras of the intent a push notification opens; bfgManagerInternal reads the same names. */
    private static final String EXTRA_OPENED_FROM_PUSH = "opened_from_push";
    private static final String EXTRA_PAYLOAD = "payload";
    private static final String PAYLOAD_TRACKING = "tracking";
    private static final String PUSH_CHANNEL_SOURCE = "push_notification";

    private static final String ADM_JOB_HANDLER_CLASS = "com.amazon.device.messaging.ADMMessageHandlerJobBase";
    private static final int REQUEST_POST_NOTIFICATIONS = 0x7055;

    private static Context sContext;

    public static void initialize() {
        sContext = bfgManager.getBaseContext();
    }

    /**
     * Asks the user to allow notifications where the system needs that permission. Push tokens
     * come to the messaging services on their own.
     */
    public static void registerForPushNotifications() {
        Activity activity = bfgManager.getParentViewController();
        if (activity == null) {
            bfgLog.w(TAG, "No activity to register for push notifications from.");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.POST_NOTIFICATIONS}, REQUEST_POST_NOTIFICATIONS);
        }
    }

    public static boolean areNotificationsEnabled() {
        Context context = sContext != null ? sContext : bfgManager.getBaseContext();
        return context != null && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * @return true when the activity was opened by tapping a push notification.
     */
    public static boolean shouldReportPush(Bundle extras) {
        return extras != null && extras.getBoolean(EXTRA_OPENED_FROM_PUSH, false);
    }

    /**
     * Reports the opening of a push notification with the tracking data its message carried.
     */
    public static void reportPush(Activity activity, Bundle extras) {
        if (!shouldReportPush(extras)) {
            return;
        }
        Bundle payload = extras.getBundle(EXTRA_PAYLOAD);
        String tracking = (payload != null) ? payload.getString(PAYLOAD_TRACKING) : null;
        if (tracking == null) {
            bfgLog.debug(TAG, "Push opened without tracking data; nothing to report.");
            return;
        }
        try {
            bfgPushTrackingParams params = new bfgPushTrackingParams();
            params.channelSource = PUSH_CHANNEL_SOURCE;
            params.channelSourceId = String.valueOf(new JSONObject(tracking).getInt("id"));
            params.clicked = 1;
            bfgReporting.sharedInstance().logTracking(params);
        } catch (JSONException e) {
            bfgLog.e(TAG, "Invalid push tracking data: " + tracking, e);
        }
    }

    /**
     * Shows a push message as a notification. Messages with the same collapse key replace each other.
     */
    public static void sendNotification(Context context, String message, String title, Bundle extras, String collapseKey, boolean autoCancel) {
        if (context == null) {
            bfgLog.e(TAG, "Cannot show push notification without a context.");
            return;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            bfgLog.e(TAG, "Cannot show push notification: no launcher activity.");
            return;
        }
        intent.putExtra(EXTRA_OPENED_FROM_PUSH, true);
        if (extras != null) {
            intent.putExtra(EXTRA_PAYLOAD, extras);
        }
        int notificationId = (collapseKey != null) ? collapseKey.hashCode() : (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        bfgNotification.submitNotification(context, notificationId, title, message, bfgViewUtil.getNotificationSmallIconId(context),
                context.getApplicationInfo().icon, null, null, null, pendingIntent, autoCancel);

        if (NSNotificationCenter.defaultCenter() != null) {
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(NOTIFICATION_PUSH_RECEIVED, extras), 0);
        }
    }

    /**
     * @return true when the job-based ADM handler API is present.
     */
    public static boolean isLatestADMAvailable() {
        try {
            Class.forName(ADM_JOB_HANDLER_CLASS);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
