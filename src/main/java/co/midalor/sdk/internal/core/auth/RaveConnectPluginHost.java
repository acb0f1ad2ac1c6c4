/*
 * Registry of connect plugins keyed by key name, where every bulk call (initialize, log out,
 * readiness, friend sync) walks them in the order they were first added. updateReadiness starts a
 * check on each plugin and completes the caller's listener once the last answer arrives.
 * syncFriends hands each plugin's key name to the contacts manager.
 */
package co.midalor.sdk.internal.core.auth;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.internal.core.RaveCoreContacts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The registered connect plugins, by key name, in registration order.
 */
public class RaveConnectPluginHost {

    private final Map<String, RaveConnectPlugin> plugins = new LinkedHashMap<String, RaveConnectPlugin>();

    public void addPlugin(RaveConnectPlugin plugin) {
        // A second plugin with the same key name replaces the first but keeps its original place,
        // since LinkedHashMap keeps insertion order on re-insert.
        plugins.put(plugin.getKeyName(), plugin);
    }

    public RaveConnectPlugin getPlugin(String keyName) {
        return plugins.get(keyName);
    }

    public Collection<RaveConnectPlugin> getPlugins() {
        return plugins.values();
    }

    public void initPlugins(Context context) {
        for (RaveConnectPlugin plugin : plugins.values()) {
            plugin.initialize(context);
        }
    }

    public void putUpgradeToken(String keyName, String token) {
        RaveConnectPlugin plugin = getPlugin(keyName);
        if (plugin != null) {
            plugin.useTokenForRaveUpgrade(token);
        }
    }

    public void logOut() {
        for (RaveConnectPlugin plugin : plugins.values()) {
            plugin.logOut();
        }
    }

    /**
     * Has every plugin check its readiness; the listener runs once all have answered.
     */
    public void updateReadiness(final RaveCompletionListener listener) {
        // With no plugins the listener runs at once, on the calling thread, with null.
        final List<RaveConnectPlugin> pending = new ArrayList<RaveConnectPlugin>(plugins.values());
        if (pending.isEmpty()) {
            listener.onComplete(null);
            return;
        }
        // Iterates over a copy because a callback can remove from pending while the loop is still
        // running, including when checkReadiness answers synchronously.
        for (final RaveConnectPlugin plugin : new ArrayList<RaveConnectPlugin>(pending)) {
            plugin.checkReadiness((ready, exception) -> {
                boolean last;
                // Callbacks may arrive on different threads; the lock makes the remove and the
                // empty check one step, so exactly one callback sees the list become empty.
                synchronized (pending) {
                    pending.remove(plugin);
                    last = pending.isEmpty();
                }
                // The ready flag and any exception are not examined, so a failed check counts as
                // an answer; the listener runs outside the lock, always with null.
                if (last) {
                    listener.onComplete(null);
                }
            });
        }
    }

    /**
     * Syncs the friends of every plugin whose sync is due (all of them with force).
     */
    public void syncFriends(boolean force) {
        // Each plugin's sync is started with no listener, so this method returns without waiting
        // and reports no result.
        RaveCoreContacts contacts = (RaveCoreContacts) MidaLor.contactsManager;
        for (RaveConnectPlugin plugin : plugins.values()) {
            contacts.tryFriendsSync(plugin.getKeyName(), force, null);
        }
    }
}
