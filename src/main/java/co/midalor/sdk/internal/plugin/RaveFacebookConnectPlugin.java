/*
 * Connects the SDK to Facebook login, friend lists, sharing and posting through the Facebook SDK.
 * initialize configures that SDK, and once it reports ready, starts a token tracker and runs any
 * app-link fetch that onStart deferred. onActivityResult passes results to the shared
 * CallbackManager, which every login and share dialog registers with before it launches. Tokens
 * pass through cacheToken into the base-class store under one key, and a change of token clears
 * the user id saved in default shared preferences. A referral id from deferred app links waits in
 * its own preferences file until getShareInstallId reads and clears it.
 */
package co.midalor.sdk.internal.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.connect.RaveConnectPluginBase;
import co.midalor.sdk.connect.RaveConnectPluginProxyActivity;
import co.midalor.sdk.connect.RaveConnectPluginShareRequestsListener;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.core.RaveContactImpl;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;
import co.midalor.util.logger.RaveLog;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class RaveFacebookConnectPlugin extends RaveConnectPluginBase {
  public static final String DISPLAY_NAME = "Facebook";
  public static final String TYPE = "Facebook";
  public static final String TOKEN_KEY = "Facebook";
  /**
   * These are the operation ids that the error callback in syncContacts compares against: 302
   * forces a logout, and 303 may trigger data-access reauthorization.
   */
  public static final int RAVE_FACEBOOK_GRAPH_API_SESSION_ERROR = 303;
  public static final int RAVE_FACEBOOK_GRAPH_API_OAUTH_ERROR = 302;
  private static final String TAG = "RaveFacebookConnectPlugin";
  /**
   * The Facebook user id and the date of the last reauthorization prompt live in default shared
   * preferences. The referral request id lives in a separate private file named by
   * SHARED_PREF_REQUEST.
   */
  private static final String SHARED_PREF_KEY_FBUID =
      "co.midalor.login.FacebookLoginProvider.fbuid";
  private static final String SHARED_PREF_KEY_REAUTHORIZE =
      "co.midalor.login.FacebookLoginProvider.reauthorize";
  private static final String SHARED_PREF_REQUEST =
      "co.midalor.FacebookLoginProvider.FbRequest";
  private static final String SHARED_PREF_REQUEST_KEY = "RequestId";
  private CallbackManager callbackManager;
  private AccessTokenTracker accessTokenTracker;
  /**
   * Set from the SDK's init callback; until then, onStart stores its work in deferredFetch instead
   * of running it.
   */
  private boolean isInitialized;
  /**
   * Holds only the latest app-link fetch queued before initialization; it runs once and is then
   * cleared.
   */
  private Runnable deferredFetch;
  private Context context;
  /**
   * Token and user id handed in for migration; both must be set for attemptTokenMigration to build
   * a token from them.
   */
  private String upgradeToken;
  private String upgradeUserId;

  @Override
  public String getKeyName() {
    return TYPE;
  }

  @Override
  public void initialize(final Context context) {
    super.initialize(context);
    this.context = context;

    try {
      // Finding this legacy class means an unsupported SDK is on the classpath. The
      // RuntimeException thrown here is not caught by the catch below, so initialize fails; setup
      // runs only when the lookup fails.
      Class.forName("com.facebook.Session");
      throw new RuntimeException(
          "Rave requires Facebook SDK 4 " + "or higher for Facebook integration");
    } catch (NoClassDefFoundError | ClassNotFoundException e) {
      FacebookSdk.setApplicationId(RaveSettings.get(RaveSettings.Facebook.ApplicationId));
      FacebookSdk.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
      FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
      FacebookSdk.addLoggingBehavior(LoggingBehavior.CACHE);
      FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_INFO);
      FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_WARNING);

      // The lambda runs when the SDK finishes initializing, so the tracker, app activation and
      // deferred fetch all wait for it.
      FacebookSdk.sdkInitialize(context.getApplicationContext(), () -> {
        isInitialized = true;

        accessTokenTracker = new AccessTokenTracker() {
          @Override
          protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
              AccessToken newAccessToken) {
            // Every token change, including a change to null, goes through cacheToken, so a switch
            // of token also clears the saved user id.
            cacheToken(newAccessToken != null ? newAccessToken.getToken() : null);
          }
        };

        activateApp();
        RaveLog.d(TAG, "Facebook SDK initialized");
        if (deferredFetch != null) {
          deferredFetch.run();
          deferredFetch = null;
        }
      });
    }
    // Created after the try block, so it exists before any login or share call registers a
    // callback on it.
    callbackManager = CallbackManager.Factory.create();
  }

  public void activateApp() {
    // App event logging happens only when this setting is true.
    boolean appEventsEnabled = RaveSettings.getAsBoolean(
        RaveSettings.Facebook.AppEventsEnabled);
    if (appEventsEnabled) {
      AppEventsLogger.activateApp((Application) this.context);
    }
  }

  @Override
  public void onStart(final Activity activity) {

    final Runnable runnable = () -> {
      // Reads the referral query parameter from a deferred app link's target URI and stores it for
      // getShareInstallId. A null link or one without a target URI stores nothing.
      AppLinkData.fetchDeferredAppLinkData(activity,
          RaveSettings.get(RaveSettings.Facebook.ApplicationId),
          appLinkData -> {

            if (appLinkData != null) {
              if ((appLinkData.getTargetUri() != null)) {
                String referrerId = appLinkData.getTargetUri().getQueryParameter("referral");
                RaveLog.d(TAG, "Referral ID = " + referrerId);
                saveFBRequestId(activity, referrerId);
              }
            }
          });
    };

    if (isInitialized) {
      // Tracking starts here rather than when the tracker is created, and isTracking prevents a
      // second start.
      if (accessTokenTracker != null && !accessTokenTracker.isTracking()) {
        accessTokenTracker.startTracking();
      }
      runnable.run();
    } else {
      // A later onStart before initialization replaces this runnable, so only the most recent
      // activity's fetch runs.
      deferredFetch = runnable;
    }
  }

  @Override
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent i) {
    // The callback manager gets the first chance at the result; only results it does not claim go
    // to the base class.
    if (callbackManager.onActivityResult(requestCode, resultCode, i)) {
      return true;
    }
    return super.onActivityResult(requestCode, resultCode, i);
  }

  private FacebookCallback<LoginResult> createLoginCallback(
      final RaveCompletionListener listener) {
    // Each outcome re-registers the login manager with a null callback before completing the
    // listener.
    return new FacebookCallback<LoginResult>() {
      @Override
      public void onSuccess(LoginResult loginResult) {
        RaveLog.d(TAG, "Success");
        cacheToken(loginResult.getAccessToken().getToken());
        onFacebookUserIdRetrieved(loginResult.getAccessToken().getUserId());
        LoginManager.getInstance().registerCallback(callbackManager, null);
        listener.onComplete(null);
      }

      @Override
      public void onCancel() {
        RaveLog.d(TAG, "Cancel");
        LoginManager.getInstance().registerCallback(callbackManager, null);
        listener.onComplete(new RaveCanceledException("canceled"));
      }

      @Override
      public void onError(FacebookException exception) {
        RaveLog.d(TAG, "Error - " + exception);
        LoginManager.getInstance().registerCallback(callbackManager, null);
        // An error whose message contains CONNECTION_FAILURE becomes a no-network exception; any
        // other error, including one with a null message, becomes a generic exception.
        if (exception.getMessage() != null &&
            exception.getMessage().contains("CONNECTION_FAILURE")) {
          listener.onComplete(new RaveNoNetworkException(exception.getMessage()));
        } else {
          listener.onComplete(new RaveException(exception));
        }
      }
    };
  }

  @Override
  public void getNewToken(final RaveCompletionListener listener) {
    // An existing SDK token skips login: it is cached, and the listener completes with no error.
    if (AccessToken.getCurrentAccessToken() != null) {
      RaveLog.d(TAG, "Already have a FB access token");
      cacheToken(AccessToken.getCurrentAccessToken().getToken());
      listener.onComplete(null);
      return;
    }
    List<String> permissions = new ArrayList<String>();
    // ReadPermissions is a comma-separated list. For example, "email, user_friends" becomes
    // ["email", "user_friends"] after trimming, and the tokenizer skips empty tokens between
    // adjacent commas.
    StringTokenizer st = new StringTokenizer(
        RaveSettings.get(RaveSettings.Facebook.ReadPermissions), ",");
    while (st.hasMoreTokens()) {
      permissions.add(st.nextToken().trim());
    }

    RaveLog.d(TAG, "logging into Facebook with Read Permissions");

    // The callback has to be registered before logInWithReadPermissions starts the dialog, because
    // its result comes back through the callback manager.
    LoginManager.getInstance().registerCallback(callbackManager,
        createLoginCallback(listener));
    LoginManager.getInstance().logInWithReadPermissions(getProxiedActivity(),
        permissions);
  }

  /**
   * Looks up the Facebook app's package; a NameNotFoundException means the app is absent.
   */
  private boolean isFBAppInstalled(Context context) {
    boolean appInstalled;
    try {
      context.getPackageManager().getPackageInfo(
          "com.facebook.katana", PackageManager.GET_ACTIVITIES);
      appInstalled = true;
    } catch (PackageManager.NameNotFoundException e) {
      appInstalled = false;
    }
    return appInstalled;
  }

  @Override
  public boolean supportsTokenMigration() {
    return true;
  }

  @Override
  public boolean supportsShare() {
    return true;
  }

  @Override
  public boolean supportsExternalContacts() {
    return true;
  }

  @Override
  public boolean supportsPost() {
    return true;
  }

  @Override
  public boolean supportsShareInstalled() {
    return true;
  }

  @Override
  public Map<String, ?> getRaveAuthDictionary() {
    // The auth dictionary carries only the current token, under "token", and stores null when
    // there is no token.
    Map<String, Object> dictionary = new HashMap<String, Object>();
    dictionary.put("token", getCurrentToken());
    return dictionary;
  }

  @Override
  public String getRaveAuthKey() {
    return "facebook";
  }

  @Override
  public RaveConnectPlugin.ConnectState mapConnectResponse(JSONObject response)
      throws JSONException {
    RaveConnectPlugin.ConnectState state = new RaveConnectPlugin.ConnectState();
    // getJSONObject throws JSONException if the facebook or user object is missing, while a
    // missing fb_uid yields an empty string from optString.
    state.isConnected = response.getJSONObject("facebook").getBoolean("connected");
    state.userId = response.getJSONObject("user").optString("fb_uid");
    return state;
  }

  @Override
  public String getConnectedId(RaveUser user) {
    return user.getFacebookId();
  }

  private void cacheToken(final String token) {

    // has the user changed?

    String existingToken = this.getCurrentToken(RaveConnectPlugin.RaveTokenType.ACCESS);

    // A change means an existing token is being cleared or replaced. For example, existing "A"
    // with new "B" or null counts as a change, but a new token with no existing one never does.
    boolean userChanged = (token== null && existingToken != null) || (existingToken != null && !existingToken.equals(token));

    if (userChanged) {
      onFacebookUserIdRetrieved(null);
    }

    // now set the token in the super

    this.cacheToken(TOKEN_KEY, token);
  }

  @Override
  public String getCurrentToken(RaveConnectPlugin.RaveTokenType type) {
    // The token type is ignored; the single cached token is returned for every type.
    return getCachedToken(TOKEN_KEY);
  }

  @Override
  public void syncFriends(RaveCompletionListener listener) {
    doSyncContactLists(RaveSettings.Facebook.ContactSyncLists, listener);
  }

  @Override
  public void syncContacts(final RaveCompletionListener listener) {
    // Without a cached token, the sync fails at once with an error and no request is posted.
    if (getCurrentToken() == null) {
      listener.onComplete(new RaveException("No token available"));
      return;
    }


    // this way, we can track when we synced last and then use that to determine when we will
    // want to sync again //

    MidaLor.getManager().getMeManager().setOperationCallback(new IOperationManager.IOperationCallback() {
      @Override
      public void publishResult(int operationId, Object response) {
        saveLastContactsSyncDate();
        RaveLog.i(TAG, "Added FB Friends");
        listener.onComplete(null);
      }

      @Override
      public void error(int operationId, String errorDescription) {
        if (operationId == RAVE_FACEBOOK_GRAPH_API_OAUTH_ERROR) {
          logOut();
        } else if (operationId == RAVE_FACEBOOK_GRAPH_API_SESSION_ERROR) {
          Date lastReauthorizeAttempt = getSavedDateForKey(SHARED_PREF_KEY_REAUTHORIZE);
          // Reauthorization is offered when data access is no longer active or the last prompt is
          // over 90 days old. The current date is saved first, so repeated session errors inside
          // that window, with data access still active, do not prompt again.
          if (!AccessToken.isDataAccessActive()
              || hasReAuthenticationAttemptExpired(lastReauthorizeAttempt)) {
            saveCurrentDateForKey(SHARED_PREF_KEY_REAUTHORIZE);
            LoginManager instance = LoginManager.getInstance();

            // A successful reauthorization runs syncContacts again with the same listener; a
            // failed or canceled one does nothing further here.
            instance.registerCallback(callbackManager, createLoginCallback(err -> {
              if (err == null) {
                syncContacts(listener);
              }
            }));

            instance.reauthorizeDataAccess(getProxiedActivity());
          }
        }
        RaveLog.e(TAG, "Error adding FB Friends");
        // This runs for every error code, including the two handled above, so the listener
        // receives the error even while reauthorization is under way.
        listener.onComplete(RaveException.exception(operationId, errorDescription));
      }
    });
    MidaLor.getManager().getMeManager().postContacts(ContactsSource.FACEBOOK, null, null);
  }

  @Override
  public void logOut() {
    // cacheToken(null) clears the saved user id only when a token existed, which is why the id is
    // cleared again explicitly below.
    cacheToken(null);
    LoginManager.getInstance().logOut();
    onFacebookUserIdRetrieved(null);
    super.logOut();
  }

  @Override
  protected void checkTokenUidMatchesRaveId(RaveUser user, RaveConnectPluginBase.UIDMatchListener theListener) {
    // Without a cached Facebook user id the match cannot be checked, so it reports false with an
    // exception; otherwise it compares that id with the user's Facebook id.
    final String facebookUid = getCachedFacebookUserId();
    if (facebookUid == null) {
      theListener.onCompletion(false, new RaveException("No FacebookUID available to check"));
    } else {
      theListener.onCompletion(facebookUid.equals(user.getFacebookId()), null);
    }
  }

  @Override
  public String getCurrentUid() {
    return getCachedFacebookUserId();
  }

  /**
   * Saves the id, or null, in default shared preferences; apply writes it asynchronously.
   */
  private void onFacebookUserIdRetrieved(String fbUserId) {
    SharedPreferences sharedPreferences = PreferenceManager
        .getDefaultSharedPreferences(this.context);
    sharedPreferences.edit().putString(SHARED_PREF_KEY_FBUID,
        fbUserId).apply();
  }

  private String getCachedFacebookUserId() {
    // Lookup order: null before the SDK is initialized, then the live token's user id, then the
    // last id saved in preferences.
    if (!FacebookSdk.isInitialized()) {
      // A bit of defensiveness.
      return null;
    } else if (AccessToken.getCurrentAccessToken() != null) {
      return AccessToken.getCurrentAccessToken().getUserId();
    } else {
      SharedPreferences sharedPreferences = PreferenceManager
          .getDefaultSharedPreferences(this.context);
      return sharedPreferences.getString(SHARED_PREF_KEY_FBUID, null);
    }
  }

  @Override
  public void share(java.util.List<String> UserIDs,
                    java.lang.String Title,
                    java.lang.String Message,
                    final RaveConnectPluginShareRequestsListener listener) {
    // A random value, returned as the single request id when the dialog succeeds; it is not
    // included in the shared link.
    final int referralId = Math.abs(new Random().nextInt());

    String shareURL = RaveSettings.get(RaveSettings.Facebook.AppInviteURL);

    // A null or empty invite URL ends the call with an error, which is reported only if a listener
    // is given.
    if (shareURL == null || "".equals(shareURL)) {
      if (listener != null) {
        listener.onComplete(null, null, new RaveException("No invite URL provided"));
      }
    } else {

      ShareLinkContent content = new ShareLinkContent.Builder()
          .setContentUrl(Uri.parse(shareURL)).build();

      ShareDialog shareDialog = new ShareDialog(getProxiedActivity());
      shareDialog.registerCallback(callbackManager,
          new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
              listener.onComplete(Arrays.asList(String.valueOf(referralId)),
                  new ArrayList<>(), null);
            }

            @Override
            public void onCancel() {
              listener.onComplete(null, null, new RaveCanceledException("canceled"));
            }

            @Override
            public void onError(FacebookException error) {
              listener.onComplete(null, null, new RaveException(error));
            }
          });
      shareDialog.show(content);
    }
  }

  @Override
  public void fetchExternalContacts(final RaveContactsManager.RaveContactsListener listener) {

    // Friends are fetched with the current SDK token. Each entry needs both an id and a name, and
    // entries missing either are skipped silently.
    GraphRequest request = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(),
        (jsonArray, response) -> {
          if (response.getError() != null) {
            // Login-recoverable errors start the SDK's recovery flow: success repeats the whole
            // fetch, while cancel or error logs out and then fails the listener. Any other error
            // fails the listener at once.
            if (response.getError().getCategory() == FacebookRequestError.Category.LOGIN_RECOVERABLE) {
              LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                  fetchExternalContacts(listener);
                }

                @Override
                public void onCancel() {
                  logOut();
                  listener.onComplete(null, new RaveCanceledException("canceled"));
                }

                @Override
                public void onError(FacebookException exception) {
                  logOut();
                  listener.onComplete(null, new RaveException(exception));
                }
              });
              LoginManager.getInstance().resolveError(MidaLor.getManager().getCurrentActivity(), response);
              return;
            }
            listener.onComplete(null, new RaveException(response.getError().getException()));
            return;
          }

          ArrayList<RaveContact> contacts = new ArrayList<>();

          for (int i = 0; i < jsonArray.length(); i++) {
            try {
              JSONObject friendObject = jsonArray.getJSONObject(i);

              String id = friendObject.getString("id");
              String displayName = friendObject.getString("name");
              // The picture URL is built from the id alone, and no request is made for it.
              String pictureURL = "http://graph.facebook.com/" + id + "/picture";

              RaveContactImpl contact = RaveContactImpl.external("facebook", id, displayName, pictureURL);
              contacts.add(contact);
            } catch (JSONException e) {
            }
          }

          listener.onComplete(contacts, null);
        });
    request.executeAsync();
  }

  @Override
  public void post(String location,String text, String imagePath, final RaveCompletionListener listener) {

    ShareContent content;

    // With an image path, the post is a photo decoded from that file with the text as its caption;
    // otherwise it is a link share whose quote is the text and whose URL is null.
    if (imagePath != null) {

      File imageFile = new File(imagePath);


      SharePhoto photo = new SharePhoto.Builder()
              .setBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()))
              .setCaption(text)
                .build();

        content = new SharePhotoContent.Builder()
              .addPhoto(photo)
              .build();
    } else {
        content = new ShareLinkContent.Builder()
                .setQuote(text)
                .setContentUrl(null)
                .build();
    }

    // The dialog's result comes back through the shared callback manager, so it depends on
    // onActivityResult being forwarded to this plugin.
    final ShareDialog shareDialog = new ShareDialog(getProxiedActivity());
    shareDialog.registerCallback(callbackManager,
        new FacebookCallback<Sharer.Result>() {
          @Override
          public void onSuccess(Sharer.Result result) {
            listener.onComplete(null);
          }

          @Override
          public void onCancel() {
            listener.onComplete(new RaveCanceledException("canceled"));

          }

          @Override
          public void onError(FacebookException error) {
            listener.onComplete(new RaveException(error));
          }
        });
            shareDialog.show(content);

  }

  @Override
  public void useTokenForRaveUpgrade(String token) {
    this.upgradeToken = token;
  }

  /**
   * Supplies both values that hasMigratableTokenData and attemptTokenMigration need; the
   * single-argument override sets only the token.
   */
  public void useTokenForRaveUpgade(String token, String userId) {
    this.useTokenForRaveUpgrade(token);
    this.upgradeUserId = userId;
  }

  @Override
  public String getShareInstallId() {
    // The stored referral id is handed out once: reading it clears it, so later calls return null
    // until a new app link is saved.
    String requestId = getFBRequestId(MidaLor.getManager().getCurrentActivity());
    if (requestId != null) {
      clearShareInstallId();
    }

    return requestId;
  }

  private void clearShareInstallId() {
    Activity activity = MidaLor.getManager().getCurrentActivity();
    // Writes null only when an id is present, so no preference edit is made otherwise.
    if (getFBRequestId(activity) != null) {
      saveFBRequestId(activity, null);
    }
  }

  private void saveFBRequestId(Activity activity, String requestId) {
    SharedPreferences sp = activity.getSharedPreferences(SHARED_PREF_REQUEST, Context.MODE_PRIVATE);
    sp.edit().putString(SHARED_PREF_REQUEST_KEY, requestId).apply();
  }

  private String getFBRequestId(Activity activity) {

    SharedPreferences sp = activity.getSharedPreferences(SHARED_PREF_REQUEST, Context.MODE_PRIVATE);
    return sp.getString(SHARED_PREF_REQUEST_KEY, null);

  }

  @Override
  public boolean hasMigratableTokenData() {
    // Migratable data is either a complete upgrade token and user id pair or any current SDK
    // token.
    if (this.upgradeToken != null && this.upgradeUserId != null) {
      return true;
    } else {
      // look for a facebook token using the Facebook SDK
      return (AccessToken.getCurrentAccessToken() != null);
    }
  }

  @Override
  public void attemptTokenMigration(final RaveCompletionListener listener) {

    // Without an upgrade token and user id this path needs a current SDK token; callers are
    // expected to check hasMigratableTokenData first.
    if (this.upgradeToken != null && this.upgradeUserId != null) {
      // Builds an access token from the upgrade pair and the configured application id, leaves the
      // remaining fields null, and makes it the SDK's current token.
      AccessToken accessToken = new AccessToken(upgradeToken, RaveSettings.get(RaveSettings.Facebook.ApplicationId), this.upgradeUserId, null, null, null, null, null, null, null);
      AccessToken.setCurrentAccessToken(accessToken);
      listener.onComplete(null);
    } else {
      // Caches the SDK's current token again, so the base-class store matches it.
      cacheToken(AccessToken.getCurrentAccessToken().getToken());
      listener.onComplete(null);
    }
  }

  private Activity getProxiedActivity() {
    // Each call creates a new proxy around the current activity, which is then handed to the login
    // and share dialogs.
    return new RaveConnectPluginProxyActivity(this, MidaLor.getManager().getCurrentActivity());
  }

    /**
     *
     * @param lastReauthorizeAttempt
     *     date of last attempt to reauthorize
     * @return true if last attempt to reauthorize is null or older than 90 days.
     */
    private boolean hasReAuthenticationAttemptExpired(Date lastReauthorizeAttempt) {
        // 7,776,000,000 ms is 90 days at 86,400,000 ms per day. The test is strictly greater, so
        // an attempt exactly that old has not yet expired.
        return lastReauthorizeAttempt == null
            || (System.currentTimeMillis() - lastReauthorizeAttempt.getTime()) > 7776000000L;
    }
}
