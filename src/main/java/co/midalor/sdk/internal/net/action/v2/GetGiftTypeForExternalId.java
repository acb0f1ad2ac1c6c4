package co.midalor.sdk.internal.net.action.v2;

import co.midalor.sdk.internal.net.action.v2.pojo.ContainerForGetAndDeleteGiftContentResponseEntity;

/**
 * GET gifts/external/{source}/{externalId} -> {"data":{"gift_key":..}}; with DELETE the gift type
 * is detached and its key returned.
 */
public class GetGiftTypeForExternalId extends AbsNetworkAction<Void> {
    private static final long serialVersionUID = 1L;

    public GetGiftTypeForExternalId(String externalId, String source, ActionMethod method) {
        super("gifts/external/" + source + "/" + externalId, method,
                ContainerForGetAndDeleteGiftContentResponseEntity.Response.class);
    }
}
