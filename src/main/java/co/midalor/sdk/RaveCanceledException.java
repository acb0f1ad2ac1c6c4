/*
 * A RaveException marking a cancelled operation, carrying only a message.
 */
package co.midalor.sdk;

public class RaveCanceledException extends RaveException {
    public RaveCanceledException(String message) {
        super(message);
    }
}
