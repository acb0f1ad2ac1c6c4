/*
 * Static facade that forwards app data key calls to the shared MidaLor.appDataKeysManager, so
 * callers need no manager reference. Each method is a one-line delegation, so that field must be
 * set before any of them is called.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;

public class RaveAppDataKeys {
    public static void setStateObserver(RaveAppDataKeysManager.RaveAppDataKeysStateObserver observer) {
        MidaLor.appDataKeysManager.setStateObserver(observer);
    }

    public static void fetchCurrentState(RaveAppDataKeysManager.RaveAppDataKeysStateListener listener) {
        MidaLor.appDataKeysManager.fetchCurrentState(listener);
    }

    public static void fetchSelected(RaveAppDataKeysManager.AppDataKeyListener listener) {
        MidaLor.appDataKeysManager.fetchSelected(listener);
    }

    public static void selectKey(String key, RaveCompletionListener listener) {
        MidaLor.appDataKeysManager.selectKey(key, listener);
    }
}
