// Stand-in for Amazon Device Messaging (a push service, not reachable here): receives the push
// service's broadcasts and hands each to the app's handler, the job handler when one is registered.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    private final Class<? extends ADMMessageHandlerBase> mHandlerClass;
    private Class<? extends ADMMessageHandlerJobBase> mJobHandlerClass;

    public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> handlerClass) {
        mHandlerClass = handlerClass;
    }

    public void registerJobServiceClass(Class<? extends ADMMessageHandlerJobBase> jobHandlerClass, int jobId) {
        mJobHandlerClass = jobHandlerClass;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Class<?> handler = mJobHandlerClass != null ? mJobHandlerClass : mHandlerClass;
        context.startService(new Intent(intent).setClass(context, handler));
    }
}
