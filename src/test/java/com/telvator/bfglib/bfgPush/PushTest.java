/*
 * Checks, under Robolectric, how push messages become visible notifications. A Firebase message
 * intent and a new-token intent are fed to bfgFirebaseMessagingService, and an ADM intent goes to
 * bfgADMMessageHandler's receiver. The results are read back from the shadowed NotificationManager
 * and from a Listener registered with NSNotificationCenter's default center. The first test idles
 * the main looper before asserting, so anything the services posted to it has run.
 */
package com.telvator.bfglib.bfgPush;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.messaging.ADMMessageReceiver;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Records every NSNotification it is handed, in arrival order. addObserver names this method
     * by the string "hear", so renaming it breaks the registration.
     */
    public static class Listener {
        final List<NSNotification> heard = new ArrayList<>();

        public void hear(NSNotification note) {
            heard.add(note);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Lists the notifications posted through the app's NotificationManager so far. Calling get(0)
     * on an empty list throws, which fails a test that expected a notification.
     */
    private List<Notification> shown() {
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void aFirebaseMessageShowsANotificationThatOpensTheGameWithItsPayload() {
        Listener listener = new Listener();
        // Both names go to the one listener, so heard.size() counts push notices and token notices
        // together.
        NSNotificationCenter.defaultCenter().addObserver(listener, "hear", bfgPushManager.NOTIFICATION_PUSH_RECEIVED);
        NSNotificationCenter.defaultCenter().addObserver(listener, "hear", bfgFirebaseMessagingService.TOKEN_REFRESHED_NOTIFICATION);
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("title", "Castle").putExtra("message", "Your gems are ready").putExtra("tracking", "{\"id\":42}");
        // startCommand(0, 1) passes flags 0 and start id 1; the token service below uses start id
        // 2.
        Robolectric.buildService(bfgFirebaseMessagingService.class, message).create().startCommand(0, 1);
        Robolectric.buildService(bfgFirebaseMessagingService.class, new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t1")).create().startCommand(0, 2);
        ShadowLooper.idleMainLooper();

        Notification n = shown().get(0);
        assertEquals("Castle", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your gems are ready", n.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent gives the Intent the PendingIntent was built from, so the extras checked
        // below are what the game receives when the notification is tapped.
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(bfgPushManager.shouldReportPush(opens.getExtras()));
        // The tracking extra arrives unchanged inside a "payload" bundle: {"id":42} goes in and
        // the same string comes out.
        assertEquals("{\"id\":42}", opens.getBundleExtra("payload").getString("tracking"));
        // Two notices are expected: the push notice for the message, then the token notice at
        // index 1, whose object is the token extra.
        assertEquals(2, listener.heard.size());
        assertEquals("t1", listener.heard.get(1).getObject());
    }

    @Test
    public void upsightMessagesAreLeftToUpsight() {
        // Unlike the first message, this one carries message_id and no title; the test expects the
        // service to show nothing for it.
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("message", "hi").putExtra("message_id", "7");
        Robolectric.buildService(bfgFirebaseMessagingService.class, message).create().startCommand(0, 1);
        assertTrue(shown().isEmpty());
    }

    @Test
    public void anAdmMessageGoesThroughTheJobHandler() {
        Intent message = new Intent(ADMMessageReceiver.ACTION_RECEIVE).putExtra("message", "Come back");
        // The receiver does not show the notification itself. It starts a service, which the next
        // lines pick up and run.
        new bfgADMMessageHandler.Receiver().onReceive(app, message);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(bfgADMMessageHandler.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(bfgADMMessageHandler.class, started).create().startCommand(0, 1);
        Notification n = shown().get(0);
        assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT));
        // With no title extra, the title falls back to the app's label resource.
        assertEquals(app.getString(app.getApplicationInfo().labelRes), n.extras.getString(Notification.EXTRA_TITLE));
    }
}
