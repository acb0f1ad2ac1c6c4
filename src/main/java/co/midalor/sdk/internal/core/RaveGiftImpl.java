package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveGift;
import co.midalor.sdk.internal.dao.Gift;

/**
 * A gift the current user received, read from the cached gift row.
 */
public class RaveGiftImpl implements RaveGift {

    private final Gift gift;

    public RaveGiftImpl(Gift gift) {
        this.gift = gift;
    }

    @Override
    public String getGiftId() {
        return gift.getUuid();
    }
}
