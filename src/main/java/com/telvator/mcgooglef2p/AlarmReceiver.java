/*
 * Turns an incoming broadcast into a posted notification, taking its title, text and id from the
 * intent's extras. The title and text fill both the collapsed view and the expanded big-text view.
 * On Android 8.0 and later the notification is attached to a high-importance channel. Tapping it
 * starts the app's launch activity in a fresh task, and the notification then clears itself.
 */
package com.telvator.mcgooglef2p;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

public class AlarmReceiver extends WakefulBroadcastReceiver {

    public boolean isNeActivity = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        String title = intent.getStringExtra("title");
        String text = intent.getStringExtra("text");
        // A missing id falls back to 0. Because notify reuses ids, two alarms with the same id (or
        // both with none) replace each other instead of stacking.
        int id = intent.getIntExtra("id", 0);


        // Get the Notification Manager
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setContentTitle(title);
        builder.setContentText(text);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        builder.setLargeIcon(largeIcon);
        builder.setSmallIcon(R.mipmap.ic_notification_small);

        // Set the styles
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(text);

        builder.setStyle(bigTextStyle);

        String channelId = "channel_01"; // The ID we call the channel.
        CharSequence channelName = "General"; // The name the user sees for the channel.
        // Channels exist only from API 26 (O). Creating a channel whose id already exists does not
        // change its importance, so later changes to this value do not reach existing installs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            builder.setChannelId(channelId);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Intent resultIntent = context.getPackageManager().getLaunchIntentForPackage("com.telvator.mcgooglef2p");
        // NEW_TASK is needed because the activity is started from a receiver, not from an
        // activity. CLEAR_TASK discards any existing task, so the app opens from its launch
        // screen.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 and an equal intent mean every notification shares one PendingIntent.
        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);

        // Hide the notification after it was selected
        Notification myNotification = builder.build();
        myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(id, myNotification);

    }
}
