/*
 * Contract for sending an action intent after a delay and for supplying the action id and
 * receiver.
 */
package co.midalor.sdk.internal.net.action;

import android.content.Intent;

import co.midalor.sdk.internal.net.controllers.AbsApiController;

public interface IActionController {
    int getActionId();

    void sendAction(int actionId, Intent intent, long delay);

    AbsApiController.Receiver getReceiver();
}
