/*
 * Supplies default behaviour for RaveConnectPlugin implementations, so a subclass overrides only
 * what its service supports: most capability checks return false, most getters return null and
 * most actions do nothing. The real work lies in readiness checking, routing activity results and
 * keeping friend and contact sync records. checkReadiness walks through login, current user,
 * connected ID, token and UID match, and updates lastKnownReadiness at each exit. Persistent
 * values go through the authentication manager's plugin persistence store, keyed by getKeyName().
 * These include the sync flag, sync dates and cached tokens, and logOut clears them. Version
 * strings are turned into integers for SDK compatibility checks.
 */
package co.midalor.sdk.connect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveAuthentication;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.RaveSafeCallbackExecutor;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.internal.core.RaveCoreFriends;
import co.midalor.sdk.ui.ProxyResultListener;
import co.midalor.sdk.ui.SceneContextView;
import co.midalor.util.logger.RaveLog;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RaveConnectPluginBase implements RaveConnectPlugin {

	private static final String TAG = "RaveConnectPlugin";
	/**
	 * Result of the most recent readiness check, reset by logOut and written at each exit of
	 * checkReadiness and by the default UID check.
	 */
	protected boolean lastKnownReadiness = false;

    @Override
    public void attemptTokenMigration(final RaveCompletionListener completionListener) {
        // With no migration support, reports success at once with a null error.
        completionListener.onComplete(null);
    }

	@Override
	public void initialize(final Context context) {
		// Do nothing
	}

	@Override
	public void logOut() {
		// Readiness is cleared as well as the persisted data, so getLastKnownReadiness returns
		// false until checkReadiness runs again.
		lastKnownReadiness = false;

		((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager().clearPluginData(this.getKeyName());
	}

    @Override
    public void getNewToken(final RaveCompletionListener listener) {
        listener.onComplete(null);
    }

	@Override
	public String getCurrentToken() {
		// Delegates to the typed overload with ACCESS; that overload returns null here, so a
		// subclass supplies tokens by overriding it.
		return getCurrentToken(RaveConnectPlugin.RaveTokenType.ACCESS);
	}

    @Override
    public String getCurrentToken(final RaveTokenType tokenType) {
        return null;
    }

	@Override
	public String getCurrentUid() {
		return null;
	}

	@Override
	public String getThirdPartySource() {
		return null;
	}

	@Override
	public boolean supportsTokenMigration() {
		return false;
	}

	@Override
	public void useTokenForRaveUpgrade(final String token) {
		// Do nothing
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Do nothing
	}

	@Override
	public void onStart(Activity activity) {
		// Do nothing
	}

	@Override
	public void onStop() {
		// Do nothing
	}

    /**
     * Prefers the context of the top non-dialog scene view to launch the intent. Otherwise it
     * launches through the proxy activity from the current Activity. It registers a listener that
     * passes proxied results to this plugin's onActivityResult and removes itself once a result
     * carries the same request code. It throws RuntimeException when neither a scene view nor an
     * activity exists.
     */
    @Override
    public void startActivityForResult(final Intent intent, final int requestCode) {
        final Activity activity = MidaLor.getManager().getCurrentActivity();
        SceneContextView topNonDialogView = MidaLor.getManager().getSceneViewManager().getTopNonDialogView();

        if (topNonDialogView != null) {
            topNonDialogView.getSceneContext().startActivityForResult(intent, requestCode);
        }
        else {
            if (activity != null) {
                // The listener is registered before the launch, so it is in place when the proxy
                // reports the result.
                RaveSceneContext.addProxyResultListener(new ProxyResultListener() {
                    @Override
                    public void onActivityResult(int updatedRequestCode, int resultCode, Intent data) {
                        // Results with other request codes are also forwarded; only a matching
                        // code removes the listener.
                        RaveConnectPluginBase.this.onActivityResult(updatedRequestCode, resultCode, data);
                        if (requestCode == updatedRequestCode) {
                            RaveSceneContext.removeProxyResultListener(this);
                        }
                    }
                });

                RaveSceneContext.startProxyActivityForResult(activity, intent, requestCode);
            } else {
                throw new RuntimeException("No context available!");
            }
        }
    }

    /**
     * Same routing as startActivityForResult, but for an IntentSender, with the fill-in intent and
     * all flag values passed through unchanged.
     */
    @Override
    public void startIntentSenderForResult(final IntentSender intent, final int requestCode, final Intent fillInIntent, final int flagsMask, final int flagsValues, final int extraFlags) throws IntentSender.SendIntentException {
        final Activity activity = MidaLor.getManager().getCurrentActivity();
        SceneContextView topNonDialogView = MidaLor.getManager().getSceneViewManager().getTopNonDialogView();

        if (topNonDialogView != null) {
            topNonDialogView.getSceneContext().startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
        }
        else {
            if (activity != null) {
                RaveSceneContext.addProxyResultListener(new ProxyResultListener() {
                    @Override
                    public void onActivityResult(int updatedRequestCode, int resultCode, Intent data) {
                        RaveConnectPluginBase.this.onActivityResult(updatedRequestCode, resultCode, data);
                        if (requestCode == updatedRequestCode) {
                            RaveSceneContext.removeProxyResultListener(this);
                        }
                    }
                });

                RaveSceneContext.startProxyIntentSenderForResult(MidaLor.getManager().getCurrentActivity(), intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
            } else {
                throw new RuntimeException("No context available!");
            }
        }
    }

    @Override
	public boolean getLastKnownReadiness() {
		return lastKnownReadiness;
	}

	@Override
	public void checkReadiness(final RaveAuthenticationManager.RaveReadinessListener listener) {
		// We'll make it safe for everyone, since errors in these callbacks shouldn't
		// bring down the application.
		final RaveAuthenticationManager.RaveReadinessListener safeListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG,
				listener);
		// Each early exit reports false with a null error and sets lastKnownReadiness to false.
		// Only the UID check can produce a true result. The later checks run inside the callback
		// of fetchConnectStateOf.
		RaveLog.d(TAG, "Checking readiness of " + this.getDisplayName());

		if (!MidaLor.isLoggedIn()) {
			RaveLog.d(TAG, "Not ready - not logged in");
			lastKnownReadiness = false;
			safeListener.onComplete(false, null);
			return;
		}

		final RaveUser currentUser = MidaLor.getCurrentUser();
		if (currentUser == null) {
			RaveLog.d(TAG, "Not ready - no user");
			lastKnownReadiness = false;
			safeListener.onComplete(false, null);
			return;
		}

		RaveAuthentication.fetchConnectStateOf(this.getKeyName(), (connected, message, exception) -> {
			// The connected ID and token are read only after the connect-state fetch has returned.
			String connectedId = getConnectedId(currentUser);
			if (connectedId == null) {
				RaveLog.d(TAG, "Not ready - no connected ID");
				lastKnownReadiness = false;
				safeListener.onComplete(false, null);
				return;
			}

			if (getCurrentToken() == null) {
				RaveLog.d(TAG, "Not ready - no token");
				lastKnownReadiness = false;
				safeListener.onComplete(false, null);
				return;
			}

			RaveLog.d(TAG, "Checking for UID match");
			checkTokenUidMatchesRaveId(currentUser, new UIDMatchListener() {
				@Override
				public void onCompletion(final boolean matches, final RaveException exception) {
					RaveLog.d(TAG, "Matches = " + matches);
					// Readiness takes the match result directly, and the match check's exception
					// reaches the listener unchanged.
					lastKnownReadiness = matches;

                    safeListener.onComplete(matches, exception);
				}
			});
		});
	}

	// STUB: Plugins should implement this to check if the token UID matches the connected Rave id.
	protected void checkTokenUidMatchesRaveId(final RaveUser currentUser, final UIDMatchListener listener) {
		// The default treats the UID as matching and sets readiness itself as well as through the
		// listener.
		lastKnownReadiness = true;
		listener.onCompletion(true, null);
	}

	/**
	 * An ID is returned only when getThirdPartySource is non-null. The base version returns null,
	 * so checkReadiness stops at "no connected ID" unless a subclass overrides one of these
	 * methods.
	 */
	protected String getConnectedId(final RaveUser currentUser) {
		final String thirdParty = this.getThirdPartySource();
		if (thirdParty != null) {
			return currentUser.getThirdPartyId();
		}

		return null;
	}

	@Override
	public void mirrorUnlockAchievement(final String key, final RaveCompletionListener listener) {
	}

	@Override
	public void mirrorSubmitScore(final String key, final float score, final RaveCompletionListener listener) {
	}

	@Override
	public void share(final List<String> to, final String message, final String data, final RaveConnectPluginShareRequestsListener listener) {
		// Do nothing
	}

	@Override
	public String getShareInstallId() {
		return null;
	}

	@Override
	public boolean supportsShareInstalled() {
		return false;
	}

	@Override
	public void post(final String message, final String link, final String picture, final RaveCompletionListener listener) {
		// Do nothing
	}

	@Override
	public boolean supportsPost() {
		return false;
	}

	@Override
	public Map<String, ?> getRaveAuthDictionary() {
		return null;
	}

	@Override
	public String getRaveAuthKey() {
		return null;
	}

	@Override
	public boolean supportsShare() {
		return false;
	}

	@Override
	public void setLeaderboardKeyMap(final Map<String, String> map) {
	}

	@Override
	public void setAchievementKeyMap(final Map<String, String> map) {
	}

	@Override
	public RaveConnectPlugin.ConnectState mapConnectResponse(final JSONObject jsonObject) throws JSONException {
		return null;
	}

    @Override
    public boolean hasMigratableTokenData() {
        return false;
    }
    @Override
	public boolean isServiceAvailable() {
		// Unlike the capability checks, availability defaults to true.
		return true;
	}

	@Override
	public boolean supportsExternalContacts() {
		return false;
	}

	@Override
	public void fetchExternalContacts(final RaveContactsManager.RaveContactsListener listener) {

	}

	//region Friend Syncing
	@Override
	public void syncFriends(final RaveCompletionListener listener) {
		// The base sync does no network work, but it still records the current time, so
		// getLastFriendsSyncDate reflects the call.
		this.saveLastFriendsSyncDate();
		listener.onComplete(null);
	}

	@Override
	public void syncContacts(final RaveCompletionListener listener) {
		this.saveLastContactsSyncDate();
		listener.onComplete(null);
	}

	/**
	 * Stores the flag under "ShouldSyncFriends" for this plugin's key, where getFriendsSyncState
	 * reads it back.
	 */
	@Override
	public void setFriendsSyncEnabled(final boolean enabled) {
		((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager().savePluginData(this.getKeyName(), "ShouldSyncFriends", enabled);
	}

	@Override
	public RaveFriendsSyncState getFriendsSyncState() {
		// A flag that was never stored yields DEFAULT, distinct from an explicitly stored false,
		// which yields DISABLED.
		if (!((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager().containsPluginData(this.getKeyName(), "ShouldSyncFriends")) {
			return RaveFriendsSyncState.DEFAULT;
		}

		if (((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager().getPluginDataBoolean(this.getKeyName(), "ShouldSyncFriends", false)) {
			return RaveFriendsSyncState.ENABLED;
		}

		return RaveFriendsSyncState.DISABLED;
	}

	@Override
	public Date getLastFriendsSyncDate() {
		return this.getSavedDateForKey("LastFriendsSync");
	}

	@Override
	public Date getLastContactsSyncDate() {
		return this.getSavedDateForKey("LastContactsSync");
	}

	protected Date getSavedDateForKey(final String key) {
		// -1 marks a value never saved and maps to null; a stored 1000 becomes a Date 1000 ms
		// after the epoch.
		long time = ((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager().getPluginDataLong(this.getKeyName(), key, -1);
		if (time == -1) {
			return null;
		}

		return new Date(time);
	}

	protected void saveLastFriendsSyncDate() {
		this.saveCurrentDateForKey("LastFriendsSync");
	}

	protected void saveLastContactsSyncDate() {
		this.saveCurrentDateForKey("LastContactsSync");
	}

	protected void saveCurrentDateForKey(final String key) {
		// Stored as milliseconds since the epoch, the form getSavedDateForKey reads back.
		Date now = new Date();
		((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager().savePluginData(this.getKeyName(), key, now.getTime());
	}

	//endregion

	protected void doSyncContactLists(final String contactLists, final RaveCompletionListener listener) {

        // Without a token the caller gets a RaveException and no sync request is sent.
        String accessToken = getCurrentToken();

		if (accessToken == null) {
			listener.onComplete(new RaveException("No token available"));
			return;
		}

		// RaveSettings.getAsList turns the contactLists setting string into the list of types sent
		// to the server.
		final List<String> typesList = RaveSettings.getAsList(contactLists);

        ((RaveCoreFriends) MidaLor.friendsManager).postContactListSync(this.getRaveAuthKey(), this.getRaveAuthDictionary(), typesList, new RaveCompletionListener() {
			@Override
			public void onComplete(final RaveException error) {
				if (error == null) {
					// On success only the friends sync date is updated; any error goes to the
					// caller unchanged.
					saveLastFriendsSyncDate();
				}

				listener.onComplete(error);
			}
		});
	}

	/**
	 * The token is stored under this plugin's key plus tokenKey; getCachedToken reads it back with
	 * the same pair.
	 */
	protected void cacheToken(final String tokenKey, final String token) {
		((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager().cacheToken(this.getKeyName(), tokenKey, token);
	}

	protected String getCachedToken(final String tokenKey) {
		return ((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager().getCachedToken(this.getKeyName(), tokenKey);
	}

	/* Internal */
	protected void checkSDKVersion(final String currentVersion, final String minVersion, final String maxVerifiedVersion) {
		// Compares versionToInt encodings: below the minimum throws RuntimeException, above the
		// last verified version only logs a warning. For example, current "4.2.0", min "4.0" and
		// max "4.1.9" give 4002000, 4000000 and 4001009. That passes the minimum but triggers the
		// warning.
		int currentVersionNumber = this.versionToInt(currentVersion);
		int minVersionNumber = this.versionToInt(minVersion);
		int maxVerifiedVersionNumber = this.versionToInt(maxVerifiedVersion);

		if (currentVersionNumber < minVersionNumber) {
			throw new RuntimeException(this.getKeyName() + " SDK version [" + currentVersionNumber + "] is below minimum supported version of [" + minVersion + "]");
		}

		if (currentVersionNumber > maxVerifiedVersionNumber) {
			RaveLog.w(TAG,
					this.getKeyName() + " SDK version [" + currentVersionNumber + "] is newer than the latest verified version of [" + maxVerifiedVersion + "]");
		}
	}

	protected int versionToInt(final String version) {
		// Drops everything from the first hyphen, so "5.3.1-beta" becomes "5.3.1". The value is
		// major×1,000,000 + minor×1,000 + patch, giving 5003001. Missing parts count as 0, so "5"
		// gives 5000000. A fourth part is ignored, and a non-numeric part makes Integer.parseInt
		// throw NumberFormatException.
		final String cleanVersion = version.split("\\-")[0];
		final String[] parts = cleanVersion.split("\\.");

		int number = Integer.parseInt(parts[0]) * 1000000;

		if (parts.length > 1) {
			number += Integer.parseInt(parts[1]) * 1000;
		}

		if (parts.length > 2) {
			number += Integer.parseInt(parts[2]);
		}

		return number;
	}

	/**
	 * Callback for checkTokenUidMatchesRaveId; the error is null when the check itself succeeded.
	 */
	public interface UIDMatchListener {
		void onCompletion(boolean matches, RaveException error);
	}
}
