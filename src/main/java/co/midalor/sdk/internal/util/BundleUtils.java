/*
 * Turns an Android bundle into a Base64 string of Java-serialized values, keeping only the values
 * that can be written.
 */
package co.midalor.sdk.internal.util;

import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class BundleUtils {
    /**
     * The bundle's serializable values as Base64 text; others (a result receiver) can't outlive the
     * process and are left out.
     */
    public static String serializeBundle(Bundle bundle) {
        HashMap<String, Serializable> values = new HashMap<>();
        for (String key : bundle.keySet()) {
            // A null value is not an instance of Serializable, so its key is dropped.
            Object value = bundle.get(key);
            // Each value is test-written first, so one unwritable value drops just its own key
            // instead of failing the whole bundle.
            if (value instanceof Serializable && isWritable((Serializable) value)) {
                values.put(key, (Serializable) value);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(values);
        } catch (IOException e) {
            // A failure while writing the collected map gives null, not a partial string.
            return null;
        }
        // NO_WRAP keeps the encoded text on one line.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    private static boolean isWritable(Serializable value) {
        try (ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream())) {
            out.writeObject(value);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
