// Stand-in for Amazon Device Messaging (a push service, not reachable here): the newer handler; the
// receiver starts it with each intent, which it turns into a registration or message callback.
package com.amazon.device.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class ADMMessageHandlerJobBase extends Service {
    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onRegistrationError(Context context, String error);

    protected abstract void onMessage(Context context, Intent intent);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ADMMessageReceiver.ACTION_RECEIVE.equals(intent.getAction())) {
                onMessage(this, intent);
            } else if (ADMMessageReceiver.ACTION_REGISTRATION.equals(intent.getAction())) {
                if (intent.hasExtra(ADMMessageReceiver.EXTRA_ERROR)) {
                    onRegistrationError(this, intent.getStringExtra(ADMMessageReceiver.EXTRA_ERROR));
                } else if (intent.hasExtra(ADMMessageReceiver.EXTRA_UNREGISTERED)) {
                    onUnregistered(this, intent.getStringExtra(ADMMessageReceiver.EXTRA_UNREGISTERED));
                } else {
                    onRegistered(this, intent.getStringExtra(ADMMessageReceiver.EXTRA_REGISTRATION_ID));
                }
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
