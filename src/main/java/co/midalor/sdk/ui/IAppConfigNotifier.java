/*
 * Registers and removes listeners for application configuration updates.
 */
package co.midalor.sdk.ui;

public interface IAppConfigNotifier {

	void addAppConfigNotifierListener(AppConfigNotifierListener newListener);

	void removeAppConfigNotifierListener(AppConfigNotifierListener listenerToRemove);
}
