/*
 * Static facade with one call, which forwards the start of friend sync to MidaLor.contactsManager.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;

public class RaveContacts {
    public static void startFriendSyncFor(String pluginKey, RaveCompletionListener listener) {
        MidaLor.contactsManager.startFriendSyncFor(pluginKey, listener);
    }
}
