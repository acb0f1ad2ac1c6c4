/*
 * Connectivity callback that refreshes the network state NetworkUtils holds on each gain or loss
 * of a network. Only when internet goes from absent to present does it call didNetworkChange, with
 * no listener, on the authentication manager. The constructor reads the state once, so the first
 * onAvailable compares against a real value.
 */
package co.midalor.sdk.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.internal.net.NetworkUtils;

/**
 * Keeps NetworkUtils in step with the device's connectivity, and tells the login system when the
 * network comes back.
 */
public class RaveNetworkStateCallback extends ConnectivityManager.NetworkCallback {

    private final Context context;

    public RaveNetworkStateCallback(Context context) {
        // Falls back to the given context only when getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        NetworkUtils.readState(this.context);
    }

    @Override
    public void onAvailable(Network network) {
        // Read before refreshing, so a second onAvailable while internet is already up leaves
        // wasAvailable true and does not call didNetworkChange again.
        boolean wasAvailable = NetworkUtils.isInternetAvailable();
        NetworkUtils.readState(context);
        if (!wasAvailable && NetworkUtils.isInternetAvailable()) {
            ((RaveCoreAuthentication) MidaLor.authenticationManager).didNetworkChange(null);
        }
    }

    @Override
    public void onLost(Network network) {
        NetworkUtils.readState(context);
    }
}
