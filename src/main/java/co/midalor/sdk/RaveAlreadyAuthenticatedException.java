package co.midalor.sdk;

/**
 * Unchecked, as loginWith throws it without declaring it; the RaveException it carries is what
 * callers hand on to their listeners.
 */
public class RaveAlreadyAuthenticatedException extends RuntimeException {
    public RaveAlreadyAuthenticatedException() {
        super(new RaveException("User is already authenticated"));
    }
}
