/*
 * Supplies an optional timeout; as a boxed Integer, getTimeout may return null.
 */
package co.midalor.sdk.internal.net.action.v2;

public interface ITimeoutProvider {
    Integer getTimeout();
}
