package co.midalor.sdk.internal.core;

import android.content.Context;
import android.text.TextUtils;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveFriend;
import co.midalor.sdk.core.RaveFriendsManager;
import co.midalor.sdk.core.RaveRelationship;
import co.midalor.sdk.core.RaveUserReference;
import co.midalor.sdk.core.RaveUsers;
import co.midalor.sdk.internal.RaveSafeCallbackExecutor;
import co.midalor.sdk.internal.dao.Friend;
import co.midalor.sdk.internal.dao.FriendDao;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Friends manager
 */
@SuppressWarnings("deprecation")
@Deprecated
public class RaveFriendsManagerImpl extends RaveCoreRelationshipManager implements RaveFriendsManager, RaveCoreFriends {

    private static final String TAG = "RaveFriendsManager";

    /**
     * Optional. When it is null, every key falls back to the date-based sync check.
     */
    private RaveLiveContactsDecorator liveContactsDecorator;

    public RaveFriendsManagerImpl(Context context) {
        super(context);
    }

    public void setLiveContactsDecorator(RaveLiveContactsDecorator liveContactsDecorator) {
        this.liveContactsDecorator = liveContactsDecorator;
    }

    @SuppressWarnings("unchecked")
    @Override
    public RaveRelationship.ListQueryBuilder<RaveFriend> friendsListQuery(final String listKey) {
        // Nothing runs until get(). Each call queries the local cache again, always limited to
        // rows of this listKey.
        return new BaseRelationshipQueryBuilder<RaveFriend>() {
            @SuppressWarnings("unchecked")
            @Override
            public List<RaveFriend> get() {
                FriendDao dao = getDaoSession().getFriendDao();

                QueryBuilder<Friend> qb = dao.queryBuilder().where(FriendDao.Properties.ListKey.eq(listKey));

                // Where parts
                Property whereProperty = null;
                // At most one where field applies. An unrecognised value adds no filter beyond
                // listKey.
                if ( whereField == RaveRelationship.WHERE.DISPLAY_NAME ) {
                    whereProperty = FriendDao.Properties.DisplayName;
                } else if ( whereField == RaveRelationship.WHERE.REAL_NAME ) {
                    whereProperty = FriendDao.Properties.Realname;
                } else if ( whereField == RaveRelationship.WHERE.USERNAME ) {
                    whereProperty = FriendDao.Properties.Username;
                }

                if (whereProperty != null) {
                    // With isWhereLike the pattern goes to SQL LIKE as given, so the caller
                    // supplies any % or _ wildcards.
                    if (isWhereLike) {
                        qb = qb.where(whereProperty.like(wherePattern));
                    } else {
                        qb = qb.where(whereProperty.eq(wherePattern));
                    }
                }

                // Offset
                if (offset != null) {
                    qb = qb.offset(offset);
                }

                // Limit
                if (limit != null) {
                    qb = qb.limit(limit);
                }

                // Order
                if (orderBy != null) {
                    // An unrecognised ORDER_BY adds no ordering, leaving the database's own row
                    // order.
                    if (orderBy == RaveRelationship.ORDER_BY.DISPLAY_NAME) {
                        qb = qb.orderAsc(FriendDao.Properties.DisplayName);
                    } else if (orderBy == RaveRelationship.ORDER_BY.DISPLAY_NAME_DESC) {
                        qb = qb.orderDesc(FriendDao.Properties.DisplayName);
                    } else if (orderBy == RaveRelationship.ORDER_BY.USERNAME) {
                        qb = qb.orderAsc(FriendDao.Properties.Username);
                    } else if (orderBy == RaveRelationship.ORDER_BY.USERNAME_DESC) {
                        qb = qb.orderDesc(FriendDao.Properties.Username);
                    } else if (orderBy == RaveRelationship.ORDER_BY.REAL_NAME) {
                        qb = qb.orderAsc(FriendDao.Properties.Realname);
                    } else if (orderBy == RaveRelationship.ORDER_BY.REAL_NAME_DESC) {
                        qb = qb.orderDesc(FriendDao.Properties.Realname);
                    }
                }

                List<Friend> daoResult = qb.build().list();
                List<RaveFriend> result = new ArrayList<>();
                for (Friend daoFriend : daoResult) {
                    RaveFriendImpl friend = new RaveFriendImpl();
                    // Sources come back from their comma-joined stored form as a list.
                    friend.setSources(parseSourcesFromString(daoFriend.getSources()));
                    friend.setRaveId(daoFriend.getRaveId());
                    friend.setDisplayName(daoFriend.getDisplayName());
                    friend.setUsername(daoFriend.getUsername());
                    friend.setRealName(daoFriend.getRealname());
                    friend.setPictureURL(daoFriend.getPImageUrl());
                    result.add(friend);
                }
                return result;
            }
        };
    }

    /**
     * Updates the local friends list cache based on the passed list id.
     *
     * @param listKey  The list to sync with the server
     * @param callback The callback when the operation is complete, if any errors occur, fire the callback with a RaveException
     */
    @Override
    public void updateFriendsList(final String listKey, RaveCompletionListener callback) {

        RaveCompletionListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, callback);

        if (!validateNotNullOrEmpty("listKey", listKey, safeListener)) {
            return;
        }

        // Sync errors abort the update. The list is fetched from the server only after every
        // plugin sync has reported back.
        RaveCompletionListener listener = e -> {

            if (e != null) {
                safeListener.onComplete(e);
            } else {
                doUpdateFriendsListREST(listKey, safeListener);
            }
        };
        // Sync friends first, then fetch the list from the server
        tryFriendsSyncAll(listener);

    }

    private void doUpdateFriendsListREST(final String listId, final RaveCompletionListener callback) {
        String url = "/me/friends/" + listId + "/contacts";

        Request.Builder builder = getServerGateway().createJSONGETRequest(url);
        getServerGateway().queueRequest(builder, (response, error) -> {
            if (error != null) {
                callback.onComplete(error);
                return;
            }
            try {
                JSONArray usersJson = response.getJSONArray("users");

                FriendDao dao = getDaoSession().getFriendDao();
                // Clear current cache
                dao.queryBuilder().where(FriendDao.Properties.ListKey.eq(listId)).buildDelete().executeDeleteWithoutDetachingEntities();

                // Add the new list
                for (int i = 0; i < usersJson.length(); i++) {
                    JSONObject userJson = usersJson.getJSONObject(i);
                    Friend friendDB = new Friend();
                    friendDB.setListKey(listId);
                    friendDB.setUsername(userJson.optString("username"));
                    friendDB.setDisplayName(userJson.optString("display_name"));
                    friendDB.setRealname(userJson.optString("name"));
                    friendDB.setPImageUrl(userJson.optString("profile_image_url"));
                    // Sources are stored as one comma-joined string, e.g. ["a","b"] becomes "a,b",
                    // and parseSourcesFromString splits it back when the list is read.
                    friendDB.setSources(sourcesToString(userJson.optJSONArray("sources")));
                    // Unlike the optString fields, which default to empty, uuid is required. A
                    // missing uuid throws and ends the loop with an error, leaving in the cache
                    // the rows inserted before it.
                    friendDB.setRaveId(userJson.getString("uuid"));
                    dao.insert(friendDB);
                }
            } catch (JSONException e) {
                callback.onComplete(new RaveException(e));
                return;
            }

            callback.onComplete(null);
        });
    }

    /**
     * Sends a request on the server to add a friend to
     * a friends list.
     *
     * @param listKey   The list to add the user to
     * @param reference Defines a key/value pair
     *                  that the server will use to match a user.
     *                  For example, to add the user with username 'john_example',
     *                  the userReference should be
     *                  key = "username", value = "john_example"
     * @param listener  The listener that will be executed when the operation is completed
     */
    @Override
    public void sendFriendRequest(final String listKey, final RaveUserReference reference, RaveCompletionListener listener) {
        RaveCompletionListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);

        if (!validateNotNullOrEmpty("listKey", listKey, safeListener)) return;
        if (!validateNotNull("reference", reference, safeListener)) return;

        // Any key other than "uuid" is first resolved to a user on the server. The request itself
        // is always sent by RaveId.
        if (!reference.getKey().equals("uuid")) {
            // do "lookup"
            RaveUsers.fetchUser(reference, (user, modelException) -> {
                if (modelException != null) {
                    safeListener.onComplete(modelException);
                    return;
                }
                if (user == null) {
                    safeListener.onComplete(new RaveException("User not found"));
                    return;
                }
                sendFriendRequest(listKey, user.getRaveId(), safeListener);
            });
        }
        else {   // is raveId
            // A uuid reference skips the lookup and is only checked locally before sending.
            if (!validateRaveId("raveId", reference.getValue(), safeListener)) return;
            sendFriendRequest(listKey, reference.getValue(), safeListener);
        }
    }

    /**
     * Internal function for sending friend request to server using raveId
     *
     * @param listKey  The list to add the user to
     * @param raveId   The target user's RaveID
     * @param listener The listener that will be executed when the operation is completed
     */
    private void sendFriendRequest(final String listKey, final String raveId, RaveCompletionListener listener) {
        String url = "/me/friends/" + listKey + "/requests";

        JSONObject data = new JSONObject();
        try {
            data.put("friend_uuid", raveId);
        } catch (JSONException e) {
            listener.onComplete(new RaveException(e));
            return ;
        }
        Request.Builder builder = getServerGateway().createJSONPOSTRequest(url, data);
        getServerGateway().queueRequest(builder, (response, error) -> {
            if (error != null) {
                listener.onComplete(error);
                return;
            }

            listener.onComplete(null);
        });
    }

    /**
     * Fetches your pending Sent friend requests
     *
     * @param listKey  The list to get friends requests for
     * @param listener The listener that will be executed when the operation is completed
     */
    public void fetchSentFriendRequests(final String listKey, RaveFriendsRequestListener listener) {
        if (!validateNotNullOrEmpty("listKey", listKey, wrap(listener))) return;

        fetchFriendRequests(listKey, "sent", listener);
    }

    /**
     * Fetches your pending Received friend requests
     *
     * @param listKey  The list to get friends requests for
     * @param listener The listener that will be executed when the operation is completed
     */
    public void fetchReceivedFriendRequests(final String listKey, RaveFriendsRequestListener listener) {
        if (!validateNotNullOrEmpty("listKey", listKey, wrap(listener))) return;
        fetchFriendRequests(listKey, "received", listener);
    }

    /**
     * Cancels an outstanding friend request
     *
     * @param listKey  The list to cancel request for
     * @param raveId   RaveId of the pending User to cancel the request with
     * @param listener The listener that will be executed when the operation is completed
     */
    public void cancelFriendRequest(final String listKey, final String raveId, RaveCompletionListener listener) {
        RaveCompletionListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);
        if (!validateNotNullOrEmpty("listKey", listKey, safeListener)) return;
        if (!validateNotNullOrEmpty("raveId", raveId, safeListener)) return;
        if (!validateRaveId("raveId", raveId, safeListener)) return;

        String url = "/me/friends/" + listKey + "/requests/sent/" + raveId;
        Request.Builder builder = getServerGateway().createJSONDELETERequest(url, null);
        getServerGateway().queueRequest(builder, (response, error) -> {
            if (error != null) {
                safeListener.onComplete(error);
                return;
            }

            safeListener.onComplete(null);
        });
    }

    /**
     * Accepts an outstanding friend request
     *
     * @param listKey  The list to accept request for
     * @param raveId   RaveId of the pending user to accept the request with
     * @param listener The listener that will be executed when the operation is completed
     */
    public void acceptFriendRequest(final String listKey, final String raveId, RaveCompletionListener listener) {
        RaveCompletionListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);
        if (!validateNotNullOrEmpty("listKey", listKey, safeListener)) return;
        if (!validateNotNullOrEmpty("raveId", raveId, safeListener)) return;
        if (!validateRaveId("raveId", raveId, safeListener)) return;

        // Accept and reject share this URL under "received". Accept uses PUT and reject uses
        // DELETE. Cancel uses the "sent" path instead.
        String url = "/me/friends/" + listKey + "/requests/received/" + raveId;
        Request.Builder builder = getServerGateway().createJSONPUTRequest(url, null);
        getServerGateway().queueRequest(builder, (response, error) -> {
            if (error != null) {
                safeListener.onComplete(error);
                return;
            }

            safeListener.onComplete(null);
        });
    }

    /**
     * Rejects an outstanding friend request
     *
     * @param listKey  The list to reject request for
     * @param raveId   RaveId of the pending User to reject the request with
     * @param listener The listener that will be executed when the operation is completed
     */
    public void rejectFriendRequest(final String listKey, final String raveId, RaveCompletionListener listener) {
        RaveCompletionListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);
        if (!validateNotNullOrEmpty("listKey", listKey, safeListener)) return;
        if (!validateNotNullOrEmpty("raveId", raveId, safeListener)) return;
        if (!validateRaveId("raveId", raveId, safeListener)) return;

        String url = "/me/friends/" + listKey + "/requests/received/" + raveId;
        Request.Builder builder = getServerGateway().createJSONDELETERequest(url, null);
        getServerGateway().queueRequest(builder, (response, error) -> {
            if (error != null) {
                safeListener.onComplete(error);
                return;
            }

            safeListener.onComplete(null);
        });
    }

    /**
     * Removes a friend
     *
     * @param listKey  The list to remove the friend from
     * @param raveId   RaveId of the friend to remove
     * @param listener The listener that will be executed when the operation is completed
     */
    public void removeFriend(final String listKey, final String raveId, RaveCompletionListener listener) {
        RaveCompletionListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);
        if (!validateNotNullOrEmpty("listKey", listKey, safeListener)) return;
        if (!validateNotNullOrEmpty("raveId", raveId, safeListener)) return;
        if (!validateRaveId("raveId", raveId, safeListener)) return;

        String url = "/me/friends/" + listKey + "/contacts/" + raveId;
        Request.Builder builder = getServerGateway().createJSONDELETERequest(url, null);
        getServerGateway().queueRequest(builder, (response, error) -> {
            if (error != null) {
                safeListener.onComplete(error);
                return;
            }

            safeListener.onComplete(null);
        });
    }

    /**
     * Claims a user based on a unique token
     *
     * @param token    The token that will be claimed
     * @param listener The listener that will be executed when the operation is completed
     */
    public void claimFriendRequestToken(final String token, RaveCompletionListener listener) {
        RaveCompletionListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);
        if (!validateNotNullOrEmpty("token", token, safeListener)) return;

        String url = "/me/friends/requests/" + token + "/claim";

        Request.Builder builder = getServerGateway().createJSONPOSTRequest(url, null);
        getServerGateway().queueRequest(builder, (response, error) -> {
            if (error != null) {
                safeListener.onComplete(error);
                return;
            }

            safeListener.onComplete(null);
        });
    }

    /**
     * Creates a friend request token for the current user
     *
     * @param listKey  The listKey for which to create a token
     * @param listener The listener that will be executed when the operation is completed
     */
    public void createFriendRequestTokenForList(final String listKey, RaveFriendTokenListener listener) {
        RaveFriendTokenListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);

        if (!validateNotNullOrEmpty("listKey", listKey, wrap(safeListener))) return;

        String url = "/me/friends/" + listKey + "/requests/token";

        Request.Builder builder = getServerGateway().createJSONPOSTRequest(url, null);
        getServerGateway().queueRequest(builder, (response, error) -> {
            if (error != null) {
                safeListener.onComplete(null, error);
                return;
            }

            try {
                // Any exception, not only a JSON one, is reported as an error with a null token.
                String token = response.getString("token");
                safeListener.onComplete(token, null);
            } catch (Exception e) {
                safeListener.onComplete(null, new RaveException(e));
            }
        });
    }

    /**
     * Joins the array with commas and no spaces, e.g. ["x","y","z"] gives "x,y,z". A null or empty
     * array gives "". A source that itself contains a comma will come back split in two.
     */
    public static String sourcesToString(JSONArray sources) throws JSONException {
        StringBuilder sourcesString = new StringBuilder();
        if (sources != null) {
            for (int i = 0; i < sources.length(); ++i) {
                if (i > 0) {
                    sourcesString.append(",");
                }
                sourcesString.append(sources.getString(i));
            }
        }
        return sourcesString.toString();
    }

    /**
     * Inverse of sourcesToString. Null or "" gives an empty mutable list. StringTokenizer skips
     * empty tokens, so "a,,b" gives [a, b] and a trailing comma adds nothing.
     */
    protected static List<String> parseSourcesFromString(String sources) {
        if (null == sources || "".equals(sources)) {
            return new ArrayList<>();
        }
        StringTokenizer tokenizer = new StringTokenizer(sources, ",");
        List<String> result = new ArrayList<>();
        while (tokenizer.hasMoreTokens()) {
            result.add(tokenizer.nextToken());
        }
        return result;
    }

    /**
     * Internal function used to fetch friend requests from server
     *
     * @param listKey  The list to query the friend requests for
     * @param type     The type of friend request, either 'sent' or 'received'
     * @param listener The callback will be notified when the query is complete or if any errors occur
     */
    private void fetchFriendRequests(final String listKey, final String type, RaveFriendsRequestListener listener) {
        RaveFriendsRequestListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);
        // Repeats the public callers' listKey check, so this private path also rejects an empty
        // key.
        if (TextUtils.isEmpty(listKey)) {
            safeListener.onComplete(null, new RaveException("listKey is a required field"));
            return;
        }

        String url = "/me/friends/" + listKey + "/requests/" + type;

        Request.Builder builder = getServerGateway().createJSONGETRequest(url);
        getServerGateway().queueRequest(builder, (response, error) -> {
            if (error != null) {
                safeListener.onComplete(null, error);
                return;
            }

            ArrayList<RaveFriendRequest> result = new ArrayList<>();

            try {
                JSONArray requests = response.getJSONArray("requests");

                for (int i = 0; i < requests.length(); ++i) {
                    JSONObject request = requests.getJSONObject(i);
                    JSONObject user = request.getJSONObject("user");
                    // ts, user and the user's uuid are required. If any request lacks one, the
                    // whole fetch fails and no partial list is returned.
                    String ts = request.getString("ts");

                    RaveFriendRequestImpl friendRequest = new RaveFriendRequestImpl();
                    friendRequest.setUsername(user.optString("username"));
                    friendRequest.setDisplayName(user.optString("display_name"));
                    friendRequest.setRealName(user.optString("name"));
                    friendRequest.setPictureURL(user.optString("profile_image_url"));
                    friendRequest.setRaveId(user.getString("uuid"));
                    friendRequest.setDate(fromServerDate(ts));
                    result.add(friendRequest);
                }
            } catch (JSONException e) {
                safeListener.onComplete(null, new RaveException(e));
                return;
            }

            // On success an empty "requests" array gives an empty list, not null.
            safeListener.onComplete(result, null);
        });
    }

    /**
     * Adapts a friend requests listener to a completion listener, passing the error on.
     */
    protected RaveCompletionListener wrap(RaveFriendsRequestListener listener) {
        // Validation errors reach a requests listener this way, with null in the result slot.
        return e -> RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener).onComplete(null, e);
    }

    /**
     * Same adapter for token listeners: the token is null and the error is passed through.
     */
    protected RaveCompletionListener wrap(RaveFriendTokenListener listener) {
        return e -> RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener).onComplete(null, e);
    }

    @Override
    public void postContactListSync(final String contactType, final Map<String, ?> authData, final List<String> listNames, final RaveCompletionListener callback) {
        RaveCompletionListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, callback);

        if (!validateNotNull("lists", listNames, safeListener)) {
            return;
        }

        String url = "/me/contact_lists/sync/external/" + contactType;
        JSONObject data = new JSONObject();
        // listNames has already been checked for null above before it is turned into a JSON array.
        JSONArray contactListsJson = new JSONArray(listNames);
        try {
            addDeepJSON(data, contactType, authData);
            data.put("list_names", contactListsJson);
        } catch (JSONException e) {
            safeListener.onComplete(new RaveException(e));
            return;
        }

        Request.Builder builder = getServerGateway().createJSONPOSTRequest(url, data);
        // Completes with the gateway error, or with null. The response body is ignored.
        getServerGateway().queueRequest(builder, (response, error) -> safeListener.onComplete(error));
    }

    @Override
    public void startFriendSyncFor(String keyName, RaveCompletionListener listener) {
        RaveCompletionListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);

        final RaveConnectPlugin connectPlugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(keyName);

        ((RaveCoreAuthentication) MidaLor.authenticationManager).acquireToken(connectPlugin, e -> {
            if (e == null) {
                // The flag is set only after a token is acquired. The sync that follows is forced,
                // which skips the date and decorator checks.
                connectPlugin.setFriendsSyncEnabled(true);
                tryFriendsSync(keyName, true, safeListener);
            } else {
                safeListener.onComplete(e);
            }
        });
    }

    @Override
    public void stopFriendSyncFor(String keyName) {
        RaveConnectPlugin connectPlugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(keyName);
        // Only the flag changes. Friends already cached stay in the local database.
        connectPlugin.setFriendsSyncEnabled(false);
    }

    public void tryFriendsSync(String keyName, boolean alwaysSync, RaveCompletionListener listener) {

        RaveConnectPlugin connectPlugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(keyName);
        // A missing plugin is an error here, while isFriendSyncEnabled treats the same case as
        // plain false.
        if (connectPlugin == null) {
            listener.onComplete(new RaveException("No plugin for " + keyName));
            return;
        }

        if (isFriendSyncEnabled(keyName)) {

            boolean needsSyncCheck = true;

            if (!alwaysSync) {
                // Sync not forced, decide whether one is needed

                if (keyName.equals("Facebook") && liveContactsDecorator != null) {
                    liveContactsDecorator.checkNeedsSync(needsSync -> {
                        if (needsSync) {
                            connectPlugin.syncFriends(listener);
                        } else {
                            listener.onComplete(null);
                        }
                    });
                    return;
                } else {
                    // alwaysSync is reused to hold the date check's result, which the block below
                    // then acts on.
                    alwaysSync = checkShouldSyncContactsByDate(connectPlugin);
                }

            }

            if (needsSyncCheck && alwaysSync) {
                connectPlugin.syncFriends(listener);
                return;
            }
        }

        // If we didn't jump to sync, just return null
        listener.onComplete(null);

    }

    private boolean checkShouldSyncContactsByDate(RaveConnectPlugin connectPlugin) {
        Date lastFriendsSyncDate = connectPlugin.getLastFriendsSyncDate();
        // getTime is in milliseconds, so the setting is read as milliseconds. For example, a last
        // sync exactly 3600000 ms ago with an interval of 3600000 does not sync, because the test
        // is strictly greater. A plugin that has never synced always does.
        return lastFriendsSyncDate == null
                || (new Date().getTime() - lastFriendsSyncDate.getTime() > RaveSettings.getAsInteger(RaveSettings.General.ContactsUpdateInterval));
    }

    @Override
    public void tryFriendsSyncAll(RaveCompletionListener listener) {
        // Plugins are synced one at a time, and the next starts only from the previous one's
        // listener. With no plugins, the listener completes with null right away.
        Iterator<RaveConnectPlugin> iter = (Iterator<RaveConnectPlugin>) MidaLor.authenticationManager.getConnectPlugins().iterator();
        attemptFriendsSyncNextOrDone(iter, listener);
    }

    private void tryFriendsSyncIterator(Iterator<RaveConnectPlugin> iter, RaveCompletionListener listener) {
        // The error from each plugin's sync is dropped on purpose here. Every outcome only moves
        // the chain on, so one failing plugin never stops the others and the whole run always ends
        // with null.
        tryFriendsSync(iter.next().getKeyName(), false, e -> {
            attemptFriendsSyncNextOrDone(iter, listener);
        });
    }

    private void attemptFriendsSyncNextOrDone(Iterator<RaveConnectPlugin> iter, RaveCompletionListener listener) {
        if (iter.hasNext()) {
            tryFriendsSyncIterator(iter, listener);
        } else {
            listener.onComplete(null);
        }
    }

    @Override
    public boolean isFriendSyncEnabled(String keyName) {
        RaveConnectPlugin connectPlugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(keyName);

        // If there's no plugin in the list, then it's definitely not enabled
        if (connectPlugin == null) {
            return false;
        }

        // If there's no token, we can't access user's friends, so return false
        if (connectPlugin.getCurrentToken() == null) {
            return false;
        }

        RaveConnectPlugin.RaveFriendsSyncState syncState = connectPlugin.getFriendsSyncState();

        // Return the precomputed value, taking into account readiness
        if (syncState == RaveConnectPlugin.RaveFriendsSyncState.ENABLED) {
            // Stored ENABLED counts on its own while no user is authenticated. Once one is, it
            // also needs the plugin's last known readiness.
            return !MidaLor.isAuthenticated() || connectPlugin.getLastKnownReadiness();
        }

        // Return a stored disabled state, if we've gotten to this point
        if (syncState == RaveConnectPlugin.RaveFriendsSyncState.DISABLED) {
            return false;
        }

        // Fall back to the auto-sync setting for this plugin
        boolean isContactGranted;
        List<String> permissions = RaveSettings.getAsList(RaveSettings.General.AutoSyncFriends);
        isContactGranted = permissions != null && permissions.contains(keyName);

        // Return the state, depending on readiness and the auto-sync setting
        return connectPlugin.getLastKnownReadiness() && isContactGranted;
    }

}
