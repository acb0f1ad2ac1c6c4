package co.midalor.sdk.internal.core;

import co.midalor.sdk.RaveCompletionListener;

import java.util.List;
import java.util.Map;

/**
 * The friends manager's members for the SDK's own use.
 */
public interface RaveCoreFriends {
    void tryFriendsSyncAll(RaveCompletionListener listener);

    void postContactListSync(String contactType, Map<String, ?> authData, List<String> listNames,
            RaveCompletionListener callback);
}
