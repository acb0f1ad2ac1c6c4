/*
 * Keeps one repeating main-thread timer that refetches the config bundle metadata. Each run
 * broadcasts a start intent, then a done or fail intent, within the app's own package. initService
 * cancels any running timer before scheduling a new one, so only the latest call's mediator and
 * config manager are used.
 */
package co.midalor.sdk.internal.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.RaveConfigManager;
import co.midalor.sdk.internal.RaveSessionMediator;

/**
 * Fetches the application configuration again every ConfigUpdateInterval seconds and announces
 * each sync with the CONFIG_ALARM_SERVICE_SYNC_* broadcasts.
 */
public class ConfigAlarmServiceController {

    /**
     * Eager singleton, so there is one timer per process across sessions.
     */
    private static final ConfigAlarmServiceController instance = new ConfigAlarmServiceController();

    /**
     * Bound to the main looper, so each sync starts on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable sync;

    public static ConfigAlarmServiceController getInstance() {
        return instance;
    }

    /**
     * Replaces the schedule of an earlier session. An interval of 0 turns the sync off.
     */
    public synchronized void initService(final RaveSessionMediator mediator, final RaveConfigManager configManager) {
        if (sync != null) {
            handler.removeCallbacks(sync);
            sync = null;
        }
        // The setting is in seconds, so 300 gives 300000 ms. It is read once per initService call,
        // so a later change takes effect only on the next call.
        final long interval = RaveSettings.getAsInteger(RaveSettings.General.ConfigUpdateInterval) * 1000L;
        if (interval <= 0) {
            return;
        }
        sync = new Runnable() {
            @Override
            public void run() {
                final Context context = mediator.getContext();
                context.sendBroadcast(new Intent("CONFIG_ALARM_SERVICE_SYNC_START").setPackage(context.getPackageName()));
                configManager.fetchConfigBundleMetadata(error -> {
                    Intent result = new Intent(error == null ? "CONFIG_ALARM_SERVICE_SYNC_DONE" : "CONFIG_ALARM_SERVICE_SYNC_FAIL")
                            .setPackage(context.getPackageName());
                    if (error != null) {
                        result.putExtra("CONFIG_ALARM_SERVICE_ERROR_MESSAGE", error.getMessage());
                        result.putExtra("CONFIG_ALARM_SERVICE_ERROR_CODE", error.getErrorCode());
                    }
                    context.sendBroadcast(result);
                });
                // Rescheduled as soon as the fetch starts, so syncs are one interval apart however
                // long each fetch takes.
                handler.postDelayed(this, interval);
            }
        };
        // The first sync runs one interval after this call, not right away.
        handler.postDelayed(sync, interval);
    }
}
