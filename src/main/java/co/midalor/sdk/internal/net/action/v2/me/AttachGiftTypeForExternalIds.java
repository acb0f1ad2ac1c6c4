package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.JsonEntityBuilder;

import java.util.HashMap;

/**
 * POST me/gifts/external/{source}/{externalId} {"gift_type_key":..,"count":..}: attaches a gift
 * type to a share request id, for the given number of recipients.
 */
public class AttachGiftTypeForExternalIds extends AbsNetworkAction<HashMap<String, Object>> {
    private static final long serialVersionUID = 1L;

    public AttachGiftTypeForExternalIds(String giftTypeKey, String externalId, int count, String source) {
        super("gifts/external/" + source + "/" + externalId, ActionMethod.POST);
        initEntity(new JsonEntityBuilder().put("gift_type_key", giftTypeKey).put("count", count));
    }
}
