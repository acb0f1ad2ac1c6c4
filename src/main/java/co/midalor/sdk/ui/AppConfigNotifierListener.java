/*
 * Receives new application configurations, and the code and message of failed configuration syncs.
 */
package co.midalor.sdk.ui;

import co.midalor.sdk.internal.RaveApplicationConfiguration;

public interface AppConfigNotifierListener {

	void onUpdateApplicationConfig(RaveApplicationConfiguration appConfig);

	void configSyncFail(int errorCode, String errorMessage);
}
