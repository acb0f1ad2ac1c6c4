package co.midalor.sdk.internal.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Holds whether the device has a connected network, as last read from the ConnectivityManager by
 * the network state callback.
 */
public class NetworkUtils {

    private static volatile boolean internetAvailable;

    private NetworkUtils() {
    }

    public static boolean isInternetAvailable() {
        return internetAvailable;
    }

    public static void readState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        internetAvailable = info != null && info.isConnected();
    }
}
