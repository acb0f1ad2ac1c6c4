/*
 * Sends a gift of one type to users. Through the package-private constructor it posts the same
 * body to another path, as RequestGift does with requests.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.JsonEntityBuilder;
import co.midalor.sdk.internal.net.action.v2.me.pojo.ContainerForSendOrRequestGiftResponseEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * POST me/gifts {"gift_type_id"|"gift_type_key":..,"user_uuids":[..]}
 * -> {"data":{"succeeded":[..],"failed":[{"uuid","msg"}]}}
 */
public class SendGift extends AbsNetworkAction<HashMap<String, Object>> {
    private static final long serialVersionUID = 1L;

    /**
     * @param typeField "gift_type_id" or "gift_type_key"
     */
    public SendGift(String typeField, String type, List<String> userIds) {
        this("gifts", typeField, type, userIds);
    }

    /**
     * Package-private, so only code in this package can choose another path.
     */
    SendGift(String path, String typeField, String type, List<String> userIds) {
        super(path, ActionMethod.POST, ContainerForSendOrRequestGiftResponseEntity.Response.class);
        // userIds is copied into a new ArrayList, so a null list throws NullPointerException here.
        initEntity(new JsonEntityBuilder().put(typeField, type).put("user_uuids", new ArrayList<String>(userIds)));
    }
}
