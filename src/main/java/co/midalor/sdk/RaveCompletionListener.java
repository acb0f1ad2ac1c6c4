/*
 * Single callback for an operation that returns nothing but a possible RaveException.
 */
package co.midalor.sdk;

public interface RaveCompletionListener {
    void onComplete(RaveException exception);
}
