/*
 * Declares the listener that reports a user's role within a group.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveException;

public interface RaveGroupsManager {
    interface RaveUserInGroupListener {
        void onComplete(String role, RaveException exception);
    }
}
