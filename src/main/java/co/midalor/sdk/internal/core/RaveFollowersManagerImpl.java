/*
 * Keeps a local database copy of the user's "following" and "followers" lists and talks to the
 * server to follow, unfollow and import phonebook contacts. Refreshing a list first runs a friends
 * sync through the friends manager. It then fetches the list from the server and replaces the
 * stored rows for that list key and type. The query builders returned by createListQuery read only
 * those stored rows, so they show whatever the last successful refresh wrote. Every network call
 * goes through the server gateway, and its outcome reaches the caller only through a completion
 * listener.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveFollower;
import co.midalor.sdk.core.RaveFollowersManager;
import co.midalor.sdk.core.RaveRelationship;
import co.midalor.sdk.core.RaveUserReference;
import co.midalor.sdk.core.RaveUsers;
import co.midalor.sdk.internal.RaveSafeCallbackExecutor;
import co.midalor.sdk.internal.dao.Follower;
import co.midalor.sdk.internal.dao.FollowerDao;
import co.midalor.util.logger.RaveLog;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This manager implements features related to following and followers
 */
@Deprecated
public class RaveFollowersManagerImpl extends RaveCoreRelationshipManager implements RaveFollowersManager, RaveCoreFollowers {
    /**
     * Used as the log tag and passed to the safe-callback wrapper so that wrapped listeners are
     * tagged with this manager.
     */
    private static final String TAG = "RaveFollowersManager";

    /**
     * Written to the Type column so that following and follower rows share one table, told apart
     * by list key plus type. updateList also uses it to choose the URL segment.
     */
    private static final String TYPE_FOLLOWING = "following";
    private static final String TYPE_FOLLOWER = "follower";

    /**
     * Only hands the context to the relationship base class.
     */
    public RaveFollowersManagerImpl(Context context) {
        super(context);
    }

    /**
     * Refreshes the cached following list for listKey, but only after a full friends sync has
     * succeeded.
     */
    @Override
    public void updateFollowingList(String listKey, RaveCompletionListener completionListener) {

        // Every later outcome, including validation failures, is reported through this wrapper
        // rather than the caller's listener directly.
        final RaveCompletionListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, completionListener);

        // The validator reports the failure to the listener itself, so returning here is enough.
        if(!validateNotNullOrEmpty("listKey", listKey, safeListener)) {
            return; //fail early
        }

        //sync the friends list before updating the list
        RaveCoreFriends raveCoreFriends = (RaveCoreFriends) MidaLor.friendsManager;
        // MidaLor.friendsManager must implement RaveCoreFriends or this cast throws. If the sync
        // reports an error, that error is passed on and the list is not fetched.
        raveCoreFriends.tryFriendsSyncAll((e) -> {
            if (e != null) {
                safeListener.onComplete(e);
                return;
            }
            // Runs only when the sync succeeded, and it is the only path that reaches the list
            // refresh.
            updateList(TYPE_FOLLOWING, listKey, safeListener);
        });
    }

    /**
     * No network call happens here; results come from rows stored by updateFollowingList.
     */
    @Override
    public RaveRelationship.ListQueryBuilder<RaveFollower> followingListQuery(String listKey) {
        return createListQuery(listKey, TYPE_FOLLOWING);
    }

    /**
     * Same flow as updateFollowingList, but stores rows of the follower type for listKey.
     */
    @Override
    public void updateFollowersList(String listKey, RaveCompletionListener completionListener) {

        final RaveCompletionListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, completionListener);

        if(!validateNotNullOrEmpty("listKey", listKey, safeListener)) {
            return; //fail early
        }

        //sync the friends list before updating the list
        RaveCoreFriends raveCoreFriends = (RaveCoreFriends) MidaLor.friendsManager;
        // The sync must finish first; its error short-circuits the refresh exactly as in
        // updateFollowingList.
        raveCoreFriends.tryFriendsSyncAll((e) -> {
            if (e != null) {
                safeListener.onComplete(e);
                return;
            }
            updateList(TYPE_FOLLOWER, listKey, safeListener);
        });
    }

    /**
     * Reads the cached follower rows for listKey without any network call.
     */
    @Override
    public RaveRelationship.ListQueryBuilder<RaveFollower> followersListQuery(String listKey) {
        return createListQuery(listKey, TYPE_FOLLOWER);
    }

    /**
     * Accepts a reference keyed by uuid or by another key. A non-uuid reference is first resolved
     * to a Rave id by fetching the user.
     */
    @Override
    public void followUser(String listKey, RaveUserReference userRef, RaveCompletionListener completionListener) {

        final RaveCompletionListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, completionListener);

        // The checks short-circuit, so only the first failing check is reported.
        if(!validateNotNullOrEmpty("listKey", listKey, safeListener)
                || !validateNotNull("reference", userRef, safeListener)) {
            return; //fail early
        }

        // The key is compared literally to "uuid". For example, a reference with key "uuid" uses
        // its value directly, while any other key takes the fetch path.
        if (!(userRef.getKey().equals("uuid"))) {
            RaveUsers.fetchUser(userRef, (user, exception) -> {
                if(exception != null) {
                    safeListener.onComplete(exception);
                } else if (user == null) {
                    // A fetch that returns neither a user nor an exception is reported as "User
                    // not found".
                    safeListener.onComplete(new RaveException("User not found"));
                } else {
                    followUser(listKey, user.getRaveId(), safeListener);
                }
            });
        } else {
            // Only a directly supplied uuid is checked for Rave id format; an id obtained from the
            // fetch is passed on unchecked.
            if (!validateRaveId("raveId", userRef.getValue(), safeListener)) {
                return;
            }
            followUser(listKey, userRef.getValue(), safeListener);
        }
    }

    /**
     * Sends a DELETE for one contact in a following list. The cached rows are left as they are
     * until the next refresh.
     */
    @Override
    public void unfollowUser(String listKey, String raveId, RaveCompletionListener completionListener) {

        final RaveCompletionListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, completionListener);

        if(!validateNotNullOrEmpty("listKey", listKey, safeListener)
                || !validateNotNullOrEmpty("raveId", raveId, safeListener)
                || !validateRaveId("raveId", raveId, safeListener)) {
            return; //fail early
        }

        // For example, listKey "best" and raveId "abc" give "/me/following/best/contacts/abc".
        final String unfollowPath = "/me/following/" + listKey + "/contacts/" + raveId;
        final Request.Builder requestBuilder =
                getServerGateway().createJSONDELETERequest(unfollowPath, null);
        // The response body is ignored; only whether an exception arrived decides the outcome.
        getServerGateway().queueRequest(requestBuilder, (jsonResponse, exception) -> {
            if (exception != null) {
                safeListener.onComplete(exception);
            } else {
                safeListener.onComplete(null);
            }
        });
    }

    /**
     * Returns a builder that captures listKey and type. The database is queried only when get() is
     * called, and each call queries it again.
     */
    public RaveRelationship.ListQueryBuilder<RaveFollower> createListQuery(String listKey, String type) {
        return new BaseRelationshipQueryBuilder<RaveFollower>() {
            @Override
            public List<RaveFollower> get() {
                // Base filter: rows belonging to this list key and of this relationship type.
                QueryBuilder<co.midalor.sdk.internal.dao.Follower> queryBuilder =
                        getDaoSession().getFollowerDao().queryBuilder().where(
                                FollowerDao.Properties.ListKey.eq(listKey),
                                FollowerDao.Properties.Type.eq(type));

                // whereField, isWhereLike, wherePattern, offset, limit and orderBy come from the
                // base builder and are set by the caller before get(). A whereField not matched
                // below adds no name filter.
                Property whereProperty = null;
                if (whereField == RaveRelationship.WHERE.DISPLAY_NAME) {
                    whereProperty = FollowerDao.Properties.DisplayName;
                } else if (whereField == RaveRelationship.WHERE.REAL_NAME) {
                    whereProperty = FollowerDao.Properties.Realname;
                } else if (whereField == RaveRelationship.WHERE.USERNAME) {
                    whereProperty = FollowerDao.Properties.Username;
                }
                if (whereProperty != null) {
                    // A LIKE match is used here, so the caller's pattern supplies any wildcards,
                    // such as %.
                    if (isWhereLike) {
                        queryBuilder = queryBuilder.where(whereProperty.like(wherePattern));
                    } else {
                        queryBuilder = queryBuilder.where(whereProperty.eq(wherePattern));
                    }
                }
                // A null offset or limit leaves that bound off the query.
                if (offset != null) {
                    queryBuilder = queryBuilder.offset(offset);
                }
                if (limit != null) {
                    queryBuilder = queryBuilder.limit(limit);
                }
                // An ORDER_BY value not listed below leaves the rows in the database's own order.
                if (orderBy != null) {
                    if (orderBy == RaveRelationship.ORDER_BY.DISPLAY_NAME) {
                        queryBuilder = queryBuilder.orderAsc(FollowerDao.Properties.DisplayName);
                    } else if (orderBy == RaveRelationship.ORDER_BY.DISPLAY_NAME_DESC) {
                        queryBuilder = queryBuilder.orderDesc(FollowerDao.Properties.DisplayName);
                    } else if (orderBy == RaveRelationship.ORDER_BY.USERNAME) {
                        queryBuilder = queryBuilder.orderAsc(FollowerDao.Properties.Username);
                    } else if (orderBy == RaveRelationship.ORDER_BY.USERNAME_DESC) {
                        queryBuilder = queryBuilder.orderDesc(FollowerDao.Properties.Username);
                    } else if (orderBy == RaveRelationship.ORDER_BY.REAL_NAME) {
                        queryBuilder = queryBuilder.orderAsc(FollowerDao.Properties.Realname);
                    } else if (orderBy == RaveRelationship.ORDER_BY.REAL_NAME_DESC) {
                        queryBuilder = queryBuilder.orderDesc(FollowerDao.Properties.Realname);
                    }
                }

                // Runs synchronously on the calling thread.
                List<co.midalor.sdk.internal.dao.Follower> follwersQueryResult = queryBuilder.build().list();
                List<RaveFollower> followerList = new ArrayList<RaveFollower>();
                for (co.midalor.sdk.internal.dao.Follower followerQueryResult : follwersQueryResult) {
                    RaveFollowerImpl user = new RaveFollowerImpl();
                    // Sources are stored as one string; this helper reverses the sourcesToString
                    // encoding that updateList uses.
                    List<String> sources = RaveFriendsManagerImpl.parseSourcesFromString(followerQueryResult.getSources());
                    user.setSources(sources);
                    user.setRaveId(followerQueryResult.getRaveId());
                    user.setDisplayName(followerQueryResult.getDisplayName());
                    user.setUsername(followerQueryResult.getUsername());
                    user.setRealName(followerQueryResult.getRealname());
                    user.setPictureURL(followerQueryResult.getPImageUrl());
                    followerList.add(user);
                }
                return followerList;
            }
        };
    }

    /**
     * Posts one followee id to the list. For example, id "abc" and listKey "best" send POST
     * "/me/following/best" with {"followed_uuids":["abc"]}.
     */
    private void followUser(String listKey, String followeeUUID, RaveCompletionListener completionListener) {
        final String followPath = "/me/following/" + listKey;
        JSONObject jsonRequest = new JSONObject();
        try {
            JSONArray uuidsArray = new JSONArray(Arrays.asList(followeeUUID));
            jsonRequest.put("followed_uuids", uuidsArray);
        } catch (JSONException e) {
            // Building the body failed, so the error is reported and no request is sent.
            completionListener.onComplete(new RaveException(e));
            return;
        }
        final Request.Builder requestBuilder =
                getServerGateway().createJSONPOSTRequest(followPath, jsonRequest);
        getServerGateway().queueRequest(requestBuilder, (jsonResponse, exception) -> {
            if (exception != null) {
                completionListener.onComplete(exception);
            } else {
                try {
                    // A successful response may still carry a warnings object keyed by numeric
                    // status. Only the first key in iteration order is looked at.
                    JSONObject warnings = jsonResponse.optJSONObject("warnings");
                    if (warnings != null && warnings.length() > 0) {
                        // only the first warning is checked
                        String status = warnings.keys().next();
                        // The status key, parsed as an integer, becomes the code of the reported
                        // exception.
                        int errorStatus = Integer.valueOf(status);
                        JSONObject response = warnings.getJSONObject(status);
                        String errorString = response.getString("message");
                        JSONArray erroredUuids = response.getJSONArray("");
                        String errorUuid = erroredUuids.getString(0);
                        // The warning fails the call only if its first errored id is the one just
                        // followed. Otherwise success is reported.
                        if (errorUuid.equals(followeeUUID)) {
                            completionListener.onComplete(new RaveException(errorStatus, errorString));
                            return;
                        }
                    }
                } catch (JSONException e) {
                    // A malformed warnings block is reported as an error even though the server
                    // accepted the request.
                    completionListener.onComplete(new RaveException(e));
                    return;
                }
                completionListener.onComplete(null);
            }
        });
    }

    /**
     * Builds "/me/followers/{listKey}/contacts" for the follower type and the following path for
     * any other type. For example, "best" with TYPE_FOLLOWER gives "/me/followers/best/contacts".
     */
    private void updateList(String listType, String listKey, RaveCompletionListener completionListener) {
        String apiPath = "/me/";

        if (TYPE_FOLLOWER.equals(listType)) {
            apiPath += "followers";
        } else {
            apiPath += "following";
        }

        apiPath += "/" + listKey + "/contacts";
        final Request.Builder requestBuilder = getServerGateway().createJSONGETRequest(apiPath);
        getServerGateway().queueRequest(requestBuilder, (jsonResponse, exception) -> {
            if (exception != null) {
                completionListener.onComplete(exception);
            } else {
                try {
                    // If "users" is missing, the exception comes before anything is deleted, so
                    // the stored list stays intact.
                    JSONArray usersJsonResponse = jsonResponse.getJSONArray("users");
                    FollowerDao followerDao = getDaoSession().getFollowerDao();

                    // replace the stored list with the server's
                    QueryBuilder<co.midalor.sdk.internal.dao.Follower> queryBuilder =
                            followerDao.queryBuilder().where(
                                    FollowerDao.Properties.ListKey.eq(listKey),
                                    FollowerDao.Properties.Type.eq(listType)
                            );
                    // Old rows for this key and type are removed before the insert so that the
                    // table mirrors the server. If a later entry lacks "uuid", the exception
                    // arrives after this delete, and only the rows inserted before it remain.
                    queryBuilder.buildDelete().executeDeleteWithoutDetachingEntities();

                    for (int i = 0; i < usersJsonResponse.length(); i++) {
                        JSONObject userJson = usersJsonResponse.getJSONObject(i);
                        co.midalor.sdk.internal.dao.Follower follower =
                                new co.midalor.sdk.internal.dao.Follower();
                        follower.setListKey(listKey);
                        follower.setType(listType);
                        // optString yields an empty string for a missing field; "uuid" is the only
                        // required field.
                        follower.setUsername(userJson.optString("username"));
                        follower.setDisplayName(userJson.optString("display_name"));
                        follower.setRealname(userJson.optString("name"));
                        follower.setPImageUrl(userJson.optString("profile_image_url"));
                        // Encodes the sources array into the single-string form that
                        // parseSourcesFromString reads back.
                        follower.setSources(RaveFriendsManagerImpl.sourcesToString(
                                userJson.optJSONArray("sources")));
                        follower.setRaveId(userJson.getString("uuid"));
                        followerDao.insert(follower);
                    }
                } catch (JSONException e) {
                    completionListener.onComplete(new RaveException(e));
                    return;
                }
                // Reached only after every user was inserted.
                completionListener.onComplete(null);
            }
        });
    }

    /**
     * Sends phonebook email addresses to be matched into the given lists. Friend lists are
     * refused, and server warnings are only logged.
     */
    @Override
    public void postPhonebookContactsByEmail(List<String> contactsEmails, List<String> lists, RaveCompletionListener completionListener) {

        // Unlike the other public methods, this one reports to the caller's listener without the
        // safe wrapper.
        if(!validateNotNull("lists", lists, completionListener)) {
            return; //fail early
        }

        // Any friend list rejects the whole call with code 1011 before any request. For example,
        // ["x", "app._friend"] yields "app._friend: followers type list required".
        for (String listname : lists) {
            if (listname.equals("app._friend") || listname.equals("global._friend")) {
                String reason = listname + ": " + "followers type list required";
                completionListener.onComplete(new RaveException(1011, reason));
                return;
            }
        }

        JSONObject jsonRequest = new JSONObject();

        JSONArray listNames = new JSONArray(lists);

        List<String> validEmails = new ArrayList<String>();
        // Each address is checked against this case-insensitive pattern. Addresses that do not
        // match are logged at debug level and dropped, and the request is still sent even if none
        // remain.
        final Pattern PATTERN = Pattern.compile(
                "",
                Pattern.CASE_INSENSITIVE);
        for (String email : contactsEmails) {
            if (PATTERN.matcher(email).matches()) {
                validEmails.add(email);
            } else {
                RaveLog.d(TAG, "Invalid email address - not importing: " + email);
            }
        }
        JSONArray emails = new JSONArray(validEmails);

        try {
            jsonRequest.put("list_names", listNames);
            jsonRequest.put("emails", emails);
        } catch (JSONException e) {
            completionListener.onComplete(new RaveException(e));
            return;
        }
        // A single POST carries both the list names and the addresses that passed the filter.
        final Request.Builder requestBuilder =
                getServerGateway().createJSONPOSTRequest("/me/contact_lists/sync/external/phonebook", jsonRequest);
        getServerGateway().queueRequest(requestBuilder, (jsonResponse, exception) -> {
            if (exception != null) {
                completionListener.onComplete(exception);
            } else {
                try {
                    // Here each status key maps to an array of entries. Every entry is logged as
                    // an error, but none makes the call fail.
                    JSONObject warnings = jsonResponse.optJSONObject("warnings");
                    if (warnings != null && warnings.length() > 0) {
                        Iterator<String> keys = warnings.keys();
                        while(keys.hasNext()) {
                            String status = keys.next();
                            Integer.valueOf(status);
                            JSONArray responses = warnings.getJSONArray(status);
                            for (int i=0; i<responses.length(); i++) {
                                JSONObject response = responses.getJSONObject(i);
                                String errorString = response.getString("message");
                                // optString means a missing list name is logged as an empty
                                // string.
                                String listName = response.optString("list_name");
                                RaveLog.e(TAG, "Phonebook Sync Error - " + errorString + ", list_key: " + listName);
                            }
                        }
                    }
                } catch (JSONException e) {
                    completionListener.onComplete(new RaveException(e));
                    return;
                }
                // Success is reported even when warnings were logged above.
                completionListener.onComplete(null);
            }
        });
    }
}
