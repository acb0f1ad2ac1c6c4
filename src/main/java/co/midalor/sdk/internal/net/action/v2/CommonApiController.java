package co.midalor.sdk.internal.net.action.v2;

import android.os.Handler;

import co.midalor.sdk.internal.net.action.IActionController;

/**
 * Actions outside the current user and the users: no path segment.
 */
public class CommonApiController extends RaveApiController {

    protected CommonApiController(Handler handler, IActionController actionController) {
        super(handler, actionController, "");
    }
}
