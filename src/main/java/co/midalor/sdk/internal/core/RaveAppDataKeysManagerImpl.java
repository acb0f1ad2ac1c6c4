/*
 * Manages the current user's app data keys by keeping a local table of AppDataKey rows in step
 * with the server's save_keys endpoints. Each row can be flagged selected, last selected, rejected
 * or unresolved. fetchCurrentState does the main work: it makes sure a local key exists and
 * answers from the table when offline or when there is no network. Otherwise it reconciles the
 * server's selected, rejected and unresolved lists with the locally selected key, sends follow-up
 * create, select or unresolve requests, and rewrites the table through saveAllUsedKeys.
 * updateStatus, fetchSelected and fetchUnresolved all build on it, and a raveId change on the
 * current user triggers updateStatus. Observer notifications pass through notifyState, which drops
 * a repeat of the last state sent.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveAppDataKeyUserPair;
import co.midalor.sdk.core.RaveAppDataKeysManager;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveUsers;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.RaveSafeCallbackExecutor;
import co.midalor.sdk.internal.dao.AppDataKey;
import co.midalor.sdk.internal.dao.AppDataKeyDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RaveAppDataKeysManagerImpl extends RaveCoreSupport implements RaveAppDataKeysManager, RaveCoreAppDataKeys, RaveUsersManager.RaveCurrentUserObserver {

    private static final String TAG = "RaveAppDataKeysManager";
    /**
     * Holds the wrapped observer. While it is null, updateStatus completes at once without a
     * request and no state notifications are sent.
     */
    private RaveAppDataKeysStateObserver stateObserver;

    /**
     * Together with lastNotifiedUnresolvedKeys, this holds the last state passed to the observer
     * so notifyState can skip duplicates. Both start as null, so a first state of (null, null) is
     * treated as unchanged and not sent.
     */
    private String lastNotifiedSelectedKey;
    private List<String> lastNotifiedUnresolvedKeys;

    public RaveAppDataKeysManagerImpl(Context context) {
        super(context);
        RaveUsers.addCurrentUserObserver(this);
    }

    @Override
    public void userChanged(Collection<String> propertyNames) {
        // Only a change of raveId, meaning a different user, causes a refresh; changes to other
        // properties are ignored.
        if (propertyNames.contains("raveId")) {
            // user changed, refresh states, selected key, statuses
            updateStatus(null);
        }
    }

    @Override
    public void setStateObserver(RaveAppDataKeysStateObserver stateObserver) {
        if (stateObserver != null) {
            // The observer is refreshed right away only once the SDK is initialized, because
            // updateStatus needs the server gateway and the local table.
            this.stateObserver = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, stateObserver);
            if (MidaLor.isInitialized()) {
                updateStatus(null);
            }
        } else {
            this.stateObserver = null;
        }
    }

    @Override
    public void clearCache() {
        // Removes every key row, including the selected one. Because the table is then empty, the
        // next insureKey call generates a fresh random key.
        getDAO().deleteAll();
    }

    @Override
    public String getLastSelectedKey() {
        return loadLastSelectedKey();
    }

    /**
     * List equality is element by element and depends on order, so the same unresolved keys in a
     * different order count as a change. stateObserver is called directly here, so callers must
     * check it is not null first.
     */
    private void notifyState(String selectedKey, List<String> unresolvedKeys) {
        if (Objects.equals(selectedKey, lastNotifiedSelectedKey)
                && Objects.equals(unresolvedKeys, lastNotifiedUnresolvedKeys)) {
            // nothing changed return
            return;
        }

        lastNotifiedSelectedKey = selectedKey;
        lastNotifiedUnresolvedKeys = unresolvedKeys;
        stateObserver.appDataKeyStateChanged(selectedKey, unresolvedKeys);
    }

    @Override
    public void updateStatus(RaveCompletionListener callback) {
        final RaveCompletionListener safeCallback = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, callback);

        // Without an observer there is nothing to notify, so the callback completes with no error
        // and no request is sent.
        if (stateObserver == null) {
            //has to have the state observer set to call this
            safeCallback.onComplete(null);
            return;
        }

        // The caller's callback completes first, then the observer gets the reconciled selected
        // key and unresolved list; rejected keys are not forwarded. The observer is checked again
        // because it may have been cleared while the request was in flight.
        fetchCurrentState((RaveAppDataKeysStateListener) (selectedKey, rejectedKeys, unresolvedKeys, error) -> {
            safeCallback.onComplete(error);
            if (stateObserver != null) {
                notifyState(selectedKey, unresolvedKeys);
            }
        });
    }

    /**
     * Only when the table has no rows at all is a key created. It is a random UUID with its four
     * dashes removed (36 characters become 32) and is saved as selected and last selected. The
     * next fetchCurrentState then takes the "app has a key" path and, if the server has never seen
     * this key, creates it there.
     */
    private void insureKey() {
        // check if we have the key
        if (loadAllAvailableKeys().isEmpty() && loadSelectedKey() == null) {
            // no selected key
            // we create a key right away and then we verify.
            saveSelectedKey(UUID.randomUUID().toString().replace("-", ""));
        }
    }

    @Override
    public void fetchCurrentState(RaveAppDataKeysStateListener callback) {
        final RaveAppDataKeysStateListener safeCallback = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, callback);
        // The key is ensured before the offline check, so offline callers also get a key.
        insureKey();
        if (MidaLor.isOfflineMode()) {
            // Offline mode reports the last-selected key, while the no-network branch below
            // reports the currently selected one.
            safeCallback.onComplete(loadLastSelectedKey(), loadRejectedKeys(), loadUnresolvedKeys(), null);
            return;
        }

        Request.Builder builder = getServerGateway().createJSONGETRequest("/me/application/save_keys");
        getServerGateway().queueRequest(builder, (data, error) -> {
            if (error != null) {
                if (error instanceof RaveNoNetworkException) {
                    // With no network, the result comes from the local table and carries no error,
                    // so callers see a success.
                    safeCallback.onComplete(loadSelectedKey(), loadRejectedKeys(), loadUnresolvedKeys(), null);
                    return;
                }
                // Any other request error reports all three lists as null.
                safeCallback.onComplete(null, null, null, error);
                return;
            }

            try {
                // "selected" may be JSON null, which gives no server key. "rejected" and
                // "unresolved" must be present; if either is missing, the JSONException is
                // reported as a RaveException.
                String serverSelectedKey = data.isNull("selected") ? null : data.getString("selected");
                ArrayList<String> serverRejectedKeys = toStringArrayList(data.getJSONArray("rejected"));
                ArrayList<String> serverUnresolvedKeys = toStringArrayList(data.getJSONArray("unresolved"));
                String appLocalSelectedKey = loadSelectedKey();
                // With no local selection, the server's state is adopted and stored as it is.
                if (appLocalSelectedKey == null) {
                    // app does not have a key
                    saveAllUsedKeys(serverSelectedKey, serverRejectedKeys, serverUnresolvedKeys);
                    safeCallback.onComplete(serverSelectedKey, serverRejectedKeys, serverUnresolvedKeys, null);
                } else {
                    // app has a key.
                    if (serverSelectedKey == null) {
                        // The server has no selection and already lists the local key as
                        // unresolved, so the local selection is cleared and the key stays
                        // unresolved.
                        if (serverUnresolvedKeys.contains(appLocalSelectedKey)) {
                            saveAllUsedKeys(null, serverRejectedKeys, serverUnresolvedKeys);
                            safeCallback.onComplete(null, serverRejectedKeys, serverUnresolvedKeys, null);
                        } else if (serverRejectedKeys.contains(appLocalSelectedKey)) {
                            // Some issue. we will select it again
                            selectKey(appLocalSelectedKey, null);
                            serverRejectedKeys.remove(appLocalSelectedKey);
                            saveAllUsedKeys(appLocalSelectedKey, serverRejectedKeys, serverUnresolvedKeys);
                            safeCallback.onComplete(null, serverRejectedKeys, serverUnresolvedKeys, null);
                        } else {
                            // server does not know about the key. we give it the key with a callback
                            createKey(appLocalSelectedKey, error1 -> selectKey(appLocalSelectedKey, null));
                            saveAllUsedKeys(appLocalSelectedKey, serverRejectedKeys, serverUnresolvedKeys);
                            safeCallback.onComplete(null, serverRejectedKeys, serverUnresolvedKeys, null);
                        }
                    } else { // server has key
                        // Local and server keys match, so the server state is stored and reported
                        // unchanged.
                        if (appLocalSelectedKey.equals(serverSelectedKey)) {
                            // nothing to do here, everything good
                            saveAllUsedKeys(serverSelectedKey, serverRejectedKeys, serverUnresolvedKeys);
                            safeCallback.onComplete(serverSelectedKey, serverRejectedKeys, serverUnresolvedKeys, null);
                        } else {
                            // both client and server have keys but they don't match.
                            // set both keys to unresolve state
                            serverUnresolvedKeys.add(appLocalSelectedKey);
                            serverUnresolvedKeys.add(serverSelectedKey);
                            unresolveKeys(null, serverUnresolvedKeys);
                            saveAllUsedKeys(null, serverRejectedKeys, serverUnresolvedKeys);
                            safeCallback.onComplete(null, serverRejectedKeys, serverUnresolvedKeys, null);
                        }
                    }
                }

            } catch (JSONException e) {
                safeCallback.onComplete(null, null, null, new RaveException(e));
            }
        });
    }

    @Override
    public void fetchUnresolved(AppDataKeyListListener callback) {
        final AppDataKeyListListener safeCallback = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, callback);
        // Offline, the answer comes straight from the table; online, it runs a full
        // fetchCurrentState, so reconciliation and its side requests also happen.
        if (MidaLor.isOfflineMode()) {
            safeCallback.onComplete(loadUnresolvedKeys(), null);
            return;
        }

        fetchCurrentState((selectedKey, rejectedKeys, unresolvedKeys, error) -> {
            if (error instanceof RaveNoNetworkException) {
                safeCallback.onComplete(loadUnresolvedKeys(), null);
            } else {
                safeCallback.onComplete(unresolvedKeys, error);
            }
        });
    }

    @Override
    public void fetchSelected(AppDataKeyListener callback) {
        final AppDataKeyListener safeCallback = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, callback);

        // check if we have the key
        insureKey();

        if (MidaLor.isOfflineMode()) {
            safeCallback.onComplete(loadLastSelectedKey(), null);
            return;
        }

        fetchCurrentState((selectedKey, rejectedKeys, unresolvedKeys, error) -> {
            // A no-network error falls back to the locally selected key. Otherwise selectedKey can
            // be null after a conflict or rejection, even though a local key exists.
            if (error instanceof RaveNoNetworkException) {
                safeCallback.onComplete(loadSelectedKey(), null);
            } else {
                safeCallback.onComplete(selectedKey, error);
            }
        });
    }

    @Override
    public void fetchAvailable(AppDataKeyListListener callback) {
        final AppDataKeyListListener safeCallback = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, callback);

        // check if we have the key
        insureKey();

        if (MidaLor.isOfflineMode()) {
            safeCallback.onComplete(loadAllAvailableKeys(), null);
            return;
        }
        // Fetches every key the server holds for this user. saveAllAvailableKeys then aligns the
        // table with that list.
        Request.Builder builder = getServerGateway().createJSONGETRequest("/me/application/save_keys/available");
        getServerGateway().queueRequest(builder, (data, error) -> {
            if (error != null) {
                if (error instanceof RaveNoNetworkException) {
                    safeCallback.onComplete(loadAllAvailableKeys(), null);
                    return;
                }
                safeCallback.onComplete(null, error);
                return;
            }

            try {
                // The "uuids" array is required; if it is missing, the error is reported as a
                // RaveException and the table is left untouched.
                ArrayList<String> keys = toStringArrayList(data.getJSONArray("uuids"));
                saveAllAvailableKeys(keys);
                safeCallback.onComplete(keys, null);

            } catch (JSONException e) {
                safeCallback.onComplete(null, new RaveException(e));
            }
        });
    }

    private void createKey(String keyToCreate, RaveCompletionListener callback) {
        final RaveCompletionListener safeCallback = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, callback);

        // When a validator returns false, the method returns without sending a request.
        if (!validateNotNull("key", keyToCreate, safeCallback)) return;
        if (!validateRaveId("key", keyToCreate, safeCallback)) return;

        JSONObject data = new JSONObject();
        try {
            data.put("uuid", keyToCreate);
        } catch (JSONException e) {
            safeCallback.onComplete(new RaveException(e));
            return;
        }


        Request.Builder builder = getServerGateway().createJSONPOSTRequest("/me/application/save_keys", data);
        getServerGateway().queueRequest(builder, (jsonObject, error) -> {
            safeCallback.onComplete(error);
        });
    }

    @Override
    public void selectKey(String keyToSelect, RaveCompletionListener callback) {
        final RaveCompletionListener safeCallback = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, callback);
        if (!validateNotNull("key", keyToSelect, safeCallback)) return;
        if (!validateRaveId("key", keyToSelect, safeCallback)) return;

        JSONObject data = new JSONObject();
        try {
            data.put("selected", true);
        } catch (JSONException e) {
            safeCallback.onComplete(new RaveException(e));
            return;
        }


        // The key is placed in the URL path, which is why it is validated first.
        Request.Builder builder = getServerGateway().createJSONPUTRequest(String.format("/me/application/save_keys/%s", keyToSelect), data);
        getServerGateway().queueRequest(builder, (jsonObject, error) -> {
            if (error == null) {
                // On success, the selected key is taken out of the locally stored unresolved list,
                // the table is rewritten with this key as selected, and the observer is notified.
                List<String> unresolved = loadUnresolvedKeys();
                unresolved.remove(keyToSelect);
                saveAllUsedKeys(keyToSelect, unresolved, new ArrayList<>());
                if (stateObserver != null) {
                    // The state is read back from the table, so the observer sees what was
                    // actually stored.
                    notifyState(loadSelectedKey(), loadUnresolvedKeys());
                }
            }
            safeCallback.onComplete(error);
        });
    }

    @Override
    public void deactivateKey(String keyToDeactivate, RaveCompletionListener callback) {
        final RaveCompletionListener safeCallback = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, callback);
        if (!validateNotNull("key", keyToDeactivate, safeCallback)) return;
        if (!validateRaveId("key", keyToDeactivate, safeCallback)) return;

        // A DELETE with no body. Only after the server succeeds is the local row for the key
        // removed, which also drops it from selection.
        Request.Builder builder = getServerGateway().createJSONDELETERequest(String.format("/me/application/save_keys/%s", keyToDeactivate), null);
        getServerGateway().queueRequest(builder, (jsonObject, error) -> {
            if (error == null) {
                deleteKey(keyToDeactivate);
            }
            safeCallback.onComplete(error);
        });
    }

    @Override
    public void unresolveKeys(RaveCompletionListener callback, List<String> keysToUnresolve) {
        final RaveCompletionListener safeCallback = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, callback);
        // A null or empty list completes with no error and sends no request.
        if (keysToUnresolve == null || keysToUnresolve.size() < 1) {
            safeCallback.onComplete(null);
            return;
        }

        JSONObject data = new JSONObject();
        try {
            // The keys are sent as a JSON array under "app_data_keys".
            data.put("app_data_keys", new JSONArray(keysToUnresolve));
        } catch (JSONException e) {
            safeCallback.onComplete(new RaveException(e));
            return;
        }


        Request.Builder builder = getServerGateway().createJSONPUTRequest("/me/application/save_keys/unresolve", data);
        getServerGateway().queueRequest(builder, (jsonObject, error) -> {
            safeCallback.onComplete(error);
        });
    }

    @Override
    public void fetchUserKey(String raveId, AppDataKeyListener callback) {
        final AppDataKeyListener safeCallback = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, callback);

        // The validators take a one-argument completion, so their errors are adapted into the
        // two-argument listener with a null key.
        if (!validateNotNull("raveId", raveId, (error) -> safeCallback.onComplete(null, error)))
            return;
        if (!validateRaveId("raveId", raveId, (error) -> safeCallback.onComplete(null, error)))
            return;

        Request.Builder builder = getServerGateway().createJSONGETRequest(String.format("/users/%s/save_key", raveId));
        getServerGateway().queueRequest(builder, (jsonObject, error) -> {
            if (error != null) {
                safeCallback.onComplete(null, error);
                return;
            }

            try {
                // A missing "uuid" throws; the catch covers any Exception and reports it as a
                // RaveException with a null key.
                safeCallback.onComplete(jsonObject.getString("uuid"), error);
            } catch (Exception e) {
                safeCallback.onComplete(null, new RaveException(e));
            }
        });
    }

    @Override
    public void fetchUserKeySet(List<String> userIds, AppDataKeySetListener callback) {
        final AppDataKeySetListener safeCallback = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, callback);

        // Only the list itself is checked. Individual ids are not validated, and an empty list
        // still sends a request with an empty array.
        if (!validateNotNull("raveIds", userIds, (error) -> safeCallback.onComplete(null, error)))
            return;

        JSONObject json = new JSONObject();
        JSONArray users = new JSONArray();
        for (String id : userIds) {
            users.put(id);
        }

        try {
            json.put("user_uuids", users);
        } catch (JSONException e) {
            safeCallback.onComplete(null, new RaveException(e));
            return;
        }

        Request.Builder builder = getServerGateway().createJSONPOSTRequest("/application/users/save_keys", json);
        getServerGateway().queueRequest(builder, (jsonObject, error) -> {
            if (error != null) {
                safeCallback.onComplete(null, error);
                return;
            }

            try {
                List<RaveAppDataKeyUserPair> pairs = new ArrayList<>();

                JSONArray keys = jsonObject.getJSONArray("key_sets");
                for (int i = 0; i < keys.length(); i++) {
                    JSONObject pair = keys.getJSONObject(i);
                    // Every entry needs both "user_uuid" and "app_data_key_uuid". One bad entry
                    // discards all pairs and reports an error instead.
                    RaveAppDataKeyUserPair appKeyPair = new RaveAppDataKeyUserPair(pair.getString("user_uuid"), pair.getString("app_data_key_uuid"));
                    pairs.add(appKeyPair);
                }

                safeCallback.onComplete(pairs, error);
            } catch (Exception e) {
                safeCallback.onComplete(null, new RaveException(e));
            }
        });
    }

    @Override
    public void fetchUserKeySetForContacts(AppDataKeySetListener callback) {
        List<String> raveIds = new ArrayList<>();

        // Collects the raveId of every contact in the contacts manager, so with no contacts the
        // request carries an empty list.
        for (RaveContact contact : MidaLor.contactsManager.getAll()) {
            raveIds.add(contact.getUser().getRaveId());
        }

        fetchUserKeySet(raveIds, callback);
    }

    /**
     * Converts the array one entry at a time. An entry that getString rejects throws
     * JSONException, which fails the whole conversion.
     */
    protected ArrayList<String> toStringArrayList(JSONArray jsonArray) throws JSONException {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            result.add(jsonArray.getString(i));
        }
        return result;
    }

    /*==========================================================
     * =========================================================
     * ========= Save Key Database Methods
     * =========================================================
     * ========================================================*/

    private AppDataKeyDao getDAO() {
        // The DAO is looked up through the SDK manager on every call, so these helpers need the
        // SDK set up.
        return MidaLor.getManager().getMediator().getDaoSession().getAppDataKeyDao();
    }

    /**
     * Rewrites the flagged rows. It deletes every selected, rejected or unresolved row, plus any
     * row whose key appears in the new lists, then inserts one row per key, so no key ends up with
     * two rows. Rows outside both groups, such as plain available keys, are kept. rejectedKeys and
     * unresolvedKeys must be non-null because addAll reads them first.
     */
    private void saveAllUsedKeys(String selectedKey, List<String> rejectedKeys, List<String> unresolvedKeys) {
        // Delete All Active Keys
        getDAO().queryBuilder().where(AppDataKeyDao.Properties.Selected.eq(true)).buildDelete().executeDeleteWithoutDetachingEntities();
        getDAO().queryBuilder().where(AppDataKeyDao.Properties.Rejected.eq(true)).buildDelete().executeDeleteWithoutDetachingEntities();
        getDAO().queryBuilder().where(AppDataKeyDao.Properties.Unresolved.eq(true)).buildDelete().executeDeleteWithoutDetachingEntities();
        ArrayList<String> usedKeysToDelete = new ArrayList<>();
        usedKeysToDelete.add(selectedKey);
        usedKeysToDelete.addAll(rejectedKeys);
        usedKeysToDelete.addAll(unresolvedKeys);
        getDAO().queryBuilder().where(AppDataKeyDao.Properties.Key.in(usedKeysToDelete)).buildDelete().executeDeleteWithoutDetachingEntities();

        // add new ones in
        if (selectedKey != null) {
            //There can only be a last selected key if there has been a key set
            getDAO().queryBuilder().where(AppDataKeyDao.Properties.LastSelected.eq(true)).buildDelete().executeDeleteWithoutDetachingEntities();
            AppDataKey appDataKey = new AppDataKey();
            appDataKey.setKey(selectedKey);
            appDataKey.setSelected(true);
            appDataKey.setLastSelected(true);
            getDAO().insert(appDataKey);
        }

        if (rejectedKeys != null) {
            for (String r : rejectedKeys) {
                AppDataKey appDataKey = new AppDataKey();
                appDataKey.setKey(r);
                appDataKey.setRejected(true);
                getDAO().insert(appDataKey);
            }
        }

        if (unresolvedKeys != null) {
            for (String u : unresolvedKeys) {
                AppDataKey appDataKey = new AppDataKey();
                appDataKey.setKey(u);
                appDataKey.setUnresolved(true);
                getDAO().insert(appDataKey);
            }
        }
    }

    private void saveAllAvailableKeys(ArrayList<String> availableKeys) {
        // save availableKeys
        if (availableKeys != null) {
            // Deletes every row whose key the server did not list, whatever its flags, including
            // selected or unresolved rows. Listed keys that are missing locally are then inserted
            // as plain rows with no flags. A null list changes nothing.
            getDAO().queryBuilder().where(AppDataKeyDao.Properties.Key.notIn(availableKeys)).buildDelete().executeDeleteWithoutDetachingEntities();
            List<AppDataKey> keys = getDAO().queryBuilder().build().list();
            HashSet<String> newKeySet = new HashSet<>();

            for (AppDataKey key : keys) {
                newKeySet.add(key.getKey());
            }

            for (String keyUuid : availableKeys) {
                if (!newKeySet.contains(keyUuid)) {
                    AppDataKey dbKey = new AppDataKey();
                    dbKey.setKey(keyUuid);
                    getDAO().insert(dbKey);
                }
            }
        }
    }

    private void saveSelectedKey(String keyUuid) {
        if (keyUuid != null) {
            // Delete Old entries of this selected key.
            getDAO().queryBuilder().where(AppDataKeyDao.Properties.Key.eq(keyUuid)).buildDelete().executeDeleteWithoutDetachingEntities();

            // remove currently selected flag
            List<AppDataKey> selected = getDAO().queryBuilder().where(AppDataKeyDao.Properties.Selected.eq(true)).build().list();
            if (selected != null) {
                for (AppDataKey dbKey : selected) {
                    dbKey.setSelected(false);
                }
            }

            // add new key
            AppDataKey key = new AppDataKey();
            key.setKey(keyUuid);
            key.setSelected(true);
            // An empty key is stored as selected but not marked last selected.
            if (key.getKey().length() > 0) {
                key.setLastSelected(true);
            }
            getDAO().insert(key);
        }
    }

    private void deleteKey(String keyUuid) {
        if (keyUuid != null) {
            getDAO().queryBuilder().where(AppDataKeyDao.Properties.Key.eq(keyUuid)).buildDelete().executeDeleteWithoutDetachingEntities();
        }
    }

    private String loadSelectedKey() {
        // Returns the key of the first row flagged selected, or null if none is flagged.
        List<AppDataKey> selected = getDAO().queryBuilder().where(AppDataKeyDao.Properties.Selected.eq(true)).limit(1).build().list();
        if (selected != null && selected.size() > 0) {
            return selected.get(0).getKey();
        }
        return null;
    }

    private String loadLastSelectedKey() {
        // Reads the LastSelected flag, which is separate from Selected, so it can return a key
        // even while nothing is currently selected.
        List<AppDataKey> selected = getDAO().queryBuilder().where(AppDataKeyDao.Properties.LastSelected.eq(true)).limit(1).build().list();
        if (selected != null && selected.size() > 0) {
            return selected.get(0).getKey();
        }
        return null;
    }

    private ArrayList<String> loadRejectedKeys() {
        List<AppDataKey> rejectedKeys = getDAO().queryBuilder().where(AppDataKeyDao.Properties.Rejected.eq(true)).build().list();
        // Always returns a new, non-null list, so callers may change it freely.
        ArrayList<String> result = new ArrayList<>();

        if (rejectedKeys != null && rejectedKeys.size() > 0) {
            for (AppDataKey key : rejectedKeys) {
                result.add(key.getKey());
            }
        }
        return result;
    }

    private ArrayList<String> loadUnresolvedKeys() {
        // Always returns a new, non-null list; selectKey relies on this when it removes an entry.
        List<AppDataKey> unresolvedKeys = getDAO().queryBuilder().where(AppDataKeyDao.Properties.Unresolved.eq(true)).build().list();
        ArrayList<String> result = new ArrayList<>();

        if (unresolvedKeys != null && unresolvedKeys.size() > 0) {
            for (AppDataKey key : unresolvedKeys) {
                result.add(key.getKey());
            }
        }
        return result;
    }

    private ArrayList<String> loadAllAvailableKeys() {
        // Returns the key of every row whatever its flags, so selected, rejected and unresolved
        // keys also count as available. insureKey uses an empty result to mean the table is empty.
        List<AppDataKey> availableKeys = getDAO().queryBuilder().build().list();
        ArrayList<String> result = new ArrayList<>();

        if (availableKeys != null && availableKeys.size() > 0) {
            for (AppDataKey key : availableKeys) {
                result.add(key.getKey());
            }
        }
        return result;
    }
}
