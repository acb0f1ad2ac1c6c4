/*
 * Connects a user's Google account for sign-in and contacts. initialize builds the sign-in client
 * from settings, and onStart records whether Play services are usable. getNewToken launches the
 * sign-in screen, and onActivityResult finishes it by caching the account id and ID token and
 * keeping the server auth code. Those cached values feed getCurrentUid, getRaveAuthDictionary and
 * the UID check, and mapConnectResponse drops the auth code once the server reports it used.
 * initialize must run before other calls, and getNewToken fails until onStart has found Play
 * services.
 */
package co.midalor.sdk.internal.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.connect.RaveConnectPluginBase;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;
import co.midalor.util.logger.RaveLog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RaveGoogleConnectPlugin extends RaveConnectPluginBase {
    private static final String TAG = "RaveGoogleConnectPlugin";
    public static final String TYPE = "Google";
    private static final String DISPLAY_NAME = "Google";
    private static final String TOKEN_KEY = "google_id";
    /**
     * Preference key under which the Google account id is cached at sign-in, so the id stays
     * readable when the Google SDK reports no signed-in account.
     */
    private static final String SHARED_PREF_KEY_GUID = "co.midalor.login.GoogleLoginProvider.guid";
    /**
     * Request code used to launch the sign-in intent; onActivityResult compares against it to
     * recognise its own result.
     */
    private static final int RC_GOOGLE_SIGN_IN = 9000;

    /**
     * Set in initialize and used by getNewToken, logOut and syncContacts, so those calls need
     * initialize first.
     */
    private GoogleSignInClient mClient;
    /**
     * Stays false until onStart runs, so getNewToken refuses and isServiceAvailable reports false
     * before then.
     */
    private boolean mIsPlayServicesAvailable;
    private Context mContext;
    /**
     * Server auth code from the last interactive sign-in, sent as auth_token; cleared on logout or
     * once the server says it was consumed.
     */
    private String mServerAuthCode;
    /**
     * Holds the caller of getNewToken until onActivityResult delivers the sign-in outcome.
     */
    private RaveCompletionListener mNewTokenListener;

    @Override
    public void initialize(final Context applicationContext) {
        super.initialize(applicationContext);
        // mContext must be assigned before buildSignInClient, which passes it to
        // GoogleSignIn.getClient.
        mContext = applicationContext;
        mClient = buildSignInClient();
    }

    public GoogleSignInClient buildSignInClient() {
        // The same configured client ID is used both for the server auth code and for the ID
        // token.
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(RaveSettings.get(RaveSettings.Google.ClientID))
                .requestIdToken(RaveSettings.get(RaveSettings.Google.ClientID));
        // Settings decide the extra scopes: "contacts" adds read-only contacts access and "email"
        // requests the email address; for example ["email"] adds only the email request, and a
        // null list adds nothing.
        List<String> permissions = RaveSettings.getAsList(RaveSettings.Google.ReadPermissions);
        if(permissions != null) {
            if(permissions.contains("contacts")) {
                builder.requestScopes(new Scope("https://www.googleapis.com/auth/contacts.readonly"));
            }

            if(permissions.contains("email")) {
                builder.requestEmail();
            }
        }

        return GoogleSignIn.getClient(mContext, builder.build());
    }

    @Override
    public String getDisplayName() {
        return DISPLAY_NAME;
    }

    @Override
    public void getNewToken(final RaveCompletionListener listener) {
        RaveLog.v(TAG, "Tapped sign in");

        // Play services availability comes from the last onStart; without it the listener gets a
        // configuration exception and no intent is started.
        if (!mIsPlayServicesAvailable) {
            listener.onComplete(new RavePluginConfigurationException("Google Play services are unavailable or out of date. Please install or update and try again."));
            return;
        }
        // Stored before launching so that onActivityResult can report back to this caller.
        mNewTokenListener = listener;
        startActivityForResult(mClient.getSignInIntent(), RC_GOOGLE_SIGN_IN);
    }


    @Override
    public void logOut() {
        RaveLog.v(TAG, "Tapped sign out");
        // Local id, token and auth code are cleared at once; the Google sign-out runs
        // asynchronously and its outcome is only logged.
        cacheGoogleUserId(null);
        cacheToken(TOKEN_KEY, null);
        mServerAuthCode = null;
        mClient.signOut()
            .addOnCompleteListener(task -> RaveLog.d(TAG, "Disconnected from Google"));
        super.logOut();
    }

    @Override
    public void onStart(final Activity activity) {
        // Check for Google Play Services on startup
        mIsPlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    @Override
    public void onStop() {
    }

    @Override
    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        RaveLog.v(TAG, "ActivityResult: " + requestCode);
        // Other request codes return false so that other result handlers can take them.
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            try {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleAccountResult(task);
                RaveLog.d(TAG, "Successful Sign In result");
                // Reached only if handleAccountResult did not throw; the listener is then told of
                // success with a null error.
                callAndClearNewTokenListener(null);
            } catch (RaveException e) {
                RaveLog.e(TAG, "Sign-in failed", e);
                callAndClearNewTokenListener(e);
            }
            return true;
        }
        return false;
    }

    /**
     * getResult rethrows a failed sign-in as ApiException; a network error becomes
     * RaveNoNetworkException and any other status is wrapped in RaveGoogleApiException.
     */
    private void handleAccountResult(Task<GoogleSignInAccount> completedTask) throws RaveException {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            cacheGoogleUserId(account.getId());
            cacheToken(TOKEN_KEY, account.getIdToken());
            mServerAuthCode = account.getServerAuthCode();
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            if(e.getStatusCode() == GoogleSignInStatusCodes.NETWORK_ERROR) {
                throw new RaveNoNetworkException(RaveGoogleApiException.createErrorString(e.getStatusCode()));
            } else {
                throw new RaveGoogleApiException(e);
            }
        }
    }

    /**
     * The listener is cleared after one call, so each sign-in reports once; with no pending
     * listener the result is only logged.
     */
    private void callAndClearNewTokenListener(final RaveException error) {
        if(mNewTokenListener != null) {
            mNewTokenListener.onComplete(error);
            mNewTokenListener = null;
        }
    }

    @Override
    public String getKeyName() {
        return DISPLAY_NAME;
    }

    @Override
    public String getCurrentUid() {
        // The current uid is the Google account id, taken live or from the cache.
        return getCachedGoogleUserId();
    }

    @Override
    public void syncFriends(final RaveCompletionListener listener) {
        // Friend sync goes through the base class using the configured Google contact sync lists.
        doSyncContactLists(RaveSettings.Google.ContactSyncLists, listener);
    }

    @Override
    public void syncContacts(final RaveCompletionListener listener) {
        // silentSignIn reuses the existing grant without showing UI and yields an account whose
        // server auth code is posted below.
        Task<GoogleSignInAccount> task = mClient.silentSignIn();
        task.addOnCompleteListener(completedTask -> {
            try {
                GoogleSignInAccount account = completedTask.getResult(ApiException.class);
                // The callback is installed on the shared me-manager before postContacts, so that
                // post's result reaches this listener and saves the sync date on success.
                MidaLor.getManager().getMeManager().setOperationCallback(new IOperationManager.IOperationCallback() {
                    @Override
                    public void publishResult(final int requestId, final Object user) {
                        saveLastContactsSyncDate();
                        RaveLog.i(TAG, "Added Google Friends");
                        listener.onComplete(null);
                    }

                    @Override
                    public void error(final int requestId, final String description) {
                        RaveLog.e(TAG, "Error adding Google Friends");
                        listener.onComplete(RaveException.exception(requestId, description));
                    }
                });
                // The server auth code travels as extra data on the GOOGLE contacts source.
                MidaLor.getManager().getMeManager().postContacts(ContactsSource.GOOGLE.setExtraData(account.getServerAuthCode()), null, null);
            } catch (ApiException e) {
                RaveLog.w(TAG, "No token available", e);
                listener.onComplete(new RaveGoogleApiException(e));
            }
        });
    }

    @Override
    public boolean supportsExternalContacts() {
        return true;
    }

    @Override
    public void fetchExternalContacts(final RaveContactsManager.RaveContactsListener listener) {
        // Without a signed-in account the listener gets a null contact list and an error, and no
        // task starts.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mContext);
        if(account == null) {
            listener.onComplete(null, new RaveException("Account not available"));
            return;
        }
        new GetGoogleContactsTask(mContext, account.getAccount(), listener).execute();
    }

    private void cacheGoogleUserId(String guid) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        pref.edit().putString(SHARED_PREF_KEY_GUID, guid).apply();
    }

    /**
     * Prefers the Google SDK's last signed-in account and falls back to the id cached in
     * preferences; returns null if neither has one.
     */
    private String getCachedGoogleUserId() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mContext);
        if(account != null) {
            return account.getId();
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            return pref.getString(SHARED_PREF_KEY_GUID, null);
        }
    }

    @Override
    public String getCurrentToken(final RaveConnectPlugin.RaveTokenType tokenType) {
        // The token type is ignored; only the cached ID token is ever returned.
        return getCachedToken(TOKEN_KEY);
    }

    @Override
    public boolean isServiceAvailable() {
        return mIsPlayServicesAvailable;
    }

    @Override
    public String getConnectedId(final RaveUser user) {
        return user.getGoogleId();
    }

    @Override
    protected void checkTokenUidMatchesRaveId(final RaveUser user, final RaveConnectPluginBase.UIDMatchListener listener) {
        String guid = getCachedGoogleUserId();
        // With no known Google id the check reports no match together with an error.
        if(guid == null) {
            listener.onCompletion(false, new RaveException("No GoogleUID available to check"));
            return;
        }
        // Compares from the cached id, so a user without a Google id simply yields false.
        listener.onCompletion(guid.equals(user.getGoogleId()), null);
    }

    @Override
    public Map<String, ?> getRaveAuthDictionary() {
        Map<String, Object> props = new HashMap<>();
        // auth_token is sent only while a server auth code is held; id_token is always present,
        // possibly null.
        if(mServerAuthCode != null) {
            props.put("auth_token", mServerAuthCode);
        }
        props.put("id_token", getCurrentToken());
        return props;
    }

    @Override
    public String getRaveAuthKey() {
        return TOKEN_KEY;
    }

    @Override
    public RaveConnectPlugin.ConnectState mapConnectResponse(JSONObject response) throws JSONException {
        RaveConnectPlugin.ConnectState state = new RaveConnectPlugin.ConnectState();
        // getJSONObject throws JSONException when "google" or "user" is missing, while a missing
        // google_uid gives an empty string.
        JSONObject googleObj = response.getJSONObject("google");
        state.isConnected = googleObj.getBoolean("connected");
        JSONObject profile = response.getJSONObject("user");
        state.userId = profile.optString("google_uid");
        // Once the server reports the code consumed it is dropped so later auth requests do not
        // resend it.
        if(googleObj.optBoolean("auth_token_consumed", false)) {
            mServerAuthCode = null;
        }
        return state;
    }
}
