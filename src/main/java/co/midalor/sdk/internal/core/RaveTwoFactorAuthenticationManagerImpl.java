/*
 * Drives two-factor (TOTP) activation and deactivation for the signed-in user through the server's
 * /me/totp endpoints. Enabling checks online state, sign-in, and that a URL handler and an
 * activation policy are set. It then fetches a provisioning URI and secret, has the activation
 * policy collect a code while the URL handler opens the URI, and posts the code with the secret to
 * get backup codes. Disabling asks the deactivation policy for a code and sends it in a DELETE
 * request. After the server succeeds, both flows refresh the current user before reporting back,
 * and the setters must run before either flow starts.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveTwoFactorAuthenticationManager;
import co.midalor.sdk.core.RaveTwoFactorAuthenticationPolicy;
import co.midalor.sdk.core.RaveTwoFactorAuthenticationURLHandler;
import co.midalor.sdk.internal.RaveSafeCallbackExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RaveTwoFactorAuthenticationManagerImpl extends RaveCoreSupport implements RaveTwoFactorAuthenticationManager {
    /**
     * Used only by fetchProvisioningUrl, which passes either url and secret with a null exception,
     * or two nulls with an exception.
     */
    private static interface TwoFactorAuthenticationProvisioningURLListener {
        void onComplete(String provisioningUrl, String secret, RaveException e);
    }

    /**
     * Tag passed to every RaveSafeCallbackExecutor wrap in this class.
     */
    private static final String TAG = "RaveTwoFactorAuthenticationManager";

    /**
     * Read by enableTwoFactorAuthentication; while null, activation stops with error 42 before any
     * request is sent.
     */
    private RaveTwoFactorAuthenticationPolicy mActivationPolicy;
    private RaveTwoFactorAuthenticationPolicy mDeactivationPolicy;
    /**
     * Only returned by getChallengePolicy; neither flow in this class calls it.
     */
    private RaveTwoFactorAuthenticationPolicy mChallengePolicy;
    /**
     * Required for activation; its canHandleURL result decides whether the provisioning URI is
     * opened or error 40 is reported.
     */
    private RaveTwoFactorAuthenticationURLHandler mUrlHandler;

    public RaveTwoFactorAuthenticationManagerImpl(Context context) {
        super(context);
    }

    @Override
    public void setActivationPolicy(final RaveTwoFactorAuthenticationPolicy policy) {
        // A non-null policy is stored as the object returned by
        // RaveSafeCallbackExecutor.safeExecuteOnSameThread rather than as passed in, and null
        // clears the slot; the other three setters follow the same rule.
        if (policy != null) {
            mActivationPolicy = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, policy);
        } else {
            mActivationPolicy = null;
        }
    }

    @Override
    public void setDeactivationPolicy(final RaveTwoFactorAuthenticationPolicy policy) {
        if (policy != null) {
            mDeactivationPolicy = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, policy);
        } else {
            mDeactivationPolicy = null;
        }
    }

    @Override
    public void setChallengePolicy(final RaveTwoFactorAuthenticationPolicy policy) {
        if (policy != null) {
            mChallengePolicy = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, policy);
        } else {
            mChallengePolicy = null;
        }
    }

    @Override
    public void setUrlHandler(final RaveTwoFactorAuthenticationURLHandler handler) {
        if (handler != null) {
            mUrlHandler = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, handler);
        } else {
            mUrlHandler = null;
        }
    }

    @Override
    public void enableTwoFactorAuthentication(RaveActivationListener callback) {
        // The callback is wrapped once, so every exit path below reports through the same wrapper.
        final RaveActivationListener safeCallback = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, callback);

        // The guards run in order and each returns after reporting. For example, an online
        // anonymous user gets code 41, and a signed-in user with no URL handler gets 42, whether
        // or not the policy is set.
        if (MidaLor.isOfflineMode()) {
            safeCallback.onComplete(null, RaveException.exception("Must be online to use this functionality."));
            return;
        }

        if (!MidaLor.isAuthenticated()) {
            safeCallback.onComplete(null, RaveException.exception(41, "Two-Factor authentication unavailable to anonymous users."));
            return;
        }

        if (mUrlHandler == null) {
            safeCallback.onComplete(null, RaveException.exception(42, "Missing URL Handler. Implement a URL handler to handle the provisioning URL."));
            return;
        }

        if (mActivationPolicy == null) {
            safeCallback.onComplete(null, RaveException.exception(42, "Missing activation policy. Implement a policy to handle activation."));
            return;
        }

        // A network request goes out only after every guard passes, and a fetch error reaches the
        // caller unchanged with null backup codes.
        fetchProvisioningUrl((url, secret, e) -> {
            if (e != null) {
                safeCallback.onComplete(null, e);
            } else {
                maybeLaunchActivationSequence(url, secret, safeCallback);
            }
        });
    }

    @Override
    public void disableTwoFactorAuthentication(RaveCompletionListener callback) {
        final RaveCompletionListener safeCallback = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, callback);

        if (MidaLor.isOfflineMode()) {
            safeCallback.onComplete(RaveException.exception("Must be online to use this functionality."));
            return;
        }

        if (!MidaLor.isAuthenticated()) {
            safeCallback.onComplete(RaveException.exception(41, "Two-Factor authentication unavailable to anonymous users."));
            return;
        }

        // The deactivation policy receives a listener, and each code it returns is passed to
        // submitDeactivationCode with the wrapped callback.
        mDeactivationPolicy.onPresentChallenge(code -> submitDeactivationCode(code, safeCallback));
    }

    @Override
    public RaveTwoFactorAuthenticationPolicy getChallengePolicy() {
        return mChallengePolicy;
    }

    public RaveTwoFactorAuthenticationPolicy getActivationPolicy() {
        return mActivationPolicy;
    }

    public RaveTwoFactorAuthenticationPolicy getDeactivationPolicy() {
        return mDeactivationPolicy;
    }

    private void submitDeactivationCode(String code, RaveCompletionListener callback) {
        String otpCode;

        // A code of exactly six digits is sent as a TOTP code, and anything else is sent as a
        // URI-encoded backup code. For example, "123456" gives "?otp_code=123456", while "ab-12
        // cd" gives "?backup_code=ab-12%20cd".
        String pattern = "^[0-9]{6}$";
        if (Pattern.matches(pattern, code)) {
            otpCode = String.format("?otp_code=%s", code);
        } else {
            otpCode = String.format("?backup_code=%s", Uri.encode(code));
        }

        String url = "/me/totp" + otpCode;
        // The request has no body, because the code travels in the query string built above.
        Request.Builder request = getServerGateway().createJSONDELETERequest(url,null);
        getServerGateway().queueRequest(request, (responseJSON, error) -> {
            if (error != null) {
                callback.onComplete(error);
            } else { // If deactivation success then we need to get new user.
                // On success the callback goes to updateCurrent, so the caller hears back only
                // after the user refresh and gets that refresh's error, if any.
                MidaLor.usersManager.updateCurrent(callback);
            }
        });
    }

    /**
     * Make request to server to fetch provisioning url.
     * @param listener callback that responds with url and secret or a system error.
     */
    private void fetchProvisioningUrl(TwoFactorAuthenticationProvisioningURLListener listener) {
        Request.Builder request = getServerGateway().createJSONGETRequest("/me/totp/provisioning");
        getServerGateway().queueRequest(request, (responseJSON, error) -> {
            if (error != null) {
                listener.onComplete(null, null, error);
                return;
            }
            String url, secret;
            try  {
                // If either key is absent, get throws JSONException, and the listener receives the
                // parse error with no url or secret.
                url = (String) responseJSON.get("provisioning_uri");
                secret = (String) responseJSON.get("secret");
                listener.onComplete(url, secret,null);
            } catch (JSONException e) {
                listener.onComplete(null, null, RaveException.exception("Error parsing provisioning URL"));
            }
        });
    }

    /**
     * Launch the provisioning url to show user two-factor authentication.
     * @param url provisioning url
     */
    private void maybeLaunchActivationSequence(String url, String secret, RaveActivationListener listener) {
        // The policy's code listener is registered before handleUrl opens the URI. If the handler
        // declines the URI, neither step runs and code 40 is reported.
        boolean canHandleUrl = mUrlHandler.canHandleURL(url);
        if (canHandleUrl) {
            mActivationPolicy.onPresentChallenge(code -> submitActivationCode(code, secret, listener));
            mUrlHandler.handleUrl(url);
        } else {
            listener.onComplete(null, RaveException.exception(40, "Unable to open provisioning URL"));
        }
    }

    /**
     * Submit the OTP code given by user for verification.
     * @param code OTP code
     * @param listener callback used to handler when server responds to OTP code.
     */
    private void submitActivationCode(String code, String secret, RaveActivationListener listener) {
        // A null or empty code is rejected here, and no request is sent.
        if (TextUtils.isEmpty(code)) {
            listener.onComplete(null, RaveException.exception("Invalid code provided"));
            return;
        }

        // The code and the secret from the provisioning response go together in one POST body.
        JSONObject payload = new JSONObject();
        try {
            payload.put("code", code);
            payload.put("secret", secret);
        } catch (JSONException e) {
            listener.onComplete(null, RaveException.exception("Unable to create payload for activation."));
            return;
        }

        Request.Builder request = getServerGateway().createJSONPOSTRequest("me/totp/provisioning", payload);
        getServerGateway().queueRequest(request, (responseJSON, error) -> {
            if (error != null) {
                listener.onComplete(null, error);
                return;
            }

            try {
                // Each array element is cast to String and kept in order. For example, ["a1","b2"]
                // gives a two-item list, which is returned only if the user refresh below
                // succeeds.
                JSONArray codes = (JSONArray) responseJSON.get("backup_codes");
                List<String> backUpCodes = new ArrayList<>();
                for (int i=0; i<codes.length(); i++) {
                    backUpCodes.add((String) codes.get(i));
                }

                // If the refresh fails, the caller gets null codes and the refresh error, even
                // though the server has already accepted the activation code.
                MidaLor.usersManager.updateCurrent(error1 -> {
                    if (error1 != null) {
                        listener.onComplete(null, error1);
                    } else {
                        listener.onComplete(backUpCodes, null);
                    }
                });
            } catch (JSONException e) {
                listener.onComplete(null, RaveException.exception("Error parsing response for activation."));
            }
        });
    }

    public static String lastUsedToken;
}
