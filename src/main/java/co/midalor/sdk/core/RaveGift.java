/*
 * Gift type that exposes only its id.
 */
package co.midalor.sdk.core;

public interface RaveGift {
    String getGiftId();
}
