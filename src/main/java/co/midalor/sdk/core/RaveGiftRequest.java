/*
 * A gift request, exposed to callers only through its request id.
 */
package co.midalor.sdk.core;

public interface RaveGiftRequest {
    String getRequestId();
}
