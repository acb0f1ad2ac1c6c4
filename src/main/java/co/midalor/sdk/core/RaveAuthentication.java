/*
 * Static facade over MidaLor.authenticationManager that forwards each call unchanged, except that
 * plugin lookups are cast to RaveConnectPlugin.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.connect.RaveConnectPlugin;

import java.util.Collection;

public class RaveAuthentication {
    /**
     * The manager returns Collection<?>, so this cast is unchecked; an element that is not a
     * plugin fails only when it is read as a RaveConnectPlugin.
     */
    @SuppressWarnings("unchecked")
    public static Collection<RaveConnectPlugin> getConnectPlugins() {
        return (Collection<RaveConnectPlugin>) MidaLor.authenticationManager.getConnectPlugins();
    }

    public static RaveConnectPlugin getConnectPlugin(String pluginKey) {
        // The cast throws ClassCastException for a non-plugin result, while null passes through
        // unchanged.
        return (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(pluginKey);
    }

    /**
     * Uses the manager's three-argument connectTo, so the policy passed here goes along with this
     * connect.
     */
    public static void connectTo(String pluginKey, RaveAuthenticationManager.RaveConflictResolutionPolicy policy, RaveCompletionListener listener) {
        MidaLor.authenticationManager.connectTo(pluginKey, policy, listener);
    }

    public static void fetchConnectStateOf(String pluginKey, RaveAuthenticationManager.RaveConnectStateListener listener) {
        MidaLor.authenticationManager.fetchConnectStateOf(pluginKey, listener);
    }

    public static void checkCrossAppLogin(RaveCompletionListener listener) {
        MidaLor.authenticationManager.checkCrossAppLogin(listener);
    }

    public static RaveAuthenticationManager.RaveCALState getCALState() {
        return MidaLor.authenticationManager.getCALState();
    }

    public static void setCALOptOut(boolean optOut) {
        MidaLor.authenticationManager.setCALOptOut(optOut);
    }
}
