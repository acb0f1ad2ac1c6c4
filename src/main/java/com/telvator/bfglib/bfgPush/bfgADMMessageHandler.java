/*
 * Job-based Amazon Device Messaging handler that turns ADM callbacks into SDK events.
 * Registration, unregistration and registration errors are rebroadcast through
 * NSNotificationCenter.defaultCenter() with the id or error string as payload. They use the same
 * names as the legacy handler, so listeners need not know which path ran. Incoming messages are
 * unpacked from the intent extras and handed to bfgPushManager.sendNotification, and the nested
 * Receiver chooses which handler classes ADM may dispatch to.
 */
package com.telvator.bfglib.bfgPush;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.messaging.ADMMessageHandlerJobBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgutils.bfgLog;

public class bfgADMMessageHandler extends ADMMessageHandlerJobBase {

    public static final String TAG = bfgADMMessageHandler.class.getSimpleName();

    /**
     * These strings equal the legacy handler's constants, which lets one observer cover both
     * delivery paths.
     */
    public static final String REGISTERED_NOTIFICATION = "AMAZON_REGISTERED_NOTIFICATION";
    public static final String UNREGISTERED_NOTIFICATION = "AMAZON_UNREGISTERED_NOTIFICATION";
    public static final String REGISTRATION_FAILED_NOTIFICATION = "AMAZON_REGISTRATION_FAILED_NOTIFICATION";

    private static final String MESSAGE_KEY = "message";
    private static final String TITLE_KEY = "title";

    /**
     * Default handler constructor.
     */
    public bfgADMMessageHandler() {
        super();
    }

    @Override
    protected void onRegistered(final Context context, final String registrationId) {
        bfgLog.d(TAG, "BFG SDK - onRegistered: " + registrationId);
        // check if notification center exist it should exist if SDK is running
        if (NSNotificationCenter.defaultCenter() != null) {
            NSNotification notification = NSNotification.notificationWithName(REGISTERED_NOTIFICATION, registrationId);
            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
        }
    }

    @Override
    protected void onUnregistered(final Context context, final String registrationId) {
        bfgLog.d(TAG, "BFG SDK - onUnregistered: " + registrationId);
        // check if notification center exist it should exist if SDK is running
        if (NSNotificationCenter.defaultCenter() != null) {
            NSNotification notification = NSNotification.notificationWithName(UNREGISTERED_NOTIFICATION, registrationId);
            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
        }
    }

    @Override
    protected void onRegistrationError(final Context context, final String error) {
        bfgLog.e(TAG, "onRegistrationError: " + error);
        // check if notification center exist it should exist if SDK is running
        if (NSNotificationCenter.defaultCenter() != null) {
            NSNotification notification = NSNotification.notificationWithName(REGISTRATION_FAILED_NOTIFICATION, error);
            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
        }
    }

    @Override
    protected void onMessage(final Context context, final Intent intent) {
        // Extras can be null; message and title then both stay null and are still passed on to
        // sendNotification.
        final Bundle extras = intent.getExtras();

        String message = null;
        String title = null;
        if (extras != null) {
            message = extras.getString(MESSAGE_KEY /* JSON message key */, null);
            // Without a title extra, the app's label resource is used, resolved through the
            // callback's context.
            title = extras.getString(TITLE_KEY, context.getString(context.getApplicationInfo().labelRes));
        }

        // A null collapse key is passed, unlike the Firebase path, which forwards the message's
        // collapse key.
        bfgPushManager.sendNotification(context, message, title, extras, null, true);

        bfgLog.debug("bfgSampleADMMessage", "Got a message: " + message + ", " + title);
    }

    public static class Receiver extends ADMMessageReceiver {
        public Receiver() {
            // The legacy handler is always registered through super; the job-based handler is
            // added only when bfgPushManager.isLatestADMAvailable() reports true.
            super(bfgLegacyADMMessageHandler.class);

            if (bfgPushManager.isLatestADMAvailable()) {
                registerJobServiceClass(bfgADMMessageHandler.class, 123);
            }
        }
    }
}
