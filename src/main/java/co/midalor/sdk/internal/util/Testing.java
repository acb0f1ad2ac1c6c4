/*
 * Detects a Robolectric test run by the build fingerprint value.
 */
package co.midalor.sdk.internal.util;

import android.os.Build;

public class Testing {
    public static boolean isRobolectricBuild() {
        return "robolectric".equals(Build.FINGERPRINT);
    }
}
