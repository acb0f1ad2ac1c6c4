// Stand-in for Play services (play-services-basement): Play services present but in need of repair.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
