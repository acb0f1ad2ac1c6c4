package co.midalor.sdk.internal.net.action.v2.me;

import java.util.List;

/**
 * POST me/requests, the same body and answer as SendGift: asks the users for a gift.
 */
public class RequestGift extends SendGift {
    private static final long serialVersionUID = 1L;

    public RequestGift(String typeField, String type, List<String> userIds) {
        super("requests", typeField, type, userIds);
    }
}
