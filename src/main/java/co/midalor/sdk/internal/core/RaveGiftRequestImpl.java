package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveGiftRequest;
import co.midalor.sdk.internal.dao.GiftRequest;

/**
 * A gift request the current user received, read from the cached request row.
 */
public class RaveGiftRequestImpl implements RaveGiftRequest {

    private final GiftRequest request;

    public RaveGiftRequestImpl(GiftRequest request) {
        this.request = request;
    }

    @Override
    public String getRequestId() {
        return request.getUuid();
    }
}
