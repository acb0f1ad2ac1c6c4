package co.midalor.sdk.internal.net;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import co.midalor.sdk.internal.net.servers.AbsServer;
import co.midalor.util.logger.RaveLog;

/**
 * GGServiceManager provides access to the background thread that processes network requests.
 */
public class GGServiceManager implements IServiceManager {

    private static final String TAG = GGServiceManager.class.getSimpleName();
    private static final int DEF_MESSAGE_WHAT = 1;

    private boolean isEmpty = false, isHasConnection = true;
    /**
     * Delay in milliseconds before a dispatch message is sent; 10000 is 10 s. Zero or less turns
     * off dispatch scheduling.
     */
    private long dispatchPeriodInMillis = 10000;
    private Context ctx;
    private GGService mService;
    /**
     * Read only when initialize creates the GGService, so it must be set before that call to have
     * any effect.
     */
    private static boolean useUILoop = false;
    private Handler handler;

    private static GGServiceManager instance;

    /**
     * Private constructor (singleton)
     */
    private GGServiceManager() {
    }

    public static void setUseUILoop(boolean useLoop) {
        useUILoop = useLoop;
    }

    /**
     * Returns the singleton instance.
     *
     * @return the GGServiceManager instance
     */
    public static GGServiceManager getInstance() {
        // Creation happens under the class lock, so concurrent callers share one instance.
        synchronized (GGServiceManager.class) {
            if (instance == null) {
                synchronized (GGServiceManager.class) {
                    instance = new GGServiceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Initialize the service with a context and start the network request listener thread.
     * If the service was previously initialized, this method does nothing.
     *
     * @param context the application context
     */
    public synchronized void initialize(Context context) {
        // The first context wins. Later calls are ignored, even if they pass a different context.
        if (!(ctx == null)) {
            return;
        }

        this.ctx = context;
        mService = new GGService(context, useUILoop);
    }

    @Override
    public boolean registerServerByType(ServerType serverType, AbsServer server) {
        if (mService != null) {
            mService.registerServerByType(serverType, server);
            return true;
        } else {
            RaveLog.e(TAG, "Service is null, cannot register server type [" + serverType + "]");
            return false;
        }
    }

    /**
     * Starts an action on the service.
     *
     * @param requestId  the ID for this network request
     * @param intent     the intent to process
     * @param delayMS    the delay for processing the intent
     * @throws GGStartActionServiceException
     *          if the intent is invalid
     */
    public void startAction(int requestId, Intent intent, long delayMS) throws GGStartActionServiceException {
        // Before initialize, this only logs. It does not throw.
        if (mService != null) {
            mService.onStartAction(requestId, intent, delayMS);
        } else {
            RaveLog.e(TAG, "Service is null, cannot start action");
        }
    }

    /**
     * Removes a scheduled network request from the queue.
     *
     * @param requestId the ID for this network request
     */
    public void removeScheduledAction(int requestId) {
        mService.removeScheduledAction(requestId);
    }

    /**
     * Checks if an action is scheduled for this network request and has not yet been executed.
     *
     * @param requestId the ID for this network request
     * @return true if an action with this ID is in the queue
     */
    public boolean isActionScheduled(int requestId) {
        return mService.isScheduled(requestId);
    }

    @Override
    public void updateConnectionStatus(boolean hasConnection) {
        // Only the connection state changes here; the current isEmpty value is kept.
        updateServiceMode(isEmpty, hasConnection);
    }

    /**
     * Sets the state of the service.
     */
    synchronized private void updateServiceMode(boolean isEmpty, boolean isHasConnection) {
        // no changes
        if (this.isEmpty == isEmpty && this.isHasConnection == isHasConnection) {
            // Returning early when nothing changed keeps repeated calls from queuing duplicate
            // dispatch messages.
            return;
        }
        if (dispatchPeriodInMillis > 0 && handler != null) {
            // Becoming empty or losing the connection cancels a pending dispatch. Becoming
            // non-empty with a connection schedules one after dispatchPeriodInMillis.
            if (isEmpty || !isHasConnection) {
                handler.removeMessages(DEF_MESSAGE_WHAT);
            }
            if (!isEmpty && isHasConnection) {
                handler.sendMessageDelayed(handler.obtainMessage(DEF_MESSAGE_WHAT), dispatchPeriodInMillis);
            }
        }
        this.isEmpty = isEmpty;
        this.isHasConnection = isHasConnection;
    }

    @Override
    public void setDispatchPeriod(long dispatchPeriodInMillis) {
        // Applies only to later state changes. A dispatch that is already queued keeps its
        // original delay.
        this.dispatchPeriodInMillis = dispatchPeriodInMillis;
    }
}
