/*
 * Sends a gift type to contacts by their Facebook and Google ids and reads the ids reached into
 * the response container.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.JsonEntityBuilder;
import co.midalor.sdk.internal.net.action.v2.me.pojo.ContainerForSendExternalGiftResponseEntity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * POST me/gifts/external {"gift_type_key":..,"facebook_uids":[..],"google_uids":[..]}
 * -> {"data":{"facebook_uids":[..],"google_uids":[..]}}: gifts contacts by their provider ids.
 */
public class SendGiftExternal extends AbsNetworkAction<HashMap<String, Object>> {
    private static final long serialVersionUID = 1L;

    public SendGiftExternal(String giftTypeKey, ArrayList<String> facebookIds, ArrayList<String> googleIds) {
        super("gifts/external", ActionMethod.POST, ContainerForSendExternalGiftResponseEntity.Response.class);
        // Unlike SendGift, the lists go in as given rather than copied, and a null list is put as
        // a null value.
        initEntity(new JsonEntityBuilder().put("gift_type_key", giftTypeKey).put("facebook_uids", facebookIds)
                .put("google_uids", googleIds));
    }
}
