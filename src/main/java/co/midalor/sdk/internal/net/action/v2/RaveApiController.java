package co.midalor.sdk.internal.net.action.v2;

import android.os.Handler;

import co.midalor.sdk.internal.net.action.IActionController;
import co.midalor.sdk.internal.net.action.v2.pojo.IBaseResponseProcessor;
import co.midalor.sdk.internal.net.controllers.AbsApiController;

/**
 * A controller that sends the actions its manager builds under its path segment.
 */
public abstract class RaveApiController extends AbsApiController<IBaseResponseProcessor> {

    protected RaveApiController(Handler handler, IActionController actionController, String pathSegment) {
        super(handler, actionController, pathSegment);
    }

    /**
     * Actions of one class share one queue id.
     */
    @Override
    public int getScheduledActionId(IAction<?> action) {
        return action.getClass().getName().hashCode();
    }

    public int send(IAction<?> action) {
        return initAction(action);
    }
}
