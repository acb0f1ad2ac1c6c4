/*
 * Fetching and detaching the gift tied to an external id both send the same
 * GetGiftTypeForExternalId action, differing only in the HTTP method, GET or DELETE. Both results
 * come back to one handler, which publishes the response data unchanged.
 */
package co.midalor.sdk.internal;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.CommonApiController;
import co.midalor.sdk.internal.net.action.v2.GetGiftTypeForExternalId;
import co.midalor.sdk.internal.net.action.v2.pojo.ContainerForGetAndDeleteGiftContentResponseEntity;

/**
 * Server calls outside the current user's scope.
 */
public class RaveCommonManager extends RaveApiManager {

    public RaveCommonManager(RaveSessionMediator mediator) {
        super(mediator, CommonApiController.class);
    }

    public void fetchGiftTypeForExternalId(String externalId, String source) {
        send(new GetGiftTypeForExternalId(externalId, source, AbsNetworkAction.ActionMethod.GET));
    }

    public void detachGiftTypeForExternalId(String externalId, String source) {
        send(new GetGiftTypeForExternalId(externalId, source, AbsNetworkAction.ActionMethod.DELETE));
    }

    /**
     * Unlike most handlers, this one caches nothing, so the fetch and detach results look the same
     * to the callback.
     */
    public void GetGiftTypeForExternalId(ContainerForGetAndDeleteGiftContentResponseEntity.Response response) {
        publish(response.data);
    }
}
