/*
 * Posts and shares through connect plugins looked up by name. share fans a request out to every
 * registered plugin and collects the per-plugin results. It calls back once, after every plugin
 * has been marked done in a shared status map guarded by a lock. Share-install ids are kept per
 * plugin in the default SharedPreferences, and the plugin's current id takes priority.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveSharingManager;
import co.midalor.sdk.internal.RaveSafeCallbackExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class RaveSharingManagerImpl extends RaveCoreSupport implements RaveSharingManager {
    private static final String TAG = "RaveSharingManager";

    /**
     * Key prefix; the plugin name is appended, e.g. "co.midalor.sdk.ShareRequestIds.Facebook".
     */
    private static final String SHARED_PREF_SHARE_REQUEST_IDS = "co.midalor.sdk.ShareRequestIds";

    public RaveSharingManagerImpl(Context context) {
        super(context);
    }

    @Override
    public void postToFacebook(String message, RaveCompletionListener callback) {
        postToPlugin("Facebook", null, message, null, callback);
    }

    @Override
    public void postToFacebookWithImage(String message, String imageUrl,
                                        RaveCompletionListener callback) {
        postToPlugin("Facebook", null, message, imageUrl, callback);
    }

    private void postToPlugin(String pluginName, String link, String message, String imageURL,
                              RaveCompletionListener callback) {
        assertInitialized();
        callback = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, callback);

        RaveConnectPlugin raveConnectPlugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(pluginName);
        // A missing or not-ready plugin reports "not available"; a ready plugin without post
        // support reports a separate error.
        if (raveConnectPlugin != null && raveConnectPlugin.getLastKnownReadiness()) {
            if (!raveConnectPlugin.supportsPost()) {
                callback.onComplete(new RaveException("Provider [" + pluginName + "] does not support post"));
                return;
            }
            raveConnectPlugin.post(link, message, imageURL, callback);
        } else {
            callback.onComplete(new RaveException("Provider [" + pluginName + "] not available"));
        }
    }

    @Override
    public void share(List<RaveContact> targets, String message, String link,
                      RaveSharingManager.RaveShareRequestsListener callback) {
        assertInitialized();
        final RaveSharingManager.RaveShareRequestsListener safeCallback =
                RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, callback);

        // For callback
        final HashMap<String, Boolean> completionStatuses = new HashMap<>();

        // Init callback statuses
        for (RaveConnectPlugin plugin : (Collection<RaveConnectPlugin>) (Collection) MidaLor.authenticationManager.getConnectPlugins()) {
            // Every plugin is registered as pending before any sharing starts, so a plugin that
            // finishes early can't trigger the callback while others are still unlisted. Plugins
            // sharing a key name collapse into one entry.
            completionStatuses.put(plugin.getKeyName(), false);
        }

        final List<RaveShareRequest> resultList = new ArrayList<>();
        // With no plugins, the callback fires at once with an empty list.
        if (completionStatuses.isEmpty()) {
            safeCallback.onComplete(resultList, null);
            return;
        }

        for (RaveConnectPlugin plugin : (Collection<RaveConnectPlugin>) (Collection) MidaLor.authenticationManager.getConnectPlugins()) {
            // Unready or non-sharing plugins are marked done immediately and contribute no result.
            if (!plugin.getLastKnownReadiness() || !plugin.supportsShare()) {
                synchronized (completionStatuses) {
                    // The same lock guards the map in the share callbacks, so marking done and
                    // checking all statuses happen as one step.
                    if (updateCallbackStatus(completionStatuses, plugin.getKeyName())) {
                        // We have reached the callback condition
                        safeCallback.onComplete(resultList, null);
                    }
                }
                continue;
            }
            final List<String> usersToInvite = new ArrayList<>();
            final String pluginName = plugin.getKeyName();
            if (targets != null) {
                for (RaveContact user : targets) {
                    // Contacts with no id for this plugin are skipped.
                    String externalUserId = user.getExternalIds().get(pluginName);
                    if (externalUserId != null) {
                        usersToInvite.add(externalUserId);
                    }
                }
            }
            // Save requests to plugin
            if (usersToInvite.size() > 0) {
                // A plugin error is recorded as an empty request, and the final callback still
                // gets a null error.
                plugin.share(usersToInvite, message, link, (succeeded, failed, error) -> {
                    synchronized (completionStatuses) {
                        // Save request
                        if (error != null) {
                            // No request
                            resultList.add(new RaveShareRequest(pluginName, new ArrayList<String>(),
                                    new ArrayList<String>()));
                        } else {
                            resultList.add(new RaveShareRequest(pluginName, succeeded, failed));
                        }
                        if (updateCallbackStatus(completionStatuses, plugin.getKeyName())) {
                            // We have reached the callback condition
                            safeCallback.onComplete(resultList, null);
                        }
                    }
                });
            } else {
                // A plugin with no matching contacts is marked done without calling share.
                synchronized (completionStatuses) {
                    if (updateCallbackStatus(completionStatuses, plugin.getKeyName())) {
                        // We have reached the callback condition
                        safeCallback.onComplete(resultList, null);
                    }
                }
            }
        }
    }

    /**
     * Marks the plugin done and returns true only once every entry is true.
     */
    private boolean updateCallbackStatus(HashMap<String, Boolean> completionStatuses, String pluginName) {
        // Returns true only when no entry is still false after marking this plugin done.
        completionStatuses.put(pluginName, true);
        for (String key : completionStatuses.keySet()) {
            if (completionStatuses.get(key).equals(false)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void shareVia(String provider, List<RaveContact> targets, String message, String link,
                         RaveShareRequestsListener callback) {
        assertInitialized();

        final RaveShareRequestsListener safeCallback = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, callback);

        // Unlike share, this calls the plugin even with an empty invite list and passes its error
        // through.
        RaveConnectPlugin raveConnectPlugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(provider);
        if (raveConnectPlugin != null && raveConnectPlugin.getLastKnownReadiness()) {
            List<String> usersToInvite = new ArrayList<>();
            if (targets != null) {
                for (RaveContact user : targets) {
                    String id = user.getExternalIds().get(provider);
                    if (id != null) usersToInvite.add(id);
                }
            }

            raveConnectPlugin.share(usersToInvite, message, link, (succeeded, failed, error) -> {
                // Save request
                List<RaveShareRequest> res = new ArrayList<RaveShareRequest>();
                res.add(new RaveShareRequest(provider, succeeded, failed));
                safeCallback.onComplete(res, error);
            });
        } else {
            // Failure gives a null list together with the error.
            safeCallback.onComplete(null, new RaveException("Provider [" + provider + "] not available"));
        }
    }


    @Override
    public String getExternalIdForShareInstall(String pluginName) {
        assertInitialized();
        RaveConnectPlugin raveConnectPlugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(pluginName);
        if (raveConnectPlugin == null) {
            return null;
        }

        // Current request
        String id = raveConnectPlugin.getShareInstallId();

        // When the plugin has no current id, the last cached one is returned, which may be null.
        if (id == null)
            return getCachedShareInstallId(pluginName);
        // A current id from the plugin overwrites the cached one.
        cacheShareInstallId(pluginName, id);
        return id;
    }

    @Override
    public void clearExternalIdForShareInstall(String pluginName) {
        assertInitialized();

        // Putting null for a SharedPreferences string removes the key.
        cacheShareInstallId(pluginName, null);
    }

    private String getCachedShareInstallId(String pluginName) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        return preferences.getString(SHARED_PREF_SHARE_REQUEST_IDS + "." + pluginName, null);
    }


    private void cacheShareInstallId(String pluginName, String shareId) {
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        // apply writes in the background, so a read right after sees the in-memory value.
        preferences.putString(SHARED_PREF_SHARE_REQUEST_IDS + "." + pluginName, shareId).apply();
    }


}
