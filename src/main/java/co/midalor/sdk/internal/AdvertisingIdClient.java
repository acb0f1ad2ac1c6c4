package co.midalor.sdk.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import co.midalor.util.logger.RaveLog;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class is used to get Advertising ID on android devices by binding directly to the
 * Google Play Services advertising ID service. The service is unbound after each query.
 **/

public class AdvertisingIdClient {

    public static final String TAG = "AdvertisingIdClient";

    protected Handler mHandler;

    protected Listener mListener;

    /**
     * Listener To Allow Return Of Ad Info
     **/

    public interface Listener {
        void onAdvertisingIdClientFinish(AdInfo adInfo);

        void onAdvertisingIdClientFail(Exception exception);
    }

    /**
     * Info Class, Similar To The Official Google Client
     **/

    public static class AdInfo {
        private final String mAdvertisingId;

        private final boolean mLimitAdTrackingEnabled;

        AdInfo(String advertisingId, boolean isLimitAdTrackingEnabled) {
            mAdvertisingId = advertisingId;
            mLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
        }

        public String getId() {
            return mAdvertisingId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTrackingEnabled;
        }
    }

    /**
     * Instances are only created internally
     **/

    private AdvertisingIdClient() {
    }

    /**
     * Starts an asynchronous lookup of the advertising ID
     *
     * @param context  -  Context
     * @param listener -  Listener
     **/

    public static synchronized void getAdvertisingId(Context context, Listener listener) {
        // Each call gets a fresh client, so concurrent lookups never share a handler or listener.
        // The synchronized lock covers only this setup; the lookup itself runs on its own thread.
        AdvertisingIdClient client = new AdvertisingIdClient();
        // The application context is used so the service binding is not tied to the caller's
        // context.
        client.start(context.getApplicationContext(), listener);
    }

    /**
     * Runs Through A Series Of Steps To Be Sure It's OK To Try To Connect To Ad Service
     *
     * @param context  -  Context
     * @param listener -  Listener As Defined Above
     **/

    private void start(final Context context, Listener listener) {
        // A null listener throws synchronously, before any thread is started.
        if (listener == null)
            throw new IllegalArgumentException("getAdvertisingId - Listener cannot be null");
        // The handler must exist before any failure path, since invokeFail posts through it.
        mHandler = new Handler(Looper.getMainLooper());
        mListener = listener;
        if (context == null) {
            invokeFail(new Exception("getAdvertisingId - Error: context cannot be null"));
            return;
        }
        // Start Thread As We Can't Run On UI Thread & Must Unbind To Prevent Exceptions
        new Thread(new Runnable() {
            @Override
            public void run() {
                getAdvertisingIdInfo(context);
            }
        }).start();
    }

    /**
     * Make Sure The Play Store Is Installed, Then Execute Sequence Listed Below
     * <p>
     * 1. Create New Google Play Service Intent
     * 2. Create New Advertising Connection
     * 3. Try To Bind
     * 4. If Able To Bind, get Ad Service
     * 5. Get Advertising ID
     * 6. Return Object With ID Data
     * 7. Close Out Process
     * 8. Return Error If We're Unable To Bind To Ad Service
     * 9. Return Error(s) As Needed
     * <p>
     * NOTE: We Must Unbind To Prevent Exceptions
     *
     * @param context -  Context
     **/

    private void getAdvertisingIdInfo(Context context) {

        try {
            // getPackageInfo throws NameNotFoundException when the package is absent. The outer
            // catch then reports the failure and no bind is attempted.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            intent.setPackage("com.google.android.gms");
            AdvertisingConnection connection = new AdvertisingConnection();
            try {
                if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                    // getBinder blocks this worker thread until onServiceConnected delivers the
                    // binder. Android calls ServiceConnection methods on the main thread, so this
                    // wait must never run there.
                    AdvertisingInterface advertisingService = new AdvertisingInterface(connection.getBinder());
                    String id = advertisingService.getId();
                    // The true argument is written into the request. The returned value becomes
                    // the limit-ad-tracking flag of AdInfo.
                    boolean optIn = advertisingService.isLimitAdTrackingEnabled(true);
                    invokeFinish(new AdInfo(id, optIn));
                } else {
                    RaveLog.i(TAG, "getAdvertisingIdInfo - Error: Ads Service not available");
                    invokeFail(new Exception("Advertising ID extraction Error: Ads Service not available"));
                }
            } catch (Exception exception) {
                RaveLog.w(TAG, "getAdvertisingIdInfo - Error: " + exception);
                invokeFail(exception);
            } finally {
                // unbindService runs on success and on failure alike.
                context.unbindService(connection);
            }
        } catch (Exception exception) {
            RaveLog.w(TAG, "getAdvertisingIdInfo - Error: " + exception);
            invokeFail(exception);
        }
    }

    /**
     * Ensure Caller Gets Return Data On UI Thread Level
     **/

    protected void invokeFinish(AdInfo adInfo) {
        final AdInfo threadInfo = adInfo;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAdvertisingIdClientFinish(threadInfo);
                }
            }
        });
    }

    /**
     * Ensure Caller Gets Return Error On UI Thread Level
     **/

    protected void invokeFail(Exception e) {
        final Exception threadException = e;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAdvertisingIdClientFail(threadException);
                }
            }
        });
    }

    /**
     * Hands the service binder over to the waiting worker thread
     */

    protected static class AdvertisingConnection implements ServiceConnection {
        /**
         * getBinder may be called only once per connection; a second call throws
         * IllegalStateException.
         */
        boolean retrieved = false;
        /**
         * Capacity 1 holds a single binder; a second put blocks until the first has been taken.
         */
        private final LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<IBinder>(1);

        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                this.queue.put(service);
            } catch (InterruptedException localInterruptedException) {
                // Ignored
            }
        }

        public void onServiceDisconnected(ComponentName name) {
        }

        public IBinder getBinder() throws InterruptedException {
            if (this.retrieved) throw new IllegalStateException();
            this.retrieved = true;
            return this.queue.take();
        }
    }

    /**
     * Provides Ability To Get Ad Info
     */

    protected static class AdvertisingInterface implements IInterface {
        private final IBinder binder;

        public AdvertisingInterface(IBinder binder) {
            this.binder = binder;
        }

        public IBinder asBinder() {
            return this.binder;
        }

        public String getId() throws RemoteException {
            // Both parcels come from the system pool and are recycled in finally, even when
            // transact throws.
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String id;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                this.binder.transact(1, data, reply, 0);
                // readException rethrows any exception the remote side wrote into the reply,
                // before the result is read.
                reply.readException();
                id = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
            return id;
        }

        public boolean isLimitAdTrackingEnabled(boolean paramBoolean) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean limitAdTracking;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                data.writeInt(paramBoolean ? 1 : 0);
                this.binder.transact(2, data, reply, 0);
                reply.readException();
                // Any nonzero int is read as true.
                limitAdTracking = 0 != reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }

            return limitAdTracking;
        }
    }
}
