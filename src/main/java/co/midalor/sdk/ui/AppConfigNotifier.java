/*
 * Receives configuration-sync broadcasts and passes them on to registered listeners. On a done
 * action it reads the current application configuration from the SDK's config manager and hands it
 * to each listener. On a fail action it hands each listener the error code and message taken from
 * the intent extras. Start and stop actions are only logged. register must run before broadcasts
 * can arrive, and unregister undoes it on the same context.
 */
package co.midalor.sdk.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.RaveApplicationConfiguration;
import co.midalor.util.compat.RaveCompat;
import co.midalor.util.logger.RaveLog;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class AppConfigNotifier extends BroadcastReceiver implements IAppConfigNotifier {

	private static final String TAG = "AppConfigNotifier";
	/**
	 * Insertion order sets the order of notification, and adding a listener twice has no effect.
	 * Listeners must not add or remove listeners inside a callback, because the iterator fails
	 * fast on change.
	 */
	private Set<AppConfigNotifierListener> mListeners = new LinkedHashSet<AppConfigNotifierListener>();

	public AppConfigNotifier(Context context) {
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		RaveLog.i(TAG, "Broadcast Received " + intent.getAction());

		String action = intent.getAction();
		if ("CONFIG_ALARM_SERVICE_SYNC_DONE".equals(action)) {
			RaveLog.i(TAG, "Configuration sync complete:");
			// The configuration comes from the config manager when the broadcast arrives, not from
			// the intent, so every listener sees the same snapshot.
			RaveApplicationConfiguration appConfig = MidaLor.getManager().getConfigManager().getApplicationConfig();
			RaveLog.i(TAG, "send update to:" + mListeners);

			Iterator<AppConfigNotifierListener> iterator = mListeners.iterator();
			while (iterator.hasNext()) {
				AppConfigNotifierListener listener = iterator.next();
				listener.onUpdateApplicationConfig(appConfig);
			}
		} else if ("CONFIG_ALARM_SERVICE_SYNC_FAIL".equals(action)) {
			RaveLog.i(TAG, "Configuration sync failed");
			String errorMessage = intent.getStringExtra("CONFIG_ALARM_SERVICE_ERROR_MESSAGE");
			// A missing code extra gives 0, and a missing message gives null.
			int errorCode = intent.getIntExtra("CONFIG_ALARM_SERVICE_ERROR_CODE", 0);

			Iterator<AppConfigNotifierListener> iterator = mListeners.iterator();
			while (iterator.hasNext()) {
				AppConfigNotifierListener listener = iterator.next();
				listener.configSyncFail(errorCode, errorMessage);
			}
		} else if ("CONFIG_ALARM_SERVICE_SYNC_START".equals(action)) {
			RaveLog.i(TAG, "Configuration sync starting");			
		} else if ("CONFIG_ALARM_SERVICE_SYNC_STOP".equals(action)) {
			RaveLog.i(TAG, "Configuration sync stopped");			
		}
	}
	
	public void unregister(Context context) {
		context.unregisterReceiver(this);
	}

	public void register(Context context) {
		IntentFilter filter = new IntentFilter();
		// These four action strings must match the ones checked in onReceive exactly, or those
		// broadcasts are never delivered.
		filter.addAction("CONFIG_ALARM_SERVICE_SYNC_DONE");
		filter.addAction("CONFIG_ALARM_SERVICE_SYNC_FAIL");
		filter.addAction("CONFIG_ALARM_SERVICE_SYNC_START");
		filter.addAction("CONFIG_ALARM_SERVICE_SYNC_STOP");

		RaveCompat.registerReceiver(context, this, filter);
	}

	public void addAppConfigNotifierListener(AppConfigNotifierListener newListener) {
		RaveLog.i(TAG, "addAppConfigNotifierListener:" + newListener);
		mListeners.add(newListener);
	}

	public void removeAppConfigNotifierListener(AppConfigNotifierListener listenerToRemove) {
		RaveLog.i(TAG, "removeAppConfigNotifierListener:" + listenerToRemove);
		mListeners.remove(listenerToRemove);
	}

	public void enableAppConfigNotifierInstance( Context context , boolean enable ) {
		final ComponentName notifierInstance = new ComponentName(context, AppConfigNotifier.class );
		int state = context.getPackageManager().getComponentEnabledSetting( notifierInstance );
        // Only an explicit enabled or disabled state is switched. The default state matches
        // neither branch, so from it nothing changes, for example enable=false on a component
        // never set before. DONT_KILL_APP keeps the running process alive.
        if(  state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED  && !enable  ) {
        	RaveLog.d(TAG, "receiver is enabled");
            context.getPackageManager().setComponentEnabledSetting(notifierInstance, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } else if( state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED && enable  ) {
        	RaveLog.d(TAG, "receiver is disabled");
            context.getPackageManager().setComponentEnabledSetting(notifierInstance, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }						
	}
}
