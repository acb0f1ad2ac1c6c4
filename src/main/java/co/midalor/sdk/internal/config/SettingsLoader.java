/*
 * Contract for a settings source, whose settings are pulled in by one loadSettings call.
 */
package co.midalor.sdk.internal.config;

public interface SettingsLoader {
    void loadSettings();
}
