/*
 * An IOException with a fixed message, so handlers that catch IOException also catch a missing
 * network.
 */
package co.midalor.sdk.internal.net;

import java.io.IOException;

public class NoConnectivityError extends IOException {
    private static final long serialVersionUID = 1L;

    public NoConnectivityError() {
        super("No network connectivity");
    }
}
