/*
 * Runs a stored callback as a task and logs any exception it throws. execute first calls
 * SdkCore.access$61500 with the owner held by the SdkCore$6 instance, then invokes that instance's
 * callback if one is set. On an Exception, it builds two strings with decode and passes them with
 * the exception to ErrorLogger.log. decode rebuilds a string from the static data table, keeping
 * its cursor in shared static DecodeState fields while holding DecodeState.lock.
 */
package com.ironsource.adqualitysdk.sdk.i;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.ViewConfiguration;

/**
 * Keeps the SdkCore$6 instance it was built with; each run reads that instance's owner and
 * callback fields afresh.
 */
final class CallbackTask extends Task {
    private static int seedA = 1;
    private static int seedB;
    private SdkCore$6 outer;

    /**
     * decode reads from this table while it is non-null and falls back to dataShorts only when it
     * is null.
     */
    private static byte[] dataBytes = {-88, 66, 77, 67, -75, -77, 75, -107, -86, 83, -96, 90, -84, -87, 86, -85, 121, -128, -86, 26, -77, -109, 83, 92, -70, 100, -76, -93, 92, -89, 6, -25, 80, 28, -5, 86, -88, 85, 120, 0, 0};
    private static short[] dataShorts;
    /**
     * decode adds keyA to the requested length, keyB to the first character and keyC to every
     * table index.
     */
    private static int keyA = 27;
    private static int keyB = 167662927;
    private static int keyC = -284125767;

    CallbackTask(SdkCore$6 outer) {
        super();
        this.outer = outer;
    }

    @Override
    public final void execute() {
        // Obfuscator counters; the computed values are not used.
        int zero = 2 % 2;
        int counter = seedA + 111;
        seedB = counter % 128;
        int parity = counter % 2;
        // This runs before the null check, so it happens whether or not a callback is set.
        SdkCore.access$61500(this.outer.owner);
        // With no callback, execute ends after the owner call and logs nothing.
        if (this.outer.callback != null) {
            int nextCounter = seedB + 109;
            seedA = nextCounter % 128;
            int nextParity = nextCounter % 2;
            try {
                this.outer.callback.invoke();
                return;
            } catch (Exception e) {
                // Only Exception subclasses reach here; the failure is passed on with three fixed
                // flags (false, false, true) and execute returns normally without rethrowing.
                ErrorLogger.log(decode(284125767 + TextUtils.indexOf("", "", 0, 0), (short) Color.green(0), (-167662862) - (ViewConfiguration.getMinimumFlingVelocity() >> 16), (byte) (Color.red(0) - 72), Color.blue(0) - 18).intern(), decode(Color.blue(0) + 284125775, (short) TextUtils.indexOf("", "", 0, 0), TextUtils.lastIndexOf("", '0', 0, 0) - 167662857, (byte) (TextUtils.indexOf("", "", 0) + 85), 5 - ((android.os.Process.getThreadPriority(0) + 20) >> 6)).intern(), e, false, false, true);
                return;
            }
        }
    }

    // Decodes a string from the packed data table.
    private static String decode(int offset, short shift, int base, byte key, int length) {
        // Every call writes the same static cursor fields (index, previous, count), so two threads
        // decoding at once would mix their characters without this lock.
        synchronized (DecodeState.lock) {
            StringBuilder sb = new StringBuilder();
            int keyAValue = keyA;
            int charCount = length + keyAValue;
            int fromTable = 0;
            // When length plus keyA comes to -1, the real count is read from the table at keyC +
            // offset, and fromTable moves the start index one slot further.
            if (charCount == -1) {
                fromTable = 1;
            }
            if (fromTable != 0) {
                byte[] bArr = dataBytes;
                if (bArr != null) {
                    charCount = (byte) (bArr[keyC + offset] + keyAValue);
                } else {
                    charCount = (short) (dataShorts[keyC + offset] + keyAValue);
                }
            }
            // A count of zero or less yields an empty string.
            if (charCount > 0) {
                // The string is read backwards: index starts at the string's last table slot and
                // drops by one for each character after the first.
                DecodeState.index = offset + charCount - 2 + keyC + fromTable;
                DecodeState.key = key;
                // The first character comes from base + keyB, not from the table.
                DecodeState.current = (char) (base + keyB);
                sb.append(DecodeState.current);
                DecodeState.previous = DecodeState.current;
                DecodeState.count = 1;
                while (DecodeState.count < charCount) {
                    byte[] bArr2 = dataBytes;
                    if (bArr2 != null) {
                        byte value = bArr2[DecodeState.index--];
                        // Each later character is the previous one plus (table value + shift,
                        // narrowed, XOR key), so the text is a running sum. For example, previous
                        // 'A' (65) plus a step of 1 gives 'B'.
                        DecodeState.current = (char) (DecodeState.previous + ((byte) (value + shift) ^ DecodeState.key));
                    } else {
                        short value = dataShorts[DecodeState.index--];
                        DecodeState.current = (char) (DecodeState.previous + ((short) (value + shift) ^ DecodeState.key));
                    }
                    sb.append(DecodeState.current);
                    DecodeState.previous = DecodeState.current;
                    DecodeState.count++;
                }
            }
            return sb.toString();
        }
    }
}
