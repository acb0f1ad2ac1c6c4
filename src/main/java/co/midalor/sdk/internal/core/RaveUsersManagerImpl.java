/*
 * Provides the user-account operations: it keeps an in-memory current user in step with the cached
 * record for the logged-in id, reads and updates the own profile through "/me" requests, looks up,
 * reports and blocks other users, and reads and writes custom metadata. Work goes out by two
 * routes: JSON requests queued on the server gateway with lambda callbacks, and calls on the me or
 * users manager, where a result callback is set on that manager just before the request starts.
 * The currentUser field is shared by getCurrent, handleMeResponse and pushProfilePicture, which
 * update it in place when it already exists. Most public methods first replace the caller's
 * listener with a wrapped one from RaveSafeCallbackExecutor, and every later completion goes
 * through that wrapper.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;
import android.text.TextUtils;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.AccessTokenListener;
import co.midalor.sdk.core.RaveTwoFactorAuthentication;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUserReference;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.RaveAccessTokenManager;
import co.midalor.sdk.internal.RaveSafeCallbackExecutor;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.util.RaveHashMapUtil;
import co.midalor.util.logger.RaveLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RaveUsersManagerImpl extends RaveCoreSupport implements RaveUsersManager, RaveCoreUsers {

    /**
     * Tag used in each log call here and passed to every safe-callback wrapper.
     */
    protected static final String TAG = RaveUsersManagerImpl.class.getName();

    /**
     * Wrapper for the logged-in user. When one already exists it is updated through setUserData
     * rather than replaced, so a reference taken earlier sees the new data.
     */
    protected RaveUserImpl currentUser;
    /**
     * Maps each observer as the caller passed it to its wrapped form. Keying by the original lets
     * removal work with the caller's own reference. Adding the same observer twice keeps one entry
     * holding the newer wrapper.
     */
    protected Map<RaveCurrentUserObserver, RaveCurrentUserObserver> userObservers = new HashMap<>();

    public RaveUsersManagerImpl(Context context) {
        super(context);
    }

    /**
     * Reads the logged-in id from the authentication manager's meta user and reconciles
     * currentUser with the cache. With no id, the result is null. When a record is cached for the
     * id, it updates the held user or creates one. When nothing is cached, it keeps a user already
     * held for the same id; a user held for a different id is cleared first, so the result is
     * null.
     */
    @Override
    public RaveUserImpl getCurrent() {
        assertInitialized();
        String uuid = null;
        // The cast requires the authentication manager to implement RaveCoreAuthentication; any
        // other type throws ClassCastException here.
        RaveMetaUser metaUser = ((RaveCoreAuthentication)MidaLor.authenticationManager).getMetaUser();
        if (metaUser != null) {
            uuid = metaUser.getRaveId();
        }
        if (uuid == null) {
            RaveLog.d(TAG, "uuid is null");
            currentUser = null;
        }

        if (uuid != null) {

            // A user held for another account is dropped before the cache lookup, so the previous
            // account's object is never refreshed with this account's record.
            if (currentUser != null) {
                if (!uuid.equals(currentUser.getRaveId())) {
                    currentUser = null;
                }
            }

            User userData =  MidaLor.getManager().getMeManager().getCache().loadUserByUuid(uuid);
            if (userData == null) {
                RaveLog.i(TAG, "No cached user for uuid [" + uuid + "]");
            }
            if (userData != null) {
                if (currentUser == null) {
                    currentUser = new RaveUserImpl(userData);
                }
                else {
                    currentUser.setUserData(userData);
                }
            }
        }
        return currentUser;
    }

    /**
     * When the third-party source setting is set, third-party info is fetched first. An error from
     * that fetch completes the listener and skips the profile refresh; success continues with GET
     * /me. With no source, it goes straight to GET /me.
     */
    @Override
    public void updateCurrent(RaveCompletionListener listener) {
        assertInitialized();
        // The listener is reassigned here, which makes it not effectively final, so each lambda
        // below works on a final copy.
        listener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);

        // TextUtils.isEmpty treats both null and "" as no source.
        String thirdPartySource = RaveSettings.get(RaveSettings.General.ThirdPartySource);
        if (!TextUtils.isEmpty(thirdPartySource)) {
            RaveCompletionListener finalListener = listener;
            MidaLor.authenticationManager.fetchThirdPartyInfo(thirdPartySource, (success, info, exception) -> {
                if (exception != null) {
                    finalListener.onComplete(exception);
                }
                else {
                    updateMe(finalListener);
                }
            });
        }
        else {
            updateMe(listener);
        }
    }

    /**
     * A GET carries no body, so null is passed as the payload. The verb "GET" also means a 207
     * error is reported directly instead of starting a verification challenge, which needs a
     * payload to resend.
     */
    private void updateMe(RaveCompletionListener listener) {
        Request.Builder request = getServerGateway().createJSONGETRequest("/me");
        getServerGateway().queueRequest(request, (json, exceptionRet) -> handleMeResponse("GET", null, json, exceptionRet, listener));
    }

    /**
     * For callers that do not read the raw response, it passes a fresh one-slot holder.
     */
    private void handleMeResponse(String verb, JSONObject json, JSONObject jsonOut, RaveException ret, RaveCompletionListener listener) {
        handleMeResponse(verb, json, jsonOut, ret, listener, new JSONObject[1]);
    }

    /**
     * Shared handler for /me responses. On success it parses the "user" object, updates or creates
     * currentUser, and persists the user along with its change set. It then puts the raw response
     * into response[0] and completes with null. The holder is filled before the listener runs, so
     * a listener such as the one in pushUserChanges can read fields beyond "user". A response
     * without a "user" object completes with a wrapped JSONException.
     */
    private void handleMeResponse(String verb, JSONObject json, JSONObject jsonOut, RaveException ret, RaveCompletionListener listener, JSONObject[] response) {
        if (ret != null) {
            // error code 207 on a PUT asks for a two-factor verification code before retrying
            if (ret.getErrorCode() == 207 && verb.equals("PUT")) {
                // The challenge adds the entered code as "otp_code" to the original payload and
                // resends it as a PUT to /me. The result feeds back into this method with the same
                // listener and holder, so another 207 starts another challenge.
                RaveTwoFactorAuthentication.getChallengePolicy().onPresentChallenge(verificationCode -> {
                    try {
                        // putOpt writes into the caller's payload object itself, so the code stays
                        // in it for any later retry.
                        json.putOpt("otp_code", verificationCode);
                        Request.Builder request = getServerGateway().createJSONPUTRequest("/me", json);
                        getServerGateway().queueRequest(request, (jsonRes, exceptionRes) -> {
                            handleMeResponse(verb, json, jsonRes, exceptionRes, listener, response);
                        });
                    }
                    catch(JSONException e) {
                        listener.onComplete(new RaveException(e));
                    }
                });
            } else {
                listener.onComplete(ret);
            }
        }
        else {
            try {
                JSONObject userJson = jsonOut.getJSONObject("user");
                UserParseResult result = parseIntoCurrentUser(userJson);
                if (currentUser != null) {
                    currentUser.setUserData(result.user);
                } else {
                    currentUser = new RaveUserImpl(result.user);
                }
                saveToCurrentUser(result.user, result.changeSet, false);
                // This is set before the listener is called so the listener can read it.
                response[0] = jsonOut;
                listener.onComplete(ret);
            }
            catch (JSONException e) {
                listener.onComplete(new RaveException(e));
            }
        }
    }

    /**
     * Copies six profile fields from the held user's DAO record and pushes them all. currentUser
     * must already be set, for example by getCurrent or a successful updateCurrent; when it is
     * null, the getDaoUser call throws NullPointerException.
     */
    @Override
    public void pushCurrent(RaveUserUpdateListener listener) {
        assertInitialized();
        User userData = currentUser.getDaoUser();
        RaveUserChanges changes = new RaveUserChanges();
        changes.displayName = userData.getDisplayName();
        changes.username = userData.getUsername();
        changes.realName = userData.getName();
        changes.gender = userData.getGender();
        changes.birthdate = userData.getBirthdate();
        changes.email = userData.getEmail();
        pushUserChanges(changes, listener);
    }

    /**
     * Builds {"user":{...}} and sends it as a PUT to /me. org.json's putOpt skips null values, so
     * only the non-null fields of the change set are sent; with every field null, "user" is an
     * empty object.
     */
    @Override
    public void pushUserChanges(RaveUserChanges changes, RaveUserUpdateListener listener) {
        listener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);
        JSONObject payload = new JSONObject();
        JSONObject user = new JSONObject();
        try {
            user.putOpt("username", changes.username);
            user.putOpt("display_name", changes.displayName);
            user.putOpt("name", changes.realName);
            user.putOpt("email", changes.email);
            user.putOpt("gender", changes.gender);
            // The birthdate goes through toServerDate only when present; null stays null and
            // putOpt omits it.
            user.putOpt("birthdate", changes.birthdate == null ? null : toServerDate(changes.birthdate));
            payload.put("user", user);
        }
        catch(JSONException e) {
            listener.onComplete(null, new RaveException(e));
            return;
        }

        RaveUserUpdateListener finalListener = listener;
        // This holder is shared with handleMeResponse so that the inner listener can read
        // "pending_fields" from the raw response after the update.
        JSONObject[] response = new JSONObject[1];
        Request.Builder request = getServerGateway().createJSONPUTRequest("/me", payload);
        getServerGateway().queueRequest(request, (json, exception) -> {
            // Reports (null, e) on error. On success it lists the names in "pending_fields". For
            // example, a response holding "pending_fields":["email"] gives the list ["email"].
            // When that array is missing or malformed, it reports (null, null): success with no
            // list.
            handleMeResponse("PUT", payload, json, exception, e -> {
                if (e != null) {
                    finalListener.onComplete(null, e);
                    return;
                }
                try {
                    JSONArray proposedArray = response[0].getJSONArray("pending_fields");
                    List<String> proposalList = new ArrayList<>(proposedArray.length());
                    for(int i = 0; i < proposedArray.length(); i++) {
                        proposalList.add(proposedArray.getString(i));
                    }
                    finalListener.onComplete(proposalList, null);
                }
                catch(JSONException e2) {
                    finalListener.onComplete(null, null);
                }
            }, response);
        });
    }

    /**
     * Sends a PUT to /me/password. The old password is included only when it is non-null and
     * non-empty. The new password is always set, though putOpt omits it if it is null.
     */
    @Override
    public void pushPasswordChange(String oldPassword, String newPassword, RaveCompletionListener listener) {
        listener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);
        JSONObject payload = new JSONObject();
        JSONObject user = new JSONObject();
        try {
            if (!TextUtils.isEmpty(oldPassword)) {
                user.putOpt("password", oldPassword);
            }
            user.putOpt("new_password", newPassword);
            payload.put("user", user);
        }
        catch(JSONException e) {
            listener.onComplete(new RaveException(e));
            return;
        }

        RaveCompletionListener finalListener = listener;
        Request.Builder request = getServerGateway().createJSONPUTRequest("/me/password", payload);
        getServerGateway().queueRequest(request, (json, exception) -> {
            if (exception == null) {
                try {
                    // handleMeResponse reads the user from a "user" key of the response, so the
                    // response object is placed under that key before it is handed over.
                    json.put("user", json);
                }
                catch(JSONException e) {
                    finalListener.onComplete(new RaveException(e));
                }
            }

            handleMeResponse("PUT", payload, json, exception, finalListener);
        });
    }

    /**
     * The id is checked for null and then for a valid id format; each failure completes the
     * listener and stops. It then posts {"user":{"uuid":id}} to /me/report_user, with "data" added
     * only when notes are given. The listener receives the request's exception, or null on
     * success.
     */
    @Override
    public void reportUser(String uuid, String notes, RaveCompletionListener listener) {
        listener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);
        if (!validateNotNull("raveId", uuid, listener)) {
            return;
        }

        if (!validateRaveId("raveId", uuid, listener)) {
            return;
        }

        JSONObject payload = new JSONObject();
        JSONObject user = new JSONObject();
        if (notes != null) {
            // Notes longer than 64 UTF-16 chars are cut to their first 64; for example, a 100-char
            // note sends chars 0 to 63.
            if (notes.length() > 64) {
                notes = notes.substring(0, 64);
            }
        }
        try {
            user.putOpt("uuid", uuid);
            payload.put("user", user);
            if (notes != null) {
                payload.put("data", notes);
            }
        } catch(JSONException e) {
            listener.onComplete(new RaveException(e));
            return;
        }

        RaveCompletionListener finalListener = listener;
        Request.Builder request = getServerGateway().createJSONPOSTRequest("/me/report_user", payload);
        getServerGateway().queueRequest(request, (json, exception) -> {
            finalListener.onComplete(exception);
        });
    }

    /**
     * Passing null notes leaves the "data" key out of the payload.
     */
    @Override
    public void reportUser(String uuid, RaveCompletionListener listener) {
        reportUser(uuid, null, listener);
    }

    /**
     * Sets a result callback on the me manager before postProfileImage, so the outcome of that
     * upload reaches this listener. A User result updates or creates currentUser, is saved with a
     * null change set, and completes with null. A result of any other type calls no listener.
     * Errors become an exception built from the request code and reason.
     */
    @Override
    public void pushProfilePicture(String profileFile, RaveCompletionListener listener) {
        assertInitialized();
        listener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);
        RaveCompletionListener finalCompletionListener = listener;
        MidaLor.getManager().getMeManager().setOperationCallback(new IOperationManager.IOperationCallback() {
            @Override
            public void publishResult(int reqCode, Object result) {
                if (result instanceof User) {
                    User userData = (User) result;

                    if (currentUser != null) {
                        currentUser.setUserData(userData);
                    }
                    else {
                        currentUser = new RaveUserImpl(userData);
                    }
                    saveToCurrentUser(userData, null, false);
                    finalCompletionListener.onComplete(null);
                }
            }

            @Override
            public void error(int reqCode, String reason) {
                finalCompletionListener.onComplete(createException(reqCode, reason));
            }
        });
        MidaLor.getManager().getMeManager().postProfileImage(profileFile);
    }

    /**
     * Adapts a users listener to the manager callback. A result is published only when it is a
     * List that is empty or whose first element is a User. Only that first element is checked
     * before the whole list is cast and converted. Any other result calls nothing; errors report
     * (null, exception).
     */
    protected IOperationManager.IOperationCallback createUsersListenerCallbackAdapter(RaveUsersListener listener) {
        RaveUsersListener safeUsersListener =
            RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);
        IOperationManager.IOperationCallback callback = new IOperationManager.IOperationCallback() {
            @Override
            public void publishResult(int reqCode, Object result) {
                if (result instanceof List) {
                    List<?> users = (List<?>) result;
                    if (users.size() == 0 || (users.get(0) instanceof User)) {
                        List<User> userList = (List<User>) users;
                        List<RaveUser> ravePubUsers = convertUsers(userList);
                        safeUsersListener.onComplete(ravePubUsers, null);
                    }
                }
            }

            @Override
            public void error(int reqCode, String reason) {
                safeUsersListener.onComplete(null, createException(reqCode, reason));
            }
        };
        return callback;
    }

    /**
     * Like the two overloads below, it sets the users adapter as the me manager's callback before
     * starting the request, so the list that comes back reaches this listener.
     */
    @Override
    public void fetchRandomUsersForApplication(RaveUsersListener listener) {
        assertInitialized();
        MidaLor.getManager().getMeManager().setOperationCallback(createUsersListenerCallbackAdapter(listener));
        MidaLor.getManager().getMeManager().getRandomUsersForApplication();
    }

    @Override
    public void fetchRandomUsersForApplication(String applicationId, RaveUsersListener listener) {
        assertInitialized();
        MidaLor.getManager().getMeManager().setOperationCallback(createUsersListenerCallbackAdapter(listener));
        MidaLor.getManager().getMeManager().getRandomUsersForApplication(applicationId);
    }

    @Override
    public void fetchRandomUsersForApplication(String applicationId, boolean includeOnline, int limit, RaveUsersListener listener) {
        assertInitialized();
        MidaLor.getManager().getMeManager().setOperationCallback(createUsersListenerCallbackAdapter(listener));
        MidaLor.getManager().getMeManager().getRandomUsersForApplication(applicationId, includeOnline, limit);
    }

    /**
     * Looks only in the local cache, with no request. It returns null on a miss and a new wrapper
     * on each hit, unlike getCurrent, which reuses one object.
     */
    @Override
    public RaveUser getUserById(String uuid) {
        assertInitialized();
        User userData = MidaLor.getManager().getMeManager().getCache().loadUserByUuid(uuid);
        if (userData == null) {
            return null;
        }
        return new RaveUserImpl(userData);
    }

    /**
     * Checks that the id is non-empty and well-formed, then fetches it from the server by
     * reference. The fetched DAO record is written to the cache with saveUserPartial, so a later
     * getUserById returns it. A result that is not a RaveUserImpl, including a null user,
     * completes with an "Internal error" exception.
     */
    @Override
    public void updateUserById(String uuid, RaveCompletionListener listener) {
        assertInitialized();
        listener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);
        if (!validateNotNullOrEmpty("raveId", uuid, listener)) {
            return;
        }
        if (!validateRaveId("raveId", uuid, listener)) {
            return;
        }
        RaveCompletionListener finalListener = listener;
        fetchUser(RaveUserReference.byRaveId(uuid), (raveUser, ex) -> {
            if (ex != null) {
                finalListener.onComplete(ex);
            }
            else {
                if (raveUser instanceof RaveUserImpl) {
                    RaveUserImpl userImpl = (RaveUserImpl) raveUser;
                    MidaLor.getManager().getMeManager().getCache().saveUserPartial(userImpl.getDaoUser());
                    finalListener.onComplete(null);
                }
                else {
                    RaveLog.e(TAG, "RaveUser returned is not an instance of RaveUserImpl - cannot get DAO obj");
                    finalListener.onComplete(new RaveException("Internal error"));
                }
            }
        });

    }

    /**
     * Delegates to RaveAccessTokenManager with this manager's context; the listener is passed
     * through unwrapped.
     */
    @Override
    public void fetchAccessToken(AccessTokenListener listener) {
        assertInitialized();
        RaveAccessTokenManager.fetchAccessToken(getContext(), listener);
    }

    /**
     * Same pattern as the random-user fetches: the identities adapter is set as the callback
     * before the request starts.
     */
    @Override
    public void fetchIdentities(RaveIdentitiesListener listener) {
        assertInitialized();
        MidaLor.getManager().getMeManager().setOperationCallback(createIdentitiesListenerCallbackAdapter(listener));
        MidaLor.getManager().getMeManager().getIdentities();
    }

    @Override
    public void fetchIdentitiesForApplication(RaveIdentitiesListener listener) {
        assertInitialized();
        MidaLor.getManager().getMeManager().setOperationCallback(createIdentitiesListenerCallbackAdapter(listener));
        MidaLor.getManager().getMeManager().getIdentitiesForApplication();
    }

    @Override
    public void checkThirdPartyAccountExists(String email, RaveAccountExistsListener listener) {
        assertInitialized();
        listener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);

        if (email == null) {
            listener.onComplete(false, false, new RaveException("email parameter must not be null"));
            return;
        }

        String thirdPartySource = RaveSettings.get(RaveSettings.General.ThirdPartySource);
        if (thirdPartySource == null) {
            listener.onComplete(false, false, new RaveException("No RaveThirdPartySource set"));
            return;
        }

        String endpoint;
        try {
            endpoint = "/" + thirdPartySource + "/email/verify?email=" + URLEncoder.encode(email, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            listener.onComplete(false, false, new RaveException(e));
            return;
        }

        RaveAccountExistsListener finalListener = listener;
        Request.Builder builder = getServerGateway().createJSONGETRequest(endpoint);
        getServerGateway().queueRequest(builder, (jsonOut, exception) -> {
            if (exception != null) {
                finalListener.onComplete(false, false, exception);
            }
            else {
                try {
                    finalListener.onComplete(
                            jsonOut.getBoolean("exists"),
                            jsonOut.getBoolean("has_password"),
                            null);
                } catch (JSONException e) {
                    finalListener.onComplete(false, false, new RaveException(e));
                }
            }
        });
    }

    /**
     * Uses the users manager's checkUser with a callback set just before the call. A non-empty
     * List result reports exists=true; any other result reports false. has_password is always
     * reported as false on this route.
     */
    @Override
    public void checkAccountExists(String email, RaveAccountExistsListener listener) {
        assertInitialized();

        listener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);

        if (email == null) {
            listener.onComplete(false, false, new RaveException("email parameter must not be null"));
            return;
        }

        RaveAccountExistsListener finalListener = listener;

        MidaLor.getManager().getUsersManager().setOperationCallback(new IOperationManager.IOperationCallback() {
            @Override
            public void publishResult(int reqCode, Object result) {
                if ((result instanceof List) && (((List) result).size() > 0)) {
                    finalListener.onComplete(true, false, null);
                }
                else {
                    finalListener.onComplete(false, false, null);
                }
            }

            @Override
            public void error(int reqCode, String reason) {
                finalListener.onComplete(false, false, createException(reqCode, reason));
            }
        });
        MidaLor.getManager().getUsersManager().checkUser(email);
    }

    /**
     * The wrapped form is what fireUserDataChanged calls; the original is only the key.
     */
    @Override
    public void addCurrentUserObserver(RaveCurrentUserObserver observer) {
        RaveCurrentUserObserver safeObserver = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, observer);
        userObservers.put(observer, safeObserver);
    }

    /**
     * The observer must be the same object that was added, since the map is keyed by that
     * reference, or one equal to it.
     */
    @Override
    public void removeCurrentUserObserver(RaveCurrentUserObserver observer) {
        userObservers.remove(observer);
    }

    /**
     * Chooses the endpoint from the reference key. "email" and "username" become a
     * "/users?key=value" query, "uuid" is checked and becomes "/users/{id}", and any other key
     * fails. A response with a "users" array gives its first element, or (null, null) when the
     * array is empty. A "user" object gives that user. With neither, it reports an error. Each
     * result is a new wrapper not tied to the cache.
     */
    @Override
    public void fetchUser(RaveUserReference reference, RaveUserListener listener) {
        listener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);
        // The validators take a completion listener, so wrap adapts this one and reports a failure
        // as (null, e).
        if (!validateNotNull("reference", reference, wrap(listener))) {
            return;
        }

        String key = reference.getKey();
        String endpoint;
        if (key.equals("email") ||
            key.equals("username")) {
            endpoint = "/users?" + key + "=" + urlEncode(reference.getValue());
        }
        else if (key.equals("uuid")) {
            if (!validateRaveId("raveId", reference.getValue(), wrap(listener))) {
                return;
            }
            endpoint = "/users/" + urlEncode(reference.getValue());
        }
        else {
            listener.onComplete(null, new RaveException("unrecognized reference key " + key));
            return;
        }

        RaveUserListener finalListener = listener;
        Request.Builder request = getServerGateway().createJSONGETRequest(endpoint);
        getServerGateway().queueRequest(request, (jsonOut, exception) -> {
            if (exception != null) {
                finalListener.onComplete(null, exception);
                return;
            }

            try {
                if (jsonOut.has("users")) {
                    JSONArray usersJson = jsonOut.getJSONArray("users");
                    if (usersJson.length() > 0) {
                        JSONObject userJson = usersJson.getJSONObject(0);
                        User user = parseUser(new User(), userJson).user;
                        finalListener.onComplete(new RaveUserImpl(user), null);
                    } else {
                        finalListener.onComplete(null, null);
                    }
                } else if (jsonOut.has("user")) {
                    JSONObject userJson = jsonOut.getJSONObject("user");
                    User user = parseUser(new User(), userJson).user;
                    finalListener.onComplete(new RaveUserImpl(user), null);
                } else {
                    finalListener.onComplete(null, new RaveException("Error parsing response - no user or users in JSON"));
                }
            }
            catch(JSONException e) {
                finalListener.onComplete(null, new RaveException(e));
            }
        });
    }

    /**
     * Fetches GET /me/blocked and parses every element of "users" in order. Any parse error, or a
     * missing "users" key, drops the partial list and reports (null, exception).
     */
    @Override
    public void fetchBlockedUsers(RaveUsersListener listener) {
        listener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);
        RaveUsersListener finalListener = listener;
        Request.Builder request = getServerGateway().createJSONGETRequest("/me/blocked");
        getServerGateway().queueRequest(request, (jsonOut, exception) -> {
            if (exception != null) {
                finalListener.onComplete(null, exception);
                return;
            }
            else {
                List<RaveUser> userList = new ArrayList<>();
                try {
                    JSONArray usersJson = jsonOut.getJSONArray("users");
                    for (int i = 0; i < usersJson.length(); i++) {
                        JSONObject userJson = usersJson.getJSONObject(i);
                        User user = parseUser(new User(), userJson).user;
                        userList.add(new RaveUserImpl(user));
                    }
                }
                catch(JSONException e) {
                    finalListener.onComplete(null, new RaveException(e));
                    return;
                }
                finalListener.onComplete(userList, null);
            }
        });
    }

    /**
     * A reference by email or username is first resolved through fetchUser. A fetch error is
     * passed on, and no match reports "User not found"; otherwise the private overload blocks the
     * resolved id. A "uuid" reference is checked and used directly.
     */
    @Override
    public void blockUser(RaveUserReference blockedUser, RaveCompletionListener listener) {
        listener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);
        if (!validateNotNull("reference", blockedUser, listener)) {
            return;
        }

        if (!blockedUser.getKey().equals("uuid")) {
            RaveCompletionListener finalListener = listener;
            fetchUser(blockedUser, (blockedUp, exceptionIn) -> {
                if (exceptionIn != null) {
                    finalListener.onComplete(exceptionIn);
                } else if (blockedUp == null) {
                    finalListener.onComplete(new RaveException("User not found"));
                } else {
                    blockUser(blockedUp.getRaveId(), finalListener);
                }
            });
            return;
        }
        if (!validateRaveId("raveId", blockedUser.getValue(), listener)) {
            return;
        }
        blockUser(blockedUser.getValue(), listener);
    }

    /**
     * Checks again, because the id may come from a fetched user rather than from the caller. It
     * posts {"blocked_uuid": id} to "me/blocked". The listener comes from the public overload
     * already wrapped, so it is not wrapped a second time.
     */
    private void blockUser(String uuid, RaveCompletionListener listener) {
        if (!validateNotNullOrEmpty("raveId", uuid, listener)) {
            return;
        }
        if (!validateRaveId("raveId", uuid, listener)) {
            return;
        }
        JSONObject args;
        try {
            args = new JSONObject().put("blocked_uuid", uuid);
        } catch (JSONException e) {
            listener.onComplete(new RaveException(e));
            return;
        }

        RaveCompletionListener finalListener = listener;
        Request.Builder request = getServerGateway().createJSONPOSTRequest("me/blocked", args);
        getServerGateway().queueRequest(request, (jsonOut, exception) -> finalListener.onComplete(exception));
    }

    /**
     * After the checks, the id is added raw to the path of a DELETE request with no body. The
     * listener gets the request's exception, or null.
     */
    @Override
    public void unblockUser(String uuid, RaveCompletionListener listener) {
        listener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);
        if (!validateNotNullOrEmpty("raveId", uuid, listener)) {
            return;
        }
        if (!validateRaveId("raveId", uuid, listener)) {
            return;
        }

        RaveCompletionListener finalListener = listener;
        String endpoint = "me/blocked/" + uuid;
        Request.Builder request = getServerGateway().createJSONDELETERequest(endpoint, null);
        getServerGateway().queueRequest(request, (json, exception) -> finalListener.onComplete(exception));
    }

    /**
     * Iterates over a copy of the observer map, so observers can add or remove observers while
     * being notified without a ConcurrentModificationException. An exception from one observer is
     * logged and the rest are still called. The wrapped observers are called in HashMap order,
     * which has no defined sequence.
     */
    @Override
    public void fireUserDataChanged(Collection<String> changeSet) {
        Map<RaveCurrentUserObserver, RaveCurrentUserObserver> toReceiveObservers = new HashMap<>(userObservers);

        Iterator<RaveCurrentUserObserver> iterator = toReceiveObservers.values().iterator();
        while(iterator.hasNext()) {
            RaveCurrentUserObserver observer = iterator.next();
            try {
                observer.userChanged(changeSet);
            }
            catch(Throwable t) {
                RaveLog.e(TAG, "There was an exception calling RaveUserObserver [" + observer + "]", t);
            }
        }
    }

    /**
     * Reads the "custom_metadata" string from GET me/metadata and converts it to a map with
     * RaveHashMapUtil. A missing key or an error response reports (null, exception).
     */
    @Override
    public void fetchCustomMetadata(RaveCustomMetadataListener listener) {
        listener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);
        RaveCustomMetadataListener finalListener = listener;
        Request.Builder request = getServerGateway().createJSONGETRequest("me/metadata");
        getServerGateway().queueRequest(request, (jsonOut, exception) -> {
            if (exception != null) {
                finalListener.onComplete(null, exception);
                return;
            }
            try {
                finalListener.onComplete(RaveHashMapUtil.rs_mapFromMetadataString(jsonOut.getString("custom_metadata")), null);
            }
            catch(JSONException e) {
                RaveLog.e(TAG, "Error fetching custom metadata");
                finalListener.onComplete(null, new RaveException(e));
            }
        });
    }

    /**
     * Sends the map as a JSON object under "custom_metadata" in a POST to me/metadata. The
     * listener receives the request's exception, or null.
     */
    @Override
    public void setCustomMetadata(HashMap<String, String> metadata, RaveCompletionListener listener) {
        listener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);
        JSONObject metadataJson = new JSONObject(metadata);
        JSONObject payload = new JSONObject();
        try {
            payload.put("custom_metadata", metadataJson);
        }
        catch(JSONException e) {
            RaveLog.e(TAG, "Error setting metadata payload");
        }

        RaveCompletionListener finalListener = listener;
        Request.Builder request = getServerGateway().createJSONPOSTRequest("me/metadata", payload);
        getServerGateway().queueRequest(request, (json, exception) -> finalListener.onComplete(exception));
    }

    /**
     * Wraps each DAO user in order; an empty input gives an empty list.
     */
    private static List<RaveUser> convertUsers(List<User> daoUsers) {
        List<RaveUser> ret = new ArrayList<>(daoUsers.size());
        for(User daoUser : daoUsers) {
            ret.add(new RaveUserImpl(daoUser));
        }
        return ret;
    }

    /**
     * Same shape as the users adapter. The result is published only when it is an empty List or
     * its first element is a String; only that first element is checked before the cast.
     */
    protected IOperationManager.IOperationCallback createIdentitiesListenerCallbackAdapter(RaveIdentitiesListener listener) {
        RaveIdentitiesListener safeUsersListener =
                RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);

        IOperationManager.IOperationCallback callback = new IOperationManager.IOperationCallback() {
            @Override
            public void publishResult(int reqCode, Object result) {
                if (result instanceof List) {
                    List<?> identities = (List<?>) result;
                    if (identities.size() == 0 || (identities.get(0) instanceof String)) {
                        List<String> identityList = (List<String>) identities;
                        safeUsersListener.onComplete(identityList, null);
                    }
                }
            }

            @Override
            public void error(int reqCode, String reason) {
                safeUsersListener.onComplete(null, createException(reqCode, reason));
            }
        };
        return callback;
    }

    /**
     * Lets a user listener act as a completion listener for the validators, always with a null
     * user.
     */
    protected RaveCompletionListener wrap(RaveUserListener listener) {
        return e -> listener.onComplete(null, e);
    }
}
