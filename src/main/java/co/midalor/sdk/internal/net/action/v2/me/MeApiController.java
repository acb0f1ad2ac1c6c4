/*
 * Sends current-user actions under the "me" segment, so GetGifts goes to me/gifts.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import android.os.Handler;

import co.midalor.sdk.internal.net.action.IActionController;
import co.midalor.sdk.internal.net.action.v2.RaveApiController;

/**
 * Actions on the current user: path segment "me".
 */
public class MeApiController extends RaveApiController {

    /**
     * Protected, so it is built from a subclass or from this package.
     */
    protected MeApiController(Handler handler, IActionController actionController) {
        super(handler, actionController, "me");
    }
}
