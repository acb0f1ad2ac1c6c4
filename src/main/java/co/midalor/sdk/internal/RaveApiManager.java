package co.midalor.sdk.internal;

import co.midalor.sdk.internal.cache.RaveMeCache;
import co.midalor.sdk.internal.net.action.v2.GetGameRecommendations;
import co.midalor.sdk.internal.net.action.v2.IAction;
import co.midalor.sdk.internal.net.action.v2.RaveApiController;
import co.midalor.sdk.internal.net.action.v2.pojo.ErrorEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.IBaseResponseProcessor;

/**
 * Builds actions for one controller and processes their results: each public method named after
 * an action class receives that action's result on the controller's response thread, stores it in
 * the cache and passes it to the operation callback.
 */
public abstract class RaveApiManager implements IBaseResponseProcessor {

    protected final RaveSessionMediator mMediator;
    private final RaveApiController mController;
    private RaveMeCache mCache;

    protected RaveApiManager(RaveSessionMediator mediator, Class<? extends RaveApiController> controllerClass) {
        mMediator = mediator;
        mController = mediator.getManagersController().getController(controllerClass);
        mController.setResultProcessor(this);
    }

    public RaveMeCache getCache() {
        if (mCache == null) {
            mCache = new RaveMeCache(mMediator);
        }
        return mCache;
    }

    /**
     * The callback set here receives the results of the actions sent after it.
     */
    public void setOperationCallback(IOperationManager.IOperationCallback callback) {
        mController.setOperationCallback(callback);
    }

    protected int send(IAction<?> action) {
        return mController.send(action);
    }

    protected void publish(Object result) {
        mController.publishOperationResult(IAction.RESULT_OK, result);
    }

    @Override
    public void Error(ErrorEntity error) {
        mController.publishError(error.getError().getCode(), error.getError().getMessage());
    }

    public void getGameRecommendations(int offset, int limit) {
        send(new GetGameRecommendations(offset, limit));
    }

    public void GetGameRecommendations(GetGameRecommendations.Response response) {
        getCache().saveApps(response.data.applications);
        publish(response.data.applications);
    }
}
