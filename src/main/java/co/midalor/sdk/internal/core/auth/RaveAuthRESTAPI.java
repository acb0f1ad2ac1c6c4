/*
 * Builds JSON request bodies for the authentication, session, account-linking and merge endpoints,
 * sends them through the server gateway inherited from RaveCoreSupport, and reports each outcome
 * to one of the listener interfaces declared at the end. Each public method follows the same
 * order: build the body (in most methods an app uuid from settings, a user block and a device
 * block), create a POST, GET or DELETE request builder, queue it, and in the callback either
 * forward the gateway error or parse the response. Register calls parse a User, session calls pull
 * out "sid", connect-state calls update the current user and ask the plugin to map the connect
 * state, and merge calls return the merged user's uuid. The only shared mutable state used here is
 * the static lastUsedToken on RaveTwoFactorAuthenticationManagerImpl, which createPasswordSession
 * writes and createSession reads.
 */
package co.midalor.sdk.internal.core.auth;

import android.content.Context;
import android.os.Build;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveTwoFactorAuthentication;
import co.midalor.sdk.internal.core.RaveCoreSupport;
import co.midalor.sdk.internal.core.RaveTwoFactorAuthenticationManagerImpl;
import co.midalor.sdk.internal.dao.User;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends RaveCoreSupport to reuse its server gateway, string-length validation, URL encoding,
 * addDeepJSON merging and user parsing helpers; the class keeps no fields besides TAG.
 */
public class RaveAuthRESTAPI extends RaveCoreSupport {
    private static final String TAG = RaveAuthRESTAPI.class.getSimpleName();

    public RaveAuthRESTAPI(Context context) {
        super(context);
    }

    /**
     * register a user with the given details on /auth/register
     */
    public void register(String raveUuid, String username, String birthdate,
                         String email, String displayName, String name, String gender,
                         AuthUserListener authUserListener) {

        // Checks run in order and stop at the first failure, so if both username and name are
        // invalid only the username error reaches the listener. Failures are reported
        // synchronously and no request is queued.
        RaveException rex = RaveCoreSupport.validateStringLength("username", username, 3, 64);
        if (null != rex) {
            authUserListener.onComplete(null, rex);
            return;
        }

        // A minimum of 0 means an empty display name passes the length check, unlike username,
        // which needs at least 3 characters.
        rex = RaveCoreSupport.validateStringLength("display_name", displayName, 0, 255);
        if (null != rex) {
            authUserListener.onComplete(null, rex);
            return;
        }

        rex = RaveCoreSupport.validateStringLength("name", name, 0, 255);
        if (null != rex) {
            authUserListener.onComplete(null, rex);
            return;
        }

        // putOpt skips null values, so any optional field passed as null is left out of the body
        // instead of being sent as a null key. For example, a null birthdate gives a user object
        // without a "birthdate" key.
        JSONObject jobj = new JSONObject();

        try {
            JSONObject app = new JSONObject();
            app.put("uuid", RaveSettings.get(RaveSettings.General.ApplicationID));
            jobj.put("app", app);

            JSONObject user = new JSONObject();
            user.putOpt("uuid", raveUuid);
            user.putOpt("username", username);
            user.putOpt("birthdate", birthdate);
            user.putOpt("email", email);
            user.putOpt("display_name", displayName);
            user.putOpt("name", name);
            user.putOpt("gender", gender);
            jobj.put("user", user);

            JSONObject device = new JSONObject();
            // Device identifier plus Build.MODEL identify the registering device; the same block
            // is built by both register methods and both connect-plugin methods.
            device.put("identifier", MidaLor.getDeviceId());
            device.put("name", Build.MODEL);
            jobj.put("device", device);
        } catch (JSONException e) {
            authUserListener.onComplete(null, new RaveException(e));
            return;
        }

        // The callback runs later, when the gateway completes, so register returns before the
        // listener is called on the success and server-error paths.
        Request.Builder rb = getServerGateway().createJSONPOSTRequest("/auth/register", jobj);
        getServerGateway().queueRequest(rb, (data, e) -> {
            if (e != null) {
                authUserListener.onComplete(null, e);
                return;
            }

            try {
                User user = new User();
                // The register response is parsed from its top level, while
                // registerUsingConnectPlugin reads the nested "user" object instead; both fill a
                // fresh User rather than the current user.
                UserParseResult upr = parseUser(user, data);
                authUserListener.onComplete(upr.user, null);
            } catch (JSONException e1) {
                authUserListener.onComplete(null, new RaveException(e1));
            }
        });
    }

    /**
     * Posts to the same endpoint as register but sends only the optional uuid and performs no
     * validation; with a null raveUuid the user object is sent empty.
     */
    public void registerAnonymous(String raveUuid, AuthUserListener authUserListener) {

        JSONObject jobj = new JSONObject();

        try {
            JSONObject app = new JSONObject();
            app.put("uuid", RaveSettings.get(RaveSettings.General.ApplicationID));
            jobj.put("app", app);

            JSONObject user = new JSONObject();
            user.putOpt("uuid", raveUuid);
            jobj.put("user", user);

            JSONObject device = new JSONObject();
            device.put("identifier", MidaLor.getDeviceId());
            device.put("name", Build.MODEL);
            jobj.put("device", device);
        } catch (JSONException e) {
            authUserListener.onComplete(null, new RaveException(e));
            return;
        }

        Request.Builder rb = getServerGateway().createJSONPOSTRequest("/auth/register", jobj);
        getServerGateway().queueRequest(rb, (data, e) -> {
            if (e != null) {
                authUserListener.onComplete(null, e);
                return;
            }

            try {
                User user = new User();
                UserParseResult upr = parseUser(user, data);
                authUserListener.onComplete(upr.user, null);
            } catch (JSONException e1) {
                authUserListener.onComplete(null, new RaveException(e1));
            }
        });
    }

    /**
     * Registers the user via the {@link co.midalor.sdk.connect.RaveConnectPlugin plugin} that has a token.
     */
    public void registerUsingConnectPlugin(RaveConnectPlugin plugin, AuthUserListener authUserListener) {
        // A null third-party source selects the single-source route whose path carries the encoded
        // auth key; otherwise a fixed third_party path is used and the source travels in the body.
        String thirdPartySource = plugin.getThirdPartySource();
        String thirdPartySourceUrlPart = "source";

        String url;
        if (thirdPartySource == null) {
            // Single source
            url = "/auth/register/%s";
            // The variable actually names the body key for the source, and it is only read when
            // thirdPartySource is non-null, so blanking it here has no effect on the body.
            thirdPartySourceUrlPart = "";
        } else {
            url = "/auth/register/third_party";
        }

        // The token is only checked for presence; it is not written into the body, whose
        // plugin-specific content comes from getRaveAuthDictionary.
        Object currentToken = plugin.getCurrentToken();
        if (currentToken == null) {
            String msg = "RaveConnectPlugin [" + plugin.getDisplayName() + "] does not have a token available";
            authUserListener.onComplete(null, new RaveException(msg));
            return;
        }

        JSONObject jobj = new JSONObject();

        try {
            JSONObject app = new JSONObject();
            app.put("uuid", RaveSettings.get(RaveSettings.General.ApplicationID));
            jobj.put("app", app);
            if (thirdPartySource != null) {
                jobj.put(thirdPartySourceUrlPart, thirdPartySource);
            }

            // Add other JSON custom information
            this.addDeepJSON(jobj, plugin.getRaveAuthKey(), plugin.getRaveAuthDictionary());

            JSONObject device = new JSONObject();
            device.put("identifier", MidaLor.getDeviceId());
            device.put("name", Build.MODEL);
            jobj.put("device", device);
        } catch (JSONException e) {
            authUserListener.onComplete(null, new RaveException(e));
            return;
        }

        // String.format ignores extra arguments, so for the third-party path, which has no %s, the
        // encoded key is dropped. Example: key "abc" with no source gives "/auth/register/abc";
        // any source gives "/auth/register/third_party".
        String urlPath = String.format(url, urlEncode(plugin.getRaveAuthKey()));
        Request.Builder rb = getServerGateway().createJSONPOSTRequest(urlPath, jobj);
        getServerGateway().queueRequest(rb, (data, e) -> {
            if (e != null) {
                authUserListener.onComplete(null, e);
                return;
            }

            try {
                User user = new User();
                // This endpoint nests the user under "user"; a missing key throws JSONException
                // and is reported as a RaveException.
                UserParseResult upr = parseUser(user, data.getJSONObject("user"));
                authUserListener.onComplete(upr.user, null);
            } catch (JSONException jex) {
                authUserListener.onComplete(null, new RaveException(jex));
            }
        });
    }

    /**
     * create a user session with email and password
     */
    public void createPasswordSession(final String email, final String password, final String otp_code, AuthSidListener authSidListener) {
        // The whole method sits inside one try, so request building and queuing only happen when
        // every put succeeds.
        try {
            JSONObject jp = new JSONObject()
                    .put("email", email)
                    .put("password", password);

            JSONObject ja = new JSONObject();
            ja.put("uuid", RaveSettings.get(RaveSettings.General.ApplicationID));

            // Unlike the other session calls, the device block here carries only the identifier,
            // with no model name.
            JSONObject jd = new JSONObject()
                    .put("identifier", MidaLor.getDeviceId());

            JSONObject jobj = new JSONObject()
                    .put("user", jp)
                    .put("app", ja)
                    .put("device", jd);

            // On the first call otp_code is usually null and omitted; on a retry it holds the
            // token returned by the challenge.
            if (otp_code != null) {
                jobj.put("otp_code", otp_code);
            }

            Request.Builder rb = getServerGateway().createJSONPOSTRequest("auth/sessions/password", jobj);

            getServerGateway().queueRequest(rb, (data, e) -> {
                if (e != null) {
                    // Error code 207 does not reach the listener; the challenge policy is asked
                    // for a token and the method calls itself again with the same credentials plus
                    // that token. The listener is then called once by whichever attempt ends, and
                    // every further 207 repeats the cycle.
                    if (e.getErrorCode() == 207) {
                        RaveTwoFactorAuthentication.getChallengePolicy().onPresentChallenge(token -> {
                            // Stored statically so later createSession calls attach the same token
                            // as otp_code.
                            RaveTwoFactorAuthenticationManagerImpl.lastUsedToken = token;
                            createPasswordSession(email, password, token, authSidListener);
                        });
                    } else {
                        authSidListener.onComplete(null, e);
                    }
                    return;
                }
                try {
                    String sid = data.getString("sid");
                    authSidListener.onComplete(sid, null);
                } catch (JSONException e1) {
                    authSidListener.onComplete(null, new RaveException(e1));
                }
            });
        } catch (JSONException e) {

        }
    }

    /**
     * create user session, using the current device id.
     */
    public void createSession(String username, String raveUserId, AuthSidListener authSidListener) {
        // Convenience overload that uses the current device id; see the overload below for how the
        // body is built.
        createSession(username, raveUserId, MidaLor.getDeviceId(), authSidListener);
    }

    /**
     * create user session, specify the device id.
     */
    public void createSession(String username, String raveUserId, String deviceId, AuthSidListener authSidListener) {
        JSONObject jobj = new JSONObject();

        try {
            JSONObject app = new JSONObject();
            app.put("uuid", RaveSettings.get(RaveSettings.General.ApplicationID));
            jobj.put("app", app);

            JSONObject user = new JSONObject();
            // Exactly one identifier is sent: a non-null raveUserId wins and username is then
            // ignored, even when both are given.
            if (raveUserId != null) {
                user.put("uuid", raveUserId);
            } else {
                user.put("username", username);
            }
            jobj.put("user", user);

            JSONObject device = new JSONObject();
            device.put("identifier", deviceId);
            jobj.put("device", device);

            // Any token saved by an earlier password challenge is attached here; this method does
            // not clear it, so it is sent on each later call while it stays set.
            if (RaveTwoFactorAuthenticationManagerImpl.lastUsedToken != null) {
                jobj.put("otp_code", RaveTwoFactorAuthenticationManagerImpl.lastUsedToken);
            }
        } catch (JSONException e) {
            authSidListener.onComplete(null, new RaveException(e));
            return;
        }

        Request.Builder rb = getServerGateway().createJSONPOSTRequest("/auth/sessions", jobj);
        getServerGateway().queueRequest(rb, (data, e) -> {
            if (e != null) {
                authSidListener.onComplete(null, e);
                return;
            }

            try {
                String sid = data.getString("sid");
                authSidListener.onComplete(sid, null);
            } catch (JSONException e1) {
                authSidListener.onComplete(null, new RaveException(e1));
            }
        });
    }

    /**
     * create user session, using the third party authentication source.
     */
    public void createSessionUsingConnectPlugin(RaveConnectPlugin plugin, String otpCode, AuthSidListener authSidListener) {
        // Chooses the path the same way as registerUsingConnectPlugin: a keyed "/auth/sessions/%s"
        // route for single-source plugins, or a fixed third_party route with the source in the
        // body.
        String thirdPartySource = plugin.getThirdPartySource();
        String thirdPartySourceUrlPart = "source";
        String url;
        if (thirdPartySource == null) {
            // Single source
            url = "/auth/sessions/%s";
            thirdPartySourceUrlPart = "";
        } else {
            url = "/auth/sessions/third_party";
        }

        // Without a current token the request is not sent and the listener gets an error naming
        // the plugin's display name.
        Object currentToken = plugin.getCurrentToken();
        if (null == currentToken) {
            String msg = "RaveConnectPlugin ["
                    + plugin.getDisplayName()
                    + "] does not have a token available";
            authSidListener.onComplete(null, new RaveException(msg));
            return;
        }

        JSONObject requestJSON = new JSONObject();

        try {
            JSONObject app = new JSONObject();
            app.put("uuid", RaveSettings.get(RaveSettings.General.ApplicationID));
            requestJSON.put("app", app);
            if (thirdPartySource != null) {
                requestJSON.put(thirdPartySourceUrlPart, thirdPartySource);
            }

            // Add other JSON custom information
            this.addDeepJSON(requestJSON, plugin.getRaveAuthKey(), plugin.getRaveAuthDictionary());

            JSONObject device = new JSONObject();
            device.put("identifier", MidaLor.getDeviceId());
            device.put("name", Build.MODEL);
            requestJSON.put("device", device);

            // Only the explicit otpCode argument is used here; unlike createSession, the stored
            // lastUsedToken is not read.
            if (otpCode != null) {
                requestJSON.put("otp_code", otpCode);
            }
        } catch (JSONException e) {
            authSidListener.onComplete(null, new RaveException(e));
            return;
        }

        // Example: auth key "abc" with no source gives "/auth/sessions/abc"; with a source the
        // template has no %s, so the key is dropped and the path stays
        // "/auth/sessions/third_party".
        url = String.format(url, urlEncode(plugin.getRaveAuthKey()));

        Request.Builder rb = getServerGateway().createJSONPOSTRequest(url, requestJSON);
        getServerGateway().queueRequest(rb, (data, e) -> {
            if (e != null) {
                authSidListener.onComplete(null, e);
                return;
            }

            try {
                String sid = data.getString("sid");
                authSidListener.onComplete(sid, null);
            } catch (JSONException e1) {
                authSidListener.onComplete(null, new RaveException(e1));
            }
        });
    }

    /**
     * delete the user session
     */
    public void deleteSession(RaveCompletionListener raveCompletionListener) {
        // DELETE is sent without a body; the response data is ignored and the listener gets only
        // the gateway error, which is null on success.
        Request.Builder rb = getServerGateway().createJSONDELETERequest("/auth/sessions", null);
        getServerGateway().queueRequest(rb, (data, e) -> {
            raveCompletionListener.onComplete(e);
        });
    }

    /**
     * post a connect request to the server for a specified {@link co.midalor.sdk.connect.RaveConnectPlugin RaveConnectPlugin}.
     */
    public void connectViaPlugin(RaveConnectPlugin plugin, boolean force, String otpCode, AuthConnectStateListener listener) {
        // Plugin data is merged into the body first, then "force" and the optional otp_code are
        // added alongside it.
        JSONObject jobj = new JSONObject();
        String urlPath;
        try {
            this.addDeepJSON(jobj, plugin.getRaveAuthKey(), plugin.getRaveAuthDictionary());
            jobj.put("force", force);
            if (otpCode != null) {
                jobj.put("otp_code", otpCode);
            }

            String thirdPartySource = plugin.getThirdPartySource();
            if (thirdPartySource != null) {
                // Formats to "/me/third_party"; the plugin's identity for this route is the
                // "source" body field set below.
                urlPath = String.format("/me/%s", "third_party");
                jobj.put("source", thirdPartySource);
            } else {
                urlPath = String.format("/me/%s", urlEncode(plugin.getRaveAuthKey()));
            }
        } catch (JSONException e) {
            listener.onComplete(null, null, null, new RaveException(e));
            return;
        }

        Request.Builder rb = getServerGateway().createJSONPOSTRequest(urlPath, jobj);
        getServerGateway().queueRequest(rb, (data, e) -> {
            if (e != null) {
                listener.onComplete(null, null, null, e);
                return;
            }

            try {
                // parseIntoCurrentUser updates the current user from the response and returns a
                // change set; the plugin then maps the whole response into a connect state, and
                // all three values go to the listener together.
                UserParseResult upr = parseIntoCurrentUser(data.getJSONObject("user"));
                RaveConnectPlugin.ConnectState connectState = plugin.mapConnectResponse(data);
                listener.onComplete(upr.user, upr.changeSet, connectState, null);
            } catch (JSONException e1) {
                listener.onComplete(null, null, null, new RaveException(e1));
            }
        });
    }

    /**
     * post a disconnect request to the server for a specified {@link co.midalor.sdk.connect.RaveConnectPlugin RaveConnectPlugin}.
     */
    public void disconnectViaPlugin(RaveConnectPlugin plugin, AuthConnectStateListener listener) {
        // A DELETE here carries no body, so for third-party plugins the source must travel in the
        // query string. Example: source "s" gives "/me/third_party?source=s"; key "abc" gives
        // "/me/abc".
        String urlPath;
        String thirdPartySource = plugin.getThirdPartySource();
        if (thirdPartySource != null) {
            // Third party, we use source as URL parameter
            urlPath = String.format("/me/%s?source=%s",
                    "third_party",
                    urlEncode(thirdPartySource)
            );
        } else {
            urlPath = String.format(
                    "/me/%s",
                    urlEncode(plugin.getRaveAuthKey()));
        }

        Request.Builder rb = getServerGateway().createJSONDELETERequest(urlPath, null);
        getServerGateway().queueRequest(rb, (data, e) -> {
            if (e != null) {
                listener.onComplete(null, null, null, e);
                return;
            }

            try {
                UserParseResult upr = parseIntoCurrentUser(data.getJSONObject("user"));
                RaveConnectPlugin.ConnectState connectState = plugin.mapConnectResponse(data);
                // Same success handling as connectViaPlugin: current user updated, change set and
                // mapped connect state handed to the listener.
                listener.onComplete(upr.user, upr.changeSet, connectState, null);

            } catch (JSONException e1) {
                listener.onComplete(null, null, null, new RaveException(e1));
            }
        });
    }

    /**
     * Calls the API and updates the current user with the latest information about the specified plugin.
     * A GET request is made using the /me/{provider} endpoint and responds in a similar fashion
     * as {@linkplain RaveAuthRESTAPI#connectViaPlugin(RaveConnectPlugin, boolean, String, AuthConnectStateListener) connectViaPlugin}.
     */
    public void fetchConnectStateOf(RaveConnectPlugin plugin, AuthConnectStateListener authConnectStateListener) {
        // queryStarted records whether the path already has a "?" so that expected_uid is joined
        // with the right separator.
        String urlPath;
        boolean queryStarted = false;
        String thirdPartySource = plugin.getThirdPartySource();

        if (thirdPartySource != null) {
            // Third party, we use source as URL parameter
            urlPath = String.format("/me/%s?source=%s", "third_party", urlEncode(thirdPartySource));
            queryStarted = true;
        } else {
            urlPath = String.format("/me/%s", urlEncode(plugin.getRaveAuthKey()));
        }

        String currentUid = plugin.getCurrentUid();
        // Example: source "s" and uid "u" give "/me/third_party?source=s&expected_uid=u"; key
        // "abc" and uid "u" give "/me/abc?expected_uid=u"; a null uid adds nothing.
        if (currentUid != null) {
            // If we know the current user id, pass it to the server as the expected uid.
            if (queryStarted) {
                urlPath = urlPath + "&";
            } else {
                urlPath = urlPath + "?";
            }
            urlPath = urlPath + "expected_uid=" + urlEncode(currentUid);
        }

        // A GET with no body, so every input the server needs is carried in the path and query
        // built above.
        Request.Builder rb = getServerGateway().createJSONGETRequest(urlPath);
        getServerGateway().queueRequest(rb, (data, e) -> {
            if (e != null) {
                authConnectStateListener.onComplete(null, null, null, e);
                return;
            }

            try {
                UserParseResult upr = parseIntoCurrentUser(data.getJSONObject("user"));
                RaveConnectPlugin.ConnectState connectState = plugin.mapConnectResponse(data);
                authConnectStateListener.onComplete(upr.user, upr.changeSet, connectState, null);
            } catch (JSONException e1) {
                authConnectStateListener.onComplete(null, null, null, new RaveException(e1));
            }
        });
    }

    /**
     * Merges the rave account you are currently connected as with an existing account with the specified email and password.
     */
    public void mergePasswordAccountWith(final String email, final String password, final String otpCode, AuthMergeListener authMergeListener) {
        try {
            JSONObject jobj = new JSONObject();

            // Credentials are placed under the "password" key through addDeepJSON, the same helper
            // that merges plugin dictionaries in the other merge call.
            Map<String, Object> passwordUserInfo = new HashMap<>();
            passwordUserInfo.put("password", password);
            passwordUserInfo.put("email", email);

            this.addDeepJSON(jobj, "password", passwordUserInfo);

            if (otpCode != null) {
                jobj.put("otp_code", otpCode);
            }

            Request.Builder rb = getServerGateway().createJSONPOSTRequest("/me/merge", jobj);
            getServerGateway().queueRequest(rb, (data, e) -> {
                if (e != null) {
                    authMergeListener.onComplete(null, e);
                    return;
                }

                try {
                    // The merged account's uuid is read from the response's "user" object; if
                    // either key is missing the listener gets a RaveException instead.
                    String userUuid = data.getJSONObject("user").getString("uuid");
                    authMergeListener.onComplete(userUuid, null);
                } catch (JSONException e1) {
                    authMergeListener.onComplete(null, new RaveException(e1));
                }
            });
        } catch (JSONException e) {
            // Reports errors thrown while building the body; in that case no request is queued.
            authMergeListener.onComplete(null, new RaveException(e));
        }
    }

    /**
     * Merges the rave account you are currently connected as with an existing account with the specified {@linkplain co.midalor.sdk.connect.RaveConnectPlugin RaveConnectPlugin}.
     */
    public void mergeAccountWith(RaveConnectPlugin plugin, String otpCode, AuthMergeListener authMergeListener) {
        try {
            JSONObject jobj = new JSONObject();

            // For the "password" key the plugin dictionary is not used; instead a "rave" block
            // with the current user's rave id and this device's id is sent. This branch calls
            // getRaveId on MidaLor.getCurrentUser(), so a current user must exist.
            if ("password".equals(plugin.getRaveAuthKey())) {
                Map<String, Object> raveAuthInfo = new HashMap<>();
                Map<String, String> userInfo = new HashMap<>();
                userInfo.put("uuid", MidaLor.getCurrentUser().getRaveId());

                Map<String, String> deviceInfo = new HashMap<>();
                deviceInfo.put("identifier", MidaLor.getDeviceId());

                raveAuthInfo.put("user", userInfo);
                raveAuthInfo.put("device", deviceInfo);
                this.addDeepJSON(jobj, "rave", raveAuthInfo);
            } else {
                // Add other JSON custom information
                this.addDeepJSON(jobj, plugin.getRaveAuthKey(), plugin.getRaveAuthDictionary());
            }

            // Same optional otp_code handling as the other merge and connect calls.
            if (otpCode != null) {
                jobj.put("otp_code", otpCode);
            }

            Request.Builder rb = getServerGateway().createJSONPOSTRequest("/me/merge", jobj);
            getServerGateway().queueRequest(rb, (data, e) -> {
                if (e != null) {
                    authMergeListener.onComplete(null, e);
                    return;
                }

                try {
                    String userUuid = data.getJSONObject("user").getString("uuid");
                    authMergeListener.onComplete(userUuid, null);
                } catch (JSONException e1) {
                    authMergeListener.onComplete(null, new RaveException(e1));
                }
            });
        } catch (JSONException e) {
            authMergeListener.onComplete(null, new RaveException(e));
        }
    }

    /**
     * Merges the rave account you are currently connected as with an existing Rave account with the specified user id
     * and device identifier.
     */
    public void mergeAccountWith(String raveUserId, String deviceID, AuthMergeListener authMergeListener) {
        // Passes a null sid, so no Sid header is added and the request goes out with the gateway's
        // default headers.
        mergeAccountWith(raveUserId, deviceID, null, authMergeListener);
    }

    /**
     * Builds the "rave" block directly from the given uuid and device identifier instead of from
     * the current user.
     */
    public void mergeAccountWith(String raveUserId, String deviceID, String sid, AuthMergeListener authMergeListener) {
        try {
            JSONObject jobj = new JSONObject();
            JSONObject rave = new JSONObject();
            jobj.put("rave", rave);

            JSONObject user = new JSONObject();
            user.put("uuid", raveUserId);
            rave.put("user", user);

            JSONObject device = new JSONObject();
            device.put("identifier", deviceID);
            rave.put("device", device);

            Request.Builder builder = getServerGateway().createJSONPOSTRequest("/me/merge", jobj);

            // The Sid header is added only to this one request builder, so the merge can be sent
            // with the given session id without touching other requests.
            if (sid != null) builder.header("Sid", sid);

            getServerGateway().queueRequest(builder, (json, e) -> {
                if (e != null) {
                    authMergeListener.onComplete(null, e);
                    return;
                }

                try {
                    String userUuid = json.getJSONObject("user").getString("uuid");
                    authMergeListener.onComplete(userUuid, null);
                } catch (JSONException e1) {
                    authMergeListener.onComplete(null, new RaveException(e1));
                }
            });
        } catch (JSONException e) {
            authMergeListener.onComplete(null, new RaveException(e));
        }
    }

    /**
     * Posts a device id to add to the current user.
     */
    public void registerDeviceId(String deviceId, RaveCompletionListener listener) {
        // Adds a device to the current user; the JSON try wraps both body building and queuing.
        try {
            JSONObject jobj = new JSONObject();
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("identifier", deviceId);
            // A null model still yields a name, e.g. "Android " with a trailing space, so the name
            // is never the literal text "null".
            deviceInfo.put("name", "Android " + ((Build.MODEL == null) ? "" : Build.MODEL));
            jobj.put("device", deviceInfo);

            Request.Builder rb = getServerGateway().createJSONPOSTRequest("/me/device", jobj);
            getServerGateway().queueRequest(rb, (data, e) -> {
                if (e != null && (e.getErrorCode() == 205 || e.getErrorCode() == 449)) {
                    // Error codes 205 and 449 are reported as success.
                    listener.onComplete(null);
                    return;
                }

                // On success e is null, so the listener receives null; any other error is passed
                // through unchanged.
                listener.onComplete(e);
            });
        } catch (JSONException e) {
            listener.onComplete(new RaveException(e));
        }
    }

    /**
     * Provides callback for authenticating user.
     */
    public interface AuthUserListener {
        /**
         * Every call in this class passes either a User with a null error or a null User with an
         * error.
         */
        void onComplete(User user, RaveException e);
    }

    /**
     * Provides callback for authenticating user.
     */
    public interface AuthSidListener {
        /**
         * Receives the session id from the "sid" field of a session response, or null with the
         * error.
         */
        void onComplete(String sid, RaveException e);
    }

    /**
     * Provides callback for fetching connect state.
     */
    public interface AuthConnectStateListener {
        /**
         * On error all three result values are null; on success the change set comes from
         * parseIntoCurrentUser and the connect state from the plugin's mapping.
         */
        void onComplete(User user, Collection<String> changeSet, RaveConnectPlugin.ConnectState connectState, RaveException e);
    }

    /**
     * Provides callback for merging user.
     */
    public interface AuthMergeListener {
        /**
         * Receives the uuid of the account after a merge, read from the response's "user" object,
         * or null with the error.
         */
        void onComplete(String raveUuid, RaveException e);
    }

}
