/*
 * A RaveException for a missing network connection, carrying only a message.
 */
package co.midalor.sdk;

public class RaveNoNetworkException extends RaveException {
    public RaveNoNetworkException(String message) {
        super(message);
    }
}
