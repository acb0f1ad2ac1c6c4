/*
 * Registers one broadcast receiver for the platform's connectivity-change broadcast. On each
 * broadcast it reads the active network and posts its class through NSNotificationCenter. The
 * on-demand queries use the same classification. Before monitoring starts, they fall back to
 * bfgManager's parent activity as the context.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Watches the device's network and posts BFG_CONNECTIVITY_CHANGED_NOTIFICATION when it changes.
 */
public class bfgConnectivity {
    private static final String TAG = "bfgConnectivity";
    public static final String BFG_CONNECTIVITY_CHANGED_NOTIFICATION = "BFG_CONNECTIVITY_CHANGED_NOTIFICATION";

    public static final int BFG_CONNECTION_NONE = 0;
    public static final int BFG_CONNECTION_WIFI = 1;
    public static final int BFG_CONNECTION_OTHER = 2;

    private static Context sContext;
    private static BroadcastReceiver sReceiver;

    @SuppressWarnings("deprecation")
    public static synchronized void startMonitoringConnectivity(Context context) {
        // A second call is ignored, even with a different context, so the receiver is registered
        // once.
        if (sReceiver != null) {
            return;
        }
        // The application context is preferred so that the stored context and the registration are
        // not tied to one activity's lifetime.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast's extras are not used; the state is read again from
                // ConnectivityManager.
                int connection = connectivityForInternetConnection();
                bfgLog.debug(TAG, "Connectivity changed: " + connection);
                NSNotificationCenter.postNotificationWithParameter(BFG_CONNECTIVITY_CHANGED_NOTIFICATION, connection);
            }
        };
        sContext.registerReceiver(sReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * 0 no connection, 1 wifi, 2 any other network.
     */
    @SuppressWarnings("deprecation")
    public static int connectivityForInternetConnection() {
        // Before startMonitoringConnectivity, sContext is null and the parent activity stands in;
        // with neither, the result is no connection.
        Context context = sContext != null ? sContext : bfgManager.getParentViewController();
        if (context == null) {
            return BFG_CONNECTION_NONE;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that exists but is not yet connected counts as no connection.
        if (info == null || !info.isConnected()) {
            return BFG_CONNECTION_NONE;
        }
        // Any non-wifi type, such as mobile, gives 2.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? BFG_CONNECTION_WIFI : BFG_CONNECTION_OTHER;
    }

    public static boolean networkIsAvailable() {
        return connectivityForInternetConnection() != BFG_CONNECTION_NONE;
    }
}
