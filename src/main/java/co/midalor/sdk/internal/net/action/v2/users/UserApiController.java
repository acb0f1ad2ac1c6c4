/*
 * Controller for actions on other users, addressed under the "users" path segment.
 */
package co.midalor.sdk.internal.net.action.v2.users;

import android.os.Handler;

import co.midalor.sdk.internal.net.action.IActionController;
import co.midalor.sdk.internal.net.action.v2.RaveApiController;

/**
 * Actions on other users: path segment "users".
 */
public class UserApiController extends RaveApiController {

    protected UserApiController(Handler handler, IActionController actionController) {
        // The handler and action controller are passed to RaveApiController unchanged, with
        // "users" as the segment.
        super(handler, actionController, "users");
    }
}
