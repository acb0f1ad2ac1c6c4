/*
 * Links a player's account from the "telvator" source through the MidaLor connect framework.
 * getNewToken hands login to a game-supplied Authenticator when one was set with setAuthenticator,
 * and otherwise shows ConnectThirdPartyScene. A successful Authenticator result caches the session
 * key and saves the email, and both later feed getRaveAuthDictionary. The saved email lives in the
 * default shared preferences of the mediator's context, while the BFIDMatches flag lives in a
 * separate "BigFishLoginProvider" file reached through mContext. So initialize must run before any
 * BFIDMatches access.
 */
package co.midalor.bigfishscenepack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Patterns;

import co.midalor.bigfishscenepack.ui.scene.impl.ConnectThirdPartyScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.connect.RaveConnectPluginBase;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connect plugin for the "telvator" third-party source. The session key cached under TOKEN_KEY
 * serves as the access token and also as the UID.
 */
public class BFIDConnectPlugin extends RaveConnectPluginBase {

	/**
	 * Lets the game replace the default login scene; its handler reports either an error string or
	 * the session key with the credentials used.
	 */
	public interface Authenticator {
		public interface ResultHandler {
			void onFailed(String errorString);
			void onAuthenticated(String sessionKey, String email, String password);
		}

		void authenticate(final ResultHandler resultHandler);
	}

	/**
	 * Uses the mediator's context, not mContext, so it works as a static call; it returns null
	 * until an email has been saved.
	 */
	public static String getLastUsedEmailAddress() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MidaLor.getManager().getMediator().getContext());
		return sp.getString("LastUsedEmail", null);
	}

	/**
	 * apply writes to disk in the background, but a read straight after already sees the new value
	 * in memory.
	 */
	public static void setLastUsedEmailAddress(String email) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MidaLor.getManager().getMediator().getContext());
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("LastUsedEmail", email);
		editor.apply();
	}

	public static boolean isValidEmail(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}
	public static final String TYPE = "BigFish";

	protected static final String TAG = "BFIDConnectPlugin";

	private static final String TOKEN_KEY = "susi";
	private static final String THIRD_PARTY_SOURCE = "telvator";

	private static final String DISPLAY_NAME = "BigFish";


	private Context mContext;

	private Authenticator mAuthenticator;

	@Override
	public void initialize(Context context) {
		super.initialize(context);

		// getPrefs reads this field, so the BFIDMatches helpers need initialize to have run first.
		mContext = context;
	}

	@Override
	public void onStart(Activity id) {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void getNewToken(final RaveCompletionListener listener) {

		if (mAuthenticator != null) {
			// The game has implemented its own authentication flow.
			mAuthenticator.authenticate(new Authenticator.ResultHandler() {

				@Override
				public void onFailed(String errorString) {
					// The failure path dismisses the shared progress indicator, then passes the
					// error text on wrapped in a RaveException.
					MidaLor.getProgress().dismiss();
					RaveException raveException = new RaveException(errorString);
					listener.onComplete(raveException);
				}

				@Override
				public void onAuthenticated(String sessionKey, String email, String password) {
					// The key is cached before the listener fires, so code run from onComplete
					// already reads the new token and UID.
					cacheToken(sessionKey);
					setLastUsedEmailAddress(email);
					listener.onComplete(null);
				}
			});
		} else {
			// No third party authenticator implemented. Default to RaveSDK's log in scene
			try {
				// The listener is not called in this branch, and exceptions from building or
				// showing the scene are only logged.
				ConnectThirdPartyScene scene = new ConnectThirdPartyScene(MidaLor.getManager().getCurrentActivity());
				scene.show();
			} catch (RaveAlreadyAuthenticatedException e) {
				bfgLog.w(TAG, "RaveAlreadyAuthenticatedException: Access denied for Login scene.");
			} catch (Exception e) {
				bfgLog.e(TAG, e.getMessage());
			}
		}
	}

	@Override
	public RaveConnectPlugin.ConnectState mapConnectResponse(JSONObject connectResponse) throws JSONException {

		RaveConnectPlugin.ConnectState connectState = new RaveConnectPlugin.ConnectState();

		// getJSONObject and getBoolean throw JSONException if "telvator" or its "connected"
		// flag is missing. The same applies to a missing "user" object below, but a missing
		// third_party_id does not throw.
		JSONObject bfLoginProvider = connectResponse.getJSONObject(THIRD_PARTY_SOURCE);
		connectState.isConnected = bfLoginProvider.getBoolean("connected");

		//get user_id for BFIDConnectPlugin
		connectState.userId = connectResponse.getJSONObject("user").optString("third_party_id");
		return connectState;
	}

	public void setAuthenticator(Authenticator authenticator) {
		mAuthenticator = authenticator;
	}

	@Override
	public void logOut() {
		// Clears the cached session key before the base class logout runs.
		cacheToken(null);
		super.logOut();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public Map<String, ?> getRaveAuthDictionary() {
		Map<String, String> parameters = new HashMap<>();
		// The email is null if none has been saved yet.
		parameters.put("email", getLastUsedEmailAddress());
		parameters.put("usertoken", getCurrentToken());
		return parameters;
	}

	@Override
	public String getRaveAuthKey() {
		return THIRD_PARTY_SOURCE;
	}

	@Override
	public String getThirdPartySource() {
		return THIRD_PARTY_SOURCE;
	}

	@Override
	public String getCurrentUid() {
		return getCachedToken();
	}

	@Override
	public String getCurrentToken(RaveConnectPlugin.RaveTokenType type) {
		// Only the ACCESS type yields the session key; any other token type returns null.
		if (type == RaveConnectPlugin.RaveTokenType.ACCESS) {
			return getCachedToken();
		} else {
			return null;
		}
	}

	@Override
	public String getDisplayName() {
		return DISPLAY_NAME;
	}

	@Override
	public String getKeyName() {
		return TYPE;
	}

	private String getCachedToken() {
		return getCachedToken(TOKEN_KEY);
	}

	public void cacheToken(String token) {
		cacheToken(TOKEN_KEY, token);
	}

	private SharedPreferences getPrefs() {
		return mContext.getSharedPreferences("BigFishLoginProvider", Context.MODE_PRIVATE);
	}

	private boolean getBFIDMatches() {
		// Returns false when the flag has never been written.
		return getPrefs().getBoolean("BFIDMatches", false);
	}

	private void setBFIDMatches(boolean bfidMatches) {
		getPrefs().edit().putBoolean("BFIDMatches", bfidMatches).apply();
	}
}
