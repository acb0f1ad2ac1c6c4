/*
 * Receives a volatile Rave id once one becomes available.
 */
package co.midalor.sdk;

public interface RaveVolatileRaveIdListener {
    void onVolatileRaveIdAvailable(String volatileRaveId);
}
