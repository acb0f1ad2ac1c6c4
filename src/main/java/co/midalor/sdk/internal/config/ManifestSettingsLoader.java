/*
 * Copies settings from the app's manifest meta-data into RaveSettings. Only keys that RaveSettings
 * recognises and that are still unset are filled, so values set earlier take precedence over
 * manifest entries.
 */
package co.midalor.sdk.internal.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import co.midalor.sdk.RaveSettings;
import co.midalor.util.logger.RaveLog;

public class ManifestSettingsLoader implements SettingsLoader {

    private static final String TAG = "ManifestSettingsLoader";
    private Context context;

    public ManifestSettingsLoader(Context context) {
        this.context = context;
    }

    @Override
    public void loadSettings() {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            Bundle data = ai.metaData;
            if (data != null){
                for (String s: data.keySet()) {
                    // Already-set keys are skipped, so a repeated call cannot overwrite them, and
                    // unknown meta-data keys are ignored.
                    if (RaveSettings.isKnownSetting(s) && !RaveSettings.isSet(s)) {
                        Object obj = data.get(s);
                        if (obj != null) {
                            // Meta-data values can be booleans, numbers or strings, so each one is
                            // stored as its toString() text.
                            RaveSettings.set(s, obj.toString());
                        } else {
                            RaveSettings.set(s, null);
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the error is only logged and no setting is changed.
            RaveLog.e(TAG, "Error getting manifest meta data", e);
        }
    }
}
