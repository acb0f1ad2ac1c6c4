/*
 * How a scene or flow ended: cancelled, failed or succeeded.
 */
package co.midalor.sdk;

public enum RaveCallbackResult {
    RESULT_CANCELED,
    RESULT_ERROR,
    RESULT_SUCCESSFUL
}
