/*
 * Caches a server-issued access token and its expiry time in a private SharedPreferences file and
 * hands callers a usable token. fetchAccessToken reads the cached pair and then does one of three
 * things: returns it, revalidates it through validateAccessToken, or falls through to
 * fetchNewAccessToken. fetchNewAccessToken requests a fresh token from /me/token and stores it
 * with a locally computed expiry. clearCache empties the preferences file, so the next fetch finds
 * no token and requests a new one.
 */
package co.midalor.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.AccessTokenListener;
import co.midalor.sdk.internal.core.RaveCoreSupport;
import co.midalor.util.logger.RaveLog;

import java.util.Date;

import okhttp3.Request;

import org.json.JSONException;

/**
 * Class to manage Rave Access Token
 */
public class RaveAccessTokenManager extends RaveCoreSupport {
    private static final String TAG = "RaveAccessTokenManager";

    private static final String SHARED_PREFS_KEY = "RaveAccessTokenManager";

    private static final String SHARED_PREFS_KEY_ACCESS_TOKEN_EXPIRE = "RaveAccessTokenManager.AccessTokenExpire";
    private static final String SHARED_PREFS_KEY_ACCESS_TOKEN = "RaveAccessTokenManager.AccessToken";

    /**
     * 86,400,000 ms. A cached token is reused only while at least this much time remains before
     * its stored expiry.
     */
    private static final long DAY_MS = 24 * 60 * 60 * 1000;
    /**
     * 604,800,000 ms, added to the current time when a new token is stored. The server's own
     * expiry replaces it after a successful validation.
     */
    private static final long ACCESS_TOKEN_VALIDITY_PERIOD = 7 * DAY_MS; // 7 days

    public RaveAccessTokenManager(Context context) {
        super(context);
    }

    public static void clearCache(Context context) {
        context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Method to fetch access token.<br/>
     * A locally saved token that is at least one day from expiry is validated with the server
     * (or returned as is in offline mode); otherwise a new token is requested.
     */
    public static void fetchAccessToken(final Context context, AccessTokenListener listener) {

        // execute the listener safely on the current thread
        listener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);

        final SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        // A missing expiry defaults to 0, so the difference below is negative and a new token is
        // requested even if a token string is stored.
        long accessTokenExpire = sharedPreferences.getLong(SHARED_PREFS_KEY_ACCESS_TOKEN_EXPIRE, 0);
        final String accesstoken = sharedPreferences.getString(SHARED_PREFS_KEY_ACCESS_TOKEN, null);
        long nowDate = System.currentTimeMillis();

        // Example: a stored expiry 30 hours ahead gives a difference of 108,000,000 ms, which is
        // at least DAY_MS, so the token is kept. An expiry 20 hours ahead gives 72,000,000 ms,
        // which falls short, so a new token is fetched.
        if ((accesstoken != null) &&
                (accessTokenExpire - nowDate >= DAY_MS)) // reuse existing token if it's 1 day or more before expiry
        {
            // Offline mode skips server validation and returns the cached token without touching
            // its stored expiry.
            if (MidaLor.isOfflineMode()) {
                RaveLog.d(TAG, "Returning existing token");
                listener.onComplete(accesstoken, null);
                return;
            }

            final AccessTokenListener finalListener = listener;

            validateAccessToken(accesstoken, new RaveAccessTokenValidationListener() {

                @Override
                public void onComplete(boolean isValid, Date expires, RaveException error) {

                    // A failed validation request also arrives here with isValid false, so network
                    // or parsing errors lead to a new-token request rather than a failure report.
                    if (isValid) {
                        // store the expiry date reported by the server
                        sharedPreferences.edit()
                                .putLong(SHARED_PREFS_KEY_ACCESS_TOKEN_EXPIRE, expires.getTime())
                                .apply();

                        finalListener.onComplete(accesstoken, null);
                    } else {
                        // request a new token
                        fetchNewAccessToken(context, finalListener);
                    }

                }
            });
        } else {
            // no existing access token, or it will expire soon
            RaveLog.d(TAG, "Getting new token");
            fetchNewAccessToken(context, listener);
        }
    }

    private static void fetchNewAccessToken(final Context context, AccessTokenListener listener) {

        // get a new token
        Request.Builder request = getServerGateway().createJSONGETRequest("/me/token");
        getServerGateway().queueRequest(request, (jsonObject, error) -> {

            if (error != null) {
                listener.onComplete(null, error);
                return;
            }

            try {
                String token = jsonObject.getString("token");

                SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);

                // The expiry is computed on the device as now plus seven days, not read from the
                // response.
                sharedPreferences.edit()
                        .putLong(SHARED_PREFS_KEY_ACCESS_TOKEN_EXPIRE, System.currentTimeMillis() + ACCESS_TOKEN_VALIDITY_PERIOD)
                        .putString(SHARED_PREFS_KEY_ACCESS_TOKEN, token)
                        .apply();

                listener.onComplete(token, error);

            } catch (JSONException e) {
                // A response without a token string reports the parsing error and leaves the
                // cached values unchanged.
                listener.onComplete(null, new RaveException(e));
            }

        });
    }

    /**
     * Method to validate access token provided.
     */
    private static void validateAccessToken(String accessToken, RaveAccessTokenValidationListener listener) {

        // The token itself is placed directly in the request path.
        Request.Builder request = getServerGateway().createJSONGETRequest("/me/token/" + String.format("%s", accessToken));
        getServerGateway().queueRequest(request, (jsonObject, error) -> {

            if (error != null) {
                listener.onComplete(false, null, error);
                return;
            }

            try {
                // Both is_valid and expires must be present. A missing field lands in the catch
                // and the token is reported as invalid.
                listener.onComplete(jsonObject.getBoolean("is_valid"), fromServerDate(jsonObject.getString("expires")), error);
            } catch (JSONException caught) {
                listener.onComplete(false, null, new RaveException(caught));
            }
        });
    }

    public interface RaveAccessTokenValidationListener {
        void onComplete(boolean isValid, Date expires, RaveException error);
    }

}
