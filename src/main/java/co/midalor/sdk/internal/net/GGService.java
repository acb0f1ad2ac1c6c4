/*
 * Runs network actions carried in Intents, either on a dedicated background HandlerThread or, in
 * test mode, directly on the caller's thread. onStartAction checks that the intent carries an
 * ACTION_PARAM extra. It then posts the intent as a Message whose what field is the caller's
 * message type, so removeScheduledAction and isScheduled can later find it by that type. When the
 * message is handled, the intent's extras go through the RestProcessor unless the SDK is offline.
 * The resulting bundle is then sent to the intent's ResultReceiver, using the message type as the
 * result code.
 */
package co.midalor.sdk.internal.net;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.dao.PendingAction;
import co.midalor.sdk.internal.dao.PendingActionDao;
import co.midalor.sdk.internal.net.action.v2.IPendingAction;
import co.midalor.sdk.internal.net.servers.AbsServer;
import co.midalor.sdk.internal.util.BundleUtils;
import co.midalor.util.logger.RaveLog;

/**
 * Service for processing network requests.
 */
class GGService implements IService {

    private static final String TAG = GGService.class.getSimpleName();

    private Context ctx;
    private RestProcessor mRestProcessor;
    /**
     * Set once in the constructor and read from other threads, hence volatile; both stay null in
     * test mode.
     */
    private volatile Looper mServiceLooper;
    private volatile Handler mServiceHandler;

    public GGService(Context ctx, boolean isInUiThread) {
        this.ctx = ctx;
        mRestProcessor = new RestProcessor();
        // Test mode leaves the handler null, so immediate actions run inline on the calling
        // thread, delayed ones are dropped, and scheduling queries always report nothing.
        if (isInUiThread) {
            RaveLog.d(TAG, "Rave Service using UI Thread (test mode)");
            mServiceHandler = null;
        } else {
            Thread thread = new HandlerThread("GGService[" + ctx.getPackageName() + "]");
            // A daemon thread does not keep the process's runtime alive on its own.
            thread.setDaemon(true);
            thread.start();
            // HandlerThread.getLooper blocks until the started thread has prepared its looper, so
            // the handler below is bound to the new thread.
            mServiceLooper = ((HandlerThread) thread).getLooper();
            if (mServiceLooper == null) {
                RaveLog.e(TAG, "ServiceLooper thread is null! (network requests won't work.)");
            }

            mServiceHandler = new ServiceHandler(mServiceLooper);
        }
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper loopr) {
            super(loopr);
        }

        /**
         * Runs on the service thread; obj is the Intent that onStartAction stored.
         */
        public void handleMessage(Message message) {
            onHandleIntent(message.what, (Intent) message.obj);
        }
    }

    @Override
    public boolean registerServerByType(ServerType serverType, AbsServer server) {
        if (mRestProcessor != null) {
            mRestProcessor.addServerType(serverType, server);
            return true;
        }
        return false;
    }

    /**
     * Looper.quit stops the loop without processing pending messages, so any scheduled actions are
     * discarded.
     */
    public void onStop() {
        if (mServiceLooper != null) {
            mServiceLooper.quit();
        }
    }

    public void onStartAction(int messageType, Intent intent, long delayMS) throws GGStartActionServiceException {
        if (intent != null && intent.hasExtra("ACTION_PARAM")) {
            if (mServiceHandler != null) {
                Message msg = mServiceHandler.obtainMessage();
                msg.obj = intent;
                msg.what = messageType;
                // Even a zero delay goes through the queue. Several messages may share one type,
                // and a later removeScheduledAction removes all of them.
                mServiceHandler.sendMessageDelayed(msg, delayMS);
                return;
            } else if (delayMS == 0) {
                onHandleIntent(messageType, intent);
            } else {
                RaveLog.d(TAG, "Not executing delayed action [" + intent + "]");
            }
        } else {
            // Invalid input: a null intent, or one without ACTION_PARAM. The extras, if any, are
            // logged before the exception is thrown.
            String intentString = "";
            if (null != intent) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    intentString = bundle.toString();
                }
            }
            RaveLog.d(TAG, "onStartAction:" + intentString);
            throw new GGStartActionServiceException();
        }
    }

    public void removeScheduledAction(int messageType) {
        if (mServiceHandler != null) {
            // Removes only messages still waiting; an action that is already running is not
            // interrupted.
            mServiceHandler.removeMessages(messageType);
        }
    }

    public boolean isScheduled(int messageType) {
        if (mServiceHandler != null) {
            return mServiceHandler.hasMessages(messageType);
        }
        return false;
    }

    private void onHandleIntent(int messageType, Intent intent) {
        // The receiver is read from the intent before processing, so it is still found after
        // offline mode strips it from the bundle.
        ResultReceiver mReceiver = intent.getParcelableExtra("RECEIVER_PARAM");
        Bundle resultBundle = intent.getExtras();

        if (MidaLor.isOfflineMode()) {
            // Offline: no request is made, and the receiver gets back the original extras minus
            // the receiver itself.
            resultBundle.remove("RECEIVER_PARAM");
        } else {
            resultBundle = mRestProcessor.processRequest(resultBundle);
        }

        RaveLog.d(TAG, "Thread id:" + Thread.currentThread().getId());

        // With no receiver in the intent, the processed result is discarded.
        if (mReceiver != null) {
            mReceiver.send(messageType, resultBundle);
        }

    }

    /**
     * Serialize a request to the network so that it can be run later.
     *
     * @param resultBundle bundle containing a request to send to the network
     */
    private static void storePendingAction(Bundle resultBundle) {
        // Only bundles whose ACTION_PARAM is an IPendingAction are stored; the whole bundle is
        // serialized and saved as not yet sent.
        if (resultBundle != null && resultBundle.getSerializable("ACTION_PARAM") instanceof IPendingAction) {
            PendingActionDao pendingActionDao = MidaLor.getManager().getMediator().getDaoSession().getPendingActionDao();
            PendingAction pendingAction = new PendingAction();
            pendingAction.setSent(false);
            pendingAction.setAction(BundleUtils.serializeBundle(resultBundle));
            pendingActionDao.insert(pendingAction);
        }
    }
}
