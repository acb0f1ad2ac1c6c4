/*
 * Deprecated service-based Amazon Device Messaging handler, registered as the base handler by
 * bfgADMMessageHandler.Receiver. Its registration callbacks post the same three notification names
 * as the job-based handler, with the registration id or error text as payload, and only when
 * NSNotificationCenter.defaultCenter() is non-null. Messages follow the same path as in the job
 * handler, but the service itself supplies the context for the title fallback and for
 * sendNotification.
 */
package com.telvator.bfglib.bfgPush;

import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgutils.bfgLog;

@SuppressWarnings("deprecation")
public class bfgLegacyADMMessageHandler extends ADMMessageHandlerBase {

    public static final String TAG = bfgLegacyADMMessageHandler.class.getSimpleName();

    /**
     * Identical to bfgADMMessageHandler's names, so observers receive the same events whichever
     * handler ADM invokes.
     */
    public static final String REGISTERED_NOTIFICATION = "AMAZON_REGISTERED_NOTIFICATION";
    public static final String UNREGISTERED_NOTIFICATION = "AMAZON_UNREGISTERED_NOTIFICATION";
    public static final String REGISTRATION_FAILED_NOTIFICATION = "AMAZON_REGISTRATION_FAILED_NOTIFICATION";

    private static final String MESSAGE_KEY = "message";
    private static final String TITLE_KEY = "title";

    /**
     * Default handler constructor.
     */
    public bfgLegacyADMMessageHandler() {
        // The superclass receives the class's simple name, the same string held in TAG.
        super(bfgLegacyADMMessageHandler.class.getSimpleName());
    }

    @Override
    protected void onRegistered(final String newRegistrationId) {
        bfgLog.d(TAG, "BFG SDK - onRegistered: " + newRegistrationId);
        // check if notification center exist it should exist if SDK is running
        if (NSNotificationCenter.defaultCenter() != null) {
            NSNotification notification = NSNotification.notificationWithName(REGISTERED_NOTIFICATION, newRegistrationId);
            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
        }
    }

    @Override
    protected void onUnregistered(final String oldRegistrationId) {
        bfgLog.d(TAG, "BFG SDK - onUnregistered: " + oldRegistrationId);
        // check if notification center exist it should exist if SDK is running
        if (NSNotificationCenter.defaultCenter() != null) {
            NSNotification notification = NSNotification.notificationWithName(UNREGISTERED_NOTIFICATION, oldRegistrationId);
            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
        }
    }

    @Override
    protected void onRegistrationError(final String s) {
        bfgLog.e(TAG, "onRegistrationError: " + s);
        // check if notification center exist it should exist if SDK is running
        if (NSNotificationCenter.defaultCenter() != null) {
            NSNotification notification = NSNotification.notificationWithName(REGISTRATION_FAILED_NOTIFICATION, s);
            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
        }
    }

    @Override
    protected void onMessage(final Intent intent) {
        final Bundle extras = intent.getExtras();

        String message = null;
        String title = null;
        // With no extras both message and title stay null, and sendNotification still runs.
        if (extras != null) {
            message = extras.getString(MESSAGE_KEY /* JSON message key */, null);
            // Title falls back to the app label, read from this service's own resources since no
            // Context parameter is given.
            title = extras.getString(TITLE_KEY, getString(getApplicationInfo().labelRes));
        }

        // getBaseContext() supplies the service's wrapped context; the collapse key is null, as in
        // the job handler.
        bfgPushManager.sendNotification(getBaseContext(), message, title, extras, null, true);

        bfgLog.debug(TAG, "Got a message: " + message + ", " + title);
    }
}
