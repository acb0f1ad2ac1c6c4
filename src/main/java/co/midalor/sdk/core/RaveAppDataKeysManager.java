/*
 * Contract for app data keys. It covers choosing the selected key, listing rejected, unresolved
 * and available keys, deactivating or unresolving keys, and looking up the selected key of other
 * users or of contacts. Results arrive through the nested callback interfaces, each carrying its
 * result and a RaveException.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;

import java.util.List;

public interface RaveAppDataKeysManager {
    interface RaveAppDataKeysStateListener {
        void onComplete(String selectedKey, List<String> rejectedKeys, List<String> unresolvedKeys, RaveException exception);
    }

    interface AppDataKeyListListener {
        void onComplete(List<String> keys, RaveException exception);
    }

    interface AppDataKeyListener {
        void onComplete(String key, RaveException exception);
    }

    interface AppDataKeySetListener {
        void onComplete(List<RaveAppDataKeyUserPair> pairs, RaveException exception);
    }

    /**
     * Unlike the listeners, which answer one request each, the observer is set through
     * setStateObserver and hears every state change.
     */
    interface RaveAppDataKeysStateObserver {
        void appDataKeyStateChanged(String selectedKey, List<String> unresolvedKeys);
    }

    void setStateObserver(RaveAppDataKeysStateObserver stateObserver);

    /**
     * Returns at once, without a callback, unlike fetchSelected.
     */
    String getLastSelectedKey();

    void fetchCurrentState(RaveAppDataKeysStateListener callback);

    void fetchUnresolved(AppDataKeyListListener callback);

    void fetchSelected(AppDataKeyListener callback);

    void fetchAvailable(AppDataKeyListListener callback);

    void selectKey(String keyToSelect, RaveCompletionListener callback);

    void deactivateKey(String keyToDeactivate, RaveCompletionListener callback);

    /**
     * Here the callback comes before the key list, while every other method takes its callback
     * last.
     */
    void unresolveKeys(RaveCompletionListener callback, List<String> keysToUnresolve);

    void fetchUserKey(String raveId, AppDataKeyListener callback);

    void fetchUserKeySet(List<String> userIds, AppDataKeySetListener callback);

    void fetchUserKeySetForContacts(AppDataKeySetListener callback);
}
