/*
 * Read-only view over a cached GiftType row that passes through its uuid as the id and its name.
 */
package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveGiftType;
import co.midalor.sdk.internal.dao.GiftType;

/**
 * A gift type of the application, read from the cached gift type row.
 */
public class RaveGiftTypeImpl implements RaveGiftType {

    private final GiftType giftType;

    public RaveGiftTypeImpl(GiftType giftType) {
        this.giftType = giftType;
    }

    @Override
    public String getId() {
        return giftType.getUuid();
    }

    @Override
    public String getName() {
        return giftType.getName();
    }

    @Override
    public boolean canGift() {
        // A null flag in the row counts as false, so a gift type with no canGift value cannot be
        // gifted.
        return Boolean.TRUE.equals(giftType.getCanGift());
    }

    @Override
    public boolean canRequest() {
        // As with canGift, only a stored TRUE gives true.
        return Boolean.TRUE.equals(giftType.getCanRequest());
    }
}
