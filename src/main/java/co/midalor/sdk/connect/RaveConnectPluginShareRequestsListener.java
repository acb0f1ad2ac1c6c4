/*
 * Receives a share's outcome: request ids, user ids, or an exception.
 */
package co.midalor.sdk.connect;

import co.midalor.sdk.RaveException;

import java.util.List;

public interface RaveConnectPluginShareRequestsListener {
    void onComplete(List<String> requestIds, List<String> userIds, RaveException exception);
}
