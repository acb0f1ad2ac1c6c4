/*
 * Serves the signed-in user's contact lists and friend syncing. Read methods wrap lists loaded
 * from the me-manager cache as RaveContact objects. Update methods set the me-manager's operation
 * callback and then start a request; most first run a friend sync over the registered connect
 * plugins, one plugin at a time. External contacts come from connect plugins and can be filtered
 * against this application's users, and that filtering first refreshes the app's friend list.
 * Whether a plugin syncs depends on its token, its friend-sync state, its readiness, a decorator
 * for Facebook and an update interval from settings.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.internal.RaveSafeCallbackExecutor;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsPostField;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;
import co.midalor.sdk.internal.net.action.v2.me.pojo.Contact;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookContact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class where contacts are centralised and resolved depending on the data source.
 */
public class RaveContactsManagerImpl extends RaveCoreSupport implements RaveContactsManager, RaveCoreContacts {

    /**
     * Label passed to the safe callback wrappers and to createCompletionCallback so that callbacks
     * from this class can be told apart.
     */
    protected static final String TAG = RaveContactsManagerImpl.class.getName();

    /**
     * Optional decorator. When it is set and a sync is not forced, tryFriendsSync asks it whether
     * the Facebook plugin needs a sync, instead of using the date check.
     */
    private RaveLiveContactsDecorator liveContactsDecorator;

    public RaveContactsManagerImpl(Context context) {
        super(context);
    }

    @Override
    public RaveContact getContactByRaveId(String raveId) {
        assertInitialized();
        // Reads only the cache, so the result is only as current as the last updateAll.
        return MidaLor.getManager().getMeManager().getCache().getContactByRaveId(raveId);
    }

    @Override
    public List<RaveContact> getAll() {
        assertInitialized();
        // getRaveContacts turns a null or empty cache result into an empty list, so callers never
        // receive null here.
        return getRaveContacts(MidaLor.getManager().getMeManager().getCache().loadContacts());
    }

    @Override
    public void updateAll(RaveCompletionListener listener) {
        assertInitialized();
        // The listener is wrapped before it is captured by the deferred lambda below, and only the
        // wrapped form is used.
        RaveCompletionListener finalListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);

        // The error from the friend sync is ignored, so the contacts request is made whether or
        // not a plugin sync failed.
        tryFriendsSyncAll(error -> {
            String providerName = RaveSettings.get(RaveSettings.General.ThirdPartySource);
            // In this class the operation callback is always set on the me-manager just before the
            // request it should report on. The callback is the only route by which the listener
            // reaches that request.
            MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, finalListener));
            // When a ThirdPartySource setting exists, contacts are requested for that provider;
            // otherwise the default contacts request is used.
            if (providerName != null) {
                MidaLor.getManager().getMeManager().getContacts(providerName);
            } else {
                MidaLor.getManager().getMeManager().getContacts();
            }
        });
    }

    @Override
    public List<RaveContact> getAllUsingApplication(String appId) {
        assertInitialized();
        return getRaveContacts(MidaLor.getManager().getMeManager().getCache().loadFriends(appId));
    }

    @Override
    public void updateAllUsingApplication(String appId, RaveCompletionListener listener) {
        assertInitialized();
        tryFriendsSyncAll(error -> {
            // Unlike updateAll, the caller's listener is handed on here without the safe-callback
            // wrapper.
            MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, listener));
            MidaLor.getManager().getMeManager().getFriendsForApplication(appId);
        });
    }

    @Override
    public List<RaveContact> getAllUsingThisApplication() {
        assertInitialized();
        // Same as getAllUsingApplication, but uses the ApplicationID from settings.
        return getRaveContacts(MidaLor.getManager().getMeManager().getCache()
                .loadFriends(RaveSettings.get(RaveSettings.General.ApplicationID)));
    }

    @Override
    public void updateAllUsingThisApplication(RaveCompletionListener listener) {
        assertInitialized();
        tryFriendsSyncAll(error -> {
            MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, listener));
            MidaLor.getManager().getMeManager()
                    .getFriendsForApplication(RaveSettings.get(RaveSettings.General.ApplicationID));
        });
    }

    @Override
    public List<RaveContact> getFacebook() {
        assertInitialized();
        List<FacebookContact> facebookContacts = MidaLor.getManager().getMeManager().getCache().loadFacebookContacts();
        List<RaveContact> contacts = new ArrayList<RaveContact>();
        // A null or empty Facebook list gives an empty result rather than null.
        if (facebookContacts != null && !facebookContacts.isEmpty()) {
            for (FacebookContact facebookContact : facebookContacts) {
                contacts.add(new RaveContactImpl(facebookContact));
            }
        }

        return contacts;
    }

    @Override
    public void updateFacebook(RaveCompletionListener listener) {
        assertInitialized();
        // Unlike the other update methods, no plugin friend sync runs before the Facebook request.
        MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, listener));
        MidaLor.getManager().getMeManager().getFacebookContacts();
    }

    @Override
    public void deleteContact(String raveId, RaveCompletionListener listener) {
        assertInitialized();
        MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, listener));
        MidaLor.getManager().getMeManager().deleteContact(raveId);
    }

    @Override
    public void inviteToAppVia(String shareProvider, List<RaveContact> contacts, String message, RaveCompletionListener listener) {
        assertInitialized();
        // Only the error from sharing reaches the listener; the list of contacts that were shared
        // is dropped.
        MidaLor.sharingManager.shareVia(shareProvider, contacts, "", message, (sharedContacts, error) -> listener.onComplete(error));
    }

    /**
     * Converts cached Contact records to RaveContactImpl in their original order. Null input gives
     * an empty list.
     */
    private static List<RaveContact> getRaveContacts(List<Contact> contacts) {
        List<RaveContact> listContacts = new ArrayList<RaveContact>();
        if (contacts != null && !contacts.isEmpty()) {
            for (Contact contact : contacts) {
                RaveContact raveContact = new RaveContactImpl(contact);
                listContacts.add(raveContact);
            }
        }
        return listContacts;
    }

    /**
     * @return A new instance of a RaveContact
     */
    @Override
    public RaveContact createContactInstance(String firstName, String lastName, String email, String phoneNumber) {
        // Builds a local object only: no initialization check, no caching and no network call.
        return new RaveContactImpl(firstName, lastName, email, phoneNumber);
    }

    /**
     * Add Rave contacts by username
     * @param usernames
     * @param listener
     */
    @Override
    public void addContactsByUsername( List<String> usernames, RaveCompletionListener listener){
        assertInitialized();
        MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback( TAG, listener ));
        // Usernames are posted with source GG and field USERNAMES. The result arrives through the
        // operation callback set just above.
        MidaLor.getManager().getMeManager().postContacts(ContactsSource.GG, ContactsPostField.USERNAMES, usernames);
    }

    /**
     * Add Phone Book contacts by email
     * @param emails
     * @param listener
     */
    @Override
    public void addPhoneBookContactsByEmail( List<String> emails, RaveCompletionListener listener){
        assertInitialized();
        MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback( TAG, listener ));
        // Emails are posted with source CONTACTS and field EMAILS.
        MidaLor.getManager().getMeManager().postContacts(ContactsSource.CONTACTS, ContactsPostField.EMAILS, emails);
    }

    /*
     * =================================================
     * --------------- External Sync ------------------
     * ================================================= */

    /**
     * {@inheritDoc}
     */
    @Override
    public void fetchExternalFrom(final String providerName, final RaveContactsFilter filter, final RaveContactsListener listener) {
        assertInitialized();
        final RaveContactsListener finalListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);

        RaveConnectPlugin plugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(providerName);
        // When the provider is missing or not ready, the listener gets an error at once and the
        // plugin is never asked.
        if (plugin == null || ! plugin.getLastKnownReadiness()) {
            finalListener.onComplete(null, new RaveException("Provider [" + providerName + "] not available"));
            return;
        }

        // A plugin error is passed straight on without filtering; a successful list goes through
        // the filter, which may start a network refresh.
        plugin.fetchExternalContacts((contacts, error) -> {
            if (error != null) {
                finalListener.onComplete(null, error);
                return;
            }
            filterContactsAndCallback(filter, contacts, finalListener);
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fetchExternalFromAll(final RaveContactsFilter filter, final RaveContactsListener listener) {
        assertInitialized();
        final RaveContactsListener finalListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);

        // Maps each plugin key name to whether that plugin has finished. The final callback runs
        // once every value is true. Because the map is keyed by name, plugins that share a key
        // name count as one.
        final Map<String, Boolean> pluginsReady = new HashMap<String, Boolean>();
        for (RaveConnectPlugin plugin : (Collection<RaveConnectPlugin>) (Collection) MidaLor.authenticationManager.getConnectPlugins()) {
            pluginsReady.put(plugin.getKeyName(), false);
        }

        final List<RaveContact> contacts = new ArrayList<RaveContact>();
        // With no plugins, the listener still goes through filtering with an empty list. For
        // non-INCLUDE_ALL filters this still refreshes this app's friends.
        if (pluginsReady.isEmpty()) {
            filterContactsAndCallback(filter, contacts, finalListener);
            return;
        }
        for (final RaveConnectPlugin plugin : (Collection<RaveConnectPlugin>) (Collection) MidaLor.authenticationManager.getConnectPlugins()) {
            // Only plugins that are ready and support external contacts are asked; every other
            // plugin is marked finished immediately in the else branch.
            if (plugin.getLastKnownReadiness() && plugin.supportsExternalContacts()) {
                plugin.fetchExternalContacts((data, error) -> {
                    // Updates to the flags and to the shared list are made under the map's lock,
                    // so results merge in one place and only the callback that sets the last flag
                    // sees all true. Example: plugins A and B; A is skipped, giving {A:true,
                    // B:false}; B's callback sets B to true and triggers filtering.
                    synchronized (pluginsReady) {
                        // The fetch error is ignored, so a failing plugin adds no contacts but
                        // still counts as finished.
                        if (data != null) {
                            contacts.addAll(data);
                        }
                        pluginsReady.put(plugin.getKeyName(), true);
                        for (String p : pluginsReady.keySet()) {
                            // This return leaves the lambda while any plugin is still pending; a
                            // later callback will finish the work.
                            if (pluginsReady.get(p).equals(false)) return;
                        }
                        filterContactsAndCallback(filter, contacts, finalListener);
                    }
                });
            } else {
                // Skipped plugins take the same lock, because callbacks from plugins asked earlier
                // in this loop may already be running.
                synchronized (pluginsReady) {
                    pluginsReady.put(plugin.getKeyName(), true);
                    boolean allPluginsReady = true;
                    for (String p : pluginsReady.keySet()) {
                        if (pluginsReady.get(p).equals(false)) allPluginsReady = false;
                    }
                    if (allPluginsReady) {
                        filterContactsAndCallback(filter, contacts, finalListener);
                    }
                }
            }
        }
    }

    /*
     * =================================================
     * ----------------- Friend Sync ------------------
     * ================================================= */

    @Override
    public void startFriendSyncFor(final String keyName, RaveCompletionListener listener) {
        // No assertInitialized call is made here, unlike in the content methods above.
        final RaveCompletionListener finalListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);

        // keyName must name a registered plugin, because getDisplayName is called on the result
        // without a null check.
        final RaveConnectPlugin plugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(keyName);
        // The progress indicator is dismissed on both the success path and the error path below.
        MidaLor.getProgress().show("Connecting with " + plugin.getDisplayName() + "...", null);

        ((RaveCoreAuthentication) MidaLor.authenticationManager).acquireToken(plugin, connectError -> {
            if (connectError == null) {

                // Sync is enabled only after a token has been acquired. The sync that follows is
                // forced, so the interval check and the decorator check are skipped.
                plugin.setFriendsSyncEnabled(true);

                tryFriendsSync(keyName, true, syncError -> {
                    MidaLor.getProgress().dismiss();
                    finalListener.onComplete(syncError);
                });

            } else {

                MidaLor.getProgress().dismiss();
                finalListener.onComplete(connectError);

            }
        });
    }

    @Override
    public void stopFriendSyncFor(String keyName) {
        RaveConnectPlugin plugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(keyName);
        // Same precondition as startFriendSyncFor: the plugin is used without a null check.
        plugin.setFriendsSyncEnabled(false);
    }

    @Override
    public void setLiveContactsDecorator(RaveLiveContactsDecorator decorator) {
        this.liveContactsDecorator = decorator;
    }

    @Override
    public void tryFriendsSync(String keyName, boolean forceUpdate, RaveCompletionListener listener) {
        RaveCompletionListener finalListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);

        RaveConnectPlugin plugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(keyName);
        // An unknown key is the only case in which this method reports an error itself; plugin
        // sync errors come from syncContacts.
        if (plugin == null) {
            finalListener.onComplete(new RaveException("No plugin for " + keyName));
            return;
        }

        // When sync is not enabled, the result is success with no sync.
        if (!isFriendSyncEnabled(keyName)) {
            finalListener.onComplete(null);
            return;
        }

        if (!forceUpdate) {
            // The Facebook decision is handed to the decorator and this method returns early,
            // because the decorator answers through its callback. Other plugins fall through to
            // the date check.
            if (keyName.equals("Facebook") && liveContactsDecorator != null) {
                // Special check available only for Facebook plugin
                liveContactsDecorator.checkNeedsSync(needsSync -> {
                    if (needsSync) {
                        plugin.syncContacts(finalListener);
                    } else {
                        finalListener.onComplete(null);
                    }
                });
                return;

            } else {
                // Not forced, so the date check decides whether the sync is due.
                forceUpdate = checkShouldSyncContactsByDate(plugin);
            }
        }

        if (forceUpdate) {
            plugin.syncContacts(finalListener);
        } else {
            finalListener.onComplete(null);
        }
    }

    private boolean checkShouldSyncContactsByDate(RaveConnectPlugin plugin) {
        Date lastContactsSync = plugin.getLastContactsSyncDate();
        // A plugin that has never synced is always due.
        if (lastContactsSync == null) return true;

        Date now = new Date();
        // Whole seconds since the last sync, truncated by integer division. Example: with the
        // interval set to 3600 and a last sync 7,200,500 ms ago, seconds is 7200, and 7200 > 3600
        // makes the sync due; at exactly 3600 it is not due.
        long seconds = (now.getTime() - lastContactsSync.getTime()) / 1000;
        return seconds > RaveSettings.getAsInteger(RaveSettings.General.ContactsUpdateInterval);
    }

    private void tryFriendsSyncAll(RaveCompletionListener listener) {
        // Unchecked double cast from the plugin collection to its element type.
        Iterator<RaveConnectPlugin> iter = ((Collection<RaveConnectPlugin>) (Collection) MidaLor.authenticationManager.getConnectPlugins()).iterator();
        attemptFriendsSyncNextOrDone(iter, listener);
    }

    /**
     * Walks the plugins one at a time: each plugin's completion starts the next, and the listener
     * fires once, with null, after the last plugin. An empty collection completes at once.
     */
    private void attemptFriendsSyncNextOrDone(Iterator<RaveConnectPlugin> iter, RaveCompletionListener listener) {
        if (iter.hasNext()) {
            tryFriendsSyncIterator(iter, listener);
        } else {
            listener.onComplete(null);
        }
    }

    private void tryFriendsSyncIterator(Iterator<RaveConnectPlugin> iter, RaveCompletionListener listener) {
        RaveConnectPlugin plugin = iter.next();
        // The error from each plugin is dropped, so one failing plugin does not stop the plugins
        // after it.
        tryFriendsSync(plugin.getKeyName(), false, error -> attemptFriendsSyncNextOrDone(iter, listener));
    }

    @Override
    public boolean isFriendSyncEnabled(String keyName) {
        RaveConnectPlugin plugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(keyName);
        if (plugin == null) return false;

        // Without a current token, sync counts as off whatever the stored state is.
        if (plugin.getCurrentToken() == null) return false;

        RaveConnectPlugin.RaveFriendsSyncState state = plugin.getFriendsSyncState();

        if (state == RaveConnectPlugin.RaveFriendsSyncState.ENABLED) {
            // Readiness is only checked once authenticated
            if (!MidaLor.isAuthenticated()) return true;
            return plugin.getLastKnownReadiness();

        } else if (state == RaveConnectPlugin.RaveFriendsSyncState.DISABLED) {
            return false;

        } else {
            // Any state other than ENABLED or DISABLED uses the AutoSyncFriends setting. Example:
            // a setting of ["Facebook"] with the Google plugin in that state gives false for
            // Google, even when it is ready.
            List<String> autoRequestFriends = RaveSettings.getAsList(RaveSettings.General.AutoSyncFriends);
            boolean willRequestFriends = (autoRequestFriends != null && autoRequestFriends.contains(keyName));
            return (plugin.getLastKnownReadiness() && willRequestFriends);

        }
    }

    /*
     * =================================================
     * --------------------- Helpers -------------------
     * ================================================= */

    private void filterContactsAndCallback(RaveContactsFilter filter, List<RaveContact> contacts, final RaveContactsListener listener) {
        // INCLUDE_ALL returns the list unchanged with no network call. Any other filter first
        // refreshes this app's friends and reports that refresh's error if it fails.
        if (filter != RaveContactsFilter.INCLUDE_ALL) {
            updateAllUsingThisApplication(error -> {
                if (error != null) {
                    listener.onComplete(null, error);
                    return;
                }

                // Reads the cache that the refresh just updated.
                List<RaveContact> usersOfThisApp = getAllUsingThisApplication();
                List<RaveContact> retList = new ArrayList<RaveContact>();
                for (RaveContact contact : contacts) {
                    boolean isUserOfApp = isContactOfAny(usersOfThisApp, contact);
                    // EXCLUDE_USING_APP keeps non-users. Any other filter value that reaches this
                    // point keeps only users of the app.
                    if (filter == RaveContactsFilter.EXCLUDE_USING_APP) {
                        if (!isUserOfApp) {
                            retList.add(contact);
                        }
                    } else {
                        if (isUserOfApp) {
                            retList.add(contact);
                        }
                    }
                }
                listener.onComplete(retList, null);
            });
        } else {
            listener.onComplete(contacts, null);
        }
    }

    /**
     * Matches by Facebook and Google external ids only; contacts known only by other providers
     * never count as app users.
     */
    private static boolean isContactOfAny(List<RaveContact> contacts, RaveContact contact) {
        return (isContactOf("Facebook", contacts, contact)
                || isContactOf("Google", contacts, contact));
    }

    private static boolean isContactOf(String plugin, List<RaveContact> contacts, RaveContact contact) {
        for (RaveContact c : contacts) {
            // A match needs the same non-null id under that key on both sides, so a contact with
            // no id for the key never matches.
            String refId = c.getExternalIds().get(plugin);
            if (refId != null && refId.equals(contact.getExternalIds().get(plugin)))
                return true;
        }
        return false;
    }

}
