// Stand-in for Play services (play-services-basement): Play services missing on the device.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
}
