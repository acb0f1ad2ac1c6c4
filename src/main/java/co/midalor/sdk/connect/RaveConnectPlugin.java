/*
 * Contract that the authentication, contacts and friends code uses to drive a provider. It covers
 * identity and token access, forwarding of activity lifecycle and results, readiness checks,
 * mirroring of achievements and scores, sharing and posting, and friend and contact syncing.
 * Asynchronous work reports through RaveCompletionListener or a more specific listener, while
 * queries such as getCurrentToken or getLastKnownReadiness return their answer directly.
 */
package co.midalor.sdk.connect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveContactsManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

/** A login, friends and sharing provider (Facebook, Google, the phone book, ...). */
public interface RaveConnectPlugin {
    /**
     * The only token kind named here, and the one getCurrentToken(RaveTokenType) selects by.
     */
    enum RaveTokenType {
        ACCESS
    }

    /** Friends sync: DEFAULT while never chosen, which then follows RaveSettings.General.AutoSyncFriends. */
    enum RaveFriendsSyncState {
        DEFAULT,
        ENABLED,
        DISABLED
    }

    /** Whether the current user is connected to the provider, and under which provider id. */
    class ConnectState {
        public boolean isConnected;
        public String userId;
    }

    String getKeyName();

    String getDisplayName();

    void initialize(Context context);

    void logOut();

    void getNewToken(RaveCompletionListener listener);

    String getCurrentToken();

    String getCurrentToken(RaveTokenType tokenType);

    String getCurrentUid();

    String getThirdPartySource();

    boolean supportsTokenMigration();

    boolean hasMigratableTokenData();

    void attemptTokenMigration(RaveCompletionListener completionListener);

    void useTokenForRaveUpgrade(String token);

    /**
     * Counterpart to startActivityForResult and startIntentSenderForResult below;
     * RaveConnectPluginProxyActivity routes those calls to the plugin so the results come back
     * here.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void onSaveInstanceState(Bundle outState);

    /**
     * onStart receives the current activity, and onStop takes none.
     */
    void onStart(Activity activity);

    void onStop();

    void startActivityForResult(Intent intent, int requestCode);

    void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException;

    /**
     * getLastKnownReadiness answers at once with a boolean, while checkReadiness reports later
     * through the listener together with any exception.
     */
    boolean getLastKnownReadiness();

    void checkReadiness(RaveAuthenticationManager.RaveReadinessListener listener);

    void mirrorUnlockAchievement(String key, RaveCompletionListener listener);

    void mirrorSubmitScore(String key, float score, RaveCompletionListener listener);

    /**
     * Each supports flag pairs with the operation after it: supportsShare with share,
     * supportsShareInstalled with getShareInstallId, supportsPost with post, and
     * supportsExternalContacts with fetchExternalContacts.
     */
    boolean supportsShare();

    void share(List<String> to, String message, String data, RaveConnectPluginShareRequestsListener listener);

    boolean supportsShareInstalled();

    String getShareInstallId();

    boolean supportsPost();

    void post(String message, String link, String picture, RaveCompletionListener listener);

    Map<String, ?> getRaveAuthDictionary();

    String getRaveAuthKey();

    void setLeaderboardKeyMap(Map<String, String> map);

    void setAchievementKeyMap(Map<String, String> map);

    /**
     * Turns a server connect reply into a ConnectState, and throws JSONException when the reply
     * cannot be read that way.
     */
    ConnectState mapConnectResponse(JSONObject jsonObject) throws JSONException;

    boolean isServiceAvailable();

    boolean supportsExternalContacts();

    void fetchExternalContacts(RaveContactsManager.RaveContactsListener listener);

    void syncFriends(RaveCompletionListener listener);

    void syncContacts(RaveCompletionListener listener);

    void setFriendsSyncEnabled(boolean enabled);

    /**
     * Reports DEFAULT until a choice has been made, as the enum above describes.
     */
    RaveFriendsSyncState getFriendsSyncState();

    Date getLastFriendsSyncDate();

    Date getLastContactsSyncDate();
}
