/*
 * Sends application actions under the "applications" segment, so GetGiftTypes with id a1 goes to
 * applications/a1/gift_types.
 */
package co.midalor.sdk.internal.net.action.v2.applications;

import android.os.Handler;

import co.midalor.sdk.internal.net.action.IActionController;
import co.midalor.sdk.internal.net.action.v2.RaveApiController;

/**
 * Actions on applications: path segment "applications".
 */
public class ApplicationApiController extends RaveApiController {

    /**
     * Protected, so it is built from a subclass or from this package.
     */
    protected ApplicationApiController(Handler handler, IActionController actionController) {
        super(handler, actionController, "applications");
    }
}
