package co.midalor.sdk.internal.core;

import co.midalor.sdk.RaveCompletionListener;

/**
 * The contacts manager's members for the SDK's own use.
 */
public interface RaveCoreContacts {
    void tryFriendsSync(String keyName, boolean forceUpdate, RaveCompletionListener listener);

    void setLiveContactsDecorator(RaveLiveContactsDecorator decorator);
}
