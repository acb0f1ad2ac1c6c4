package co.midalor.sdk.connect;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

/**
 * Stands for the current activity towards a provider's SDK: the activities that SDK starts for a
 * result go through the plugin, so their results come back to it.
 */
public class RaveConnectPluginProxyActivity extends Activity {
    private final RaveConnectPlugin plugin;

    public RaveConnectPluginProxyActivity(RaveConnectPlugin plugin, Activity activity) {
        this.plugin = plugin;
        attachBaseContext(activity);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        plugin.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        plugin.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
    }
}
