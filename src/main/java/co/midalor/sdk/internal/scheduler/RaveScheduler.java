package co.midalor.sdk.internal.scheduler;

import android.os.SystemClock;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveSettings;

/**
 * Runs the periodic sync when an activity starts: the current user is fetched again once
 * AutoSyncInterval seconds have passed since the first start or the last sync.
 */
public class RaveScheduler {

    private long lastSync = -1;

    public void checkTasksAndExecute() {
        long now = SystemClock.elapsedRealtime();
        long interval = RaveSettings.getAsInteger(RaveSettings.General.AutoSyncInterval) * 1000L;
        if (lastSync < 0) {
            lastSync = now;
        } else if (interval > 0 && now - lastSync >= interval && MidaLor.isLoggedIn()) {
            lastSync = now;
            MidaLor.usersManager.updateCurrent(null);
        }
    }
}
