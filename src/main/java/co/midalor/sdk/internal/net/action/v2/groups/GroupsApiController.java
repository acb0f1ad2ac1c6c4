/*
 * Sends group actions under the "groups" segment, so DeleteGroup with key g1 goes to groups/g1.
 */
package co.midalor.sdk.internal.net.action.v2.groups;

import android.os.Handler;

import co.midalor.sdk.internal.net.action.IActionController;
import co.midalor.sdk.internal.net.action.v2.RaveApiController;

/**
 * Actions on groups: path segment "groups".
 */
public class GroupsApiController extends RaveApiController {

    /**
     * Protected, so it is built from a subclass or from this package.
     */
    protected GroupsApiController(Handler handler, IActionController actionController) {
        super(handler, actionController, "groups");
    }
}
