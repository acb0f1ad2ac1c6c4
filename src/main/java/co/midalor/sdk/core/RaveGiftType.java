/*
 * A gift type: its id, its name, and whether it can be gifted or requested.
 */
package co.midalor.sdk.core;

public interface RaveGiftType {
    String getId();

    String getName();

    boolean canGift();

    boolean canRequest();
}
