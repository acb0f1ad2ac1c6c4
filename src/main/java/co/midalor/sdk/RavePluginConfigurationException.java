/*
 * A RaveException for a misconfigured plugin, carrying only a message.
 */
package co.midalor.sdk;

public class RavePluginConfigurationException extends RaveException {
    public RavePluginConfigurationException(String message) {
        super(message);
    }
}
