/*
 * Starts the MidaLor/Rave SDK for the scene pack and provides the account, newsletter and
 * cross-app-login (CAL) flows built on it. initializeScenePackWithConfig picks a config stream,
 * then sets the global XML scene modes and registers custom view builders and connect plugins. It
 * then starts a background asset pre-cache, installs a token import policy and hands off to
 * MidaLor.initializeRaveWithConfig. Only after that call succeeds does it install the disconnect
 * policy and a current-user observer. checkCrossAppLogin chooses among up to three permission
 * dialogs from the CAL state and reports every choice to the static listener list through
 * fireCALEvent. The setting defaults registered in the static block feed the reminder interval and
 * the Google login check.
 */
package co.midalor.bigfishscenepack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.model.NewsletterSubscriptionResponse;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveNewsletterOptInScene;
import co.midalor.bigfishscenepack.ui.scene.impl.dialog.BigFishProgressDialog;
import co.midalor.bigfishscenepack.widget.ModalWindowWidgetBuilder;
import co.midalor.bigfishscenepack.widget.SwitchWidgetBuilder;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAuthentication;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveContacts;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsers;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.util.XMLSceneUtils;

import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.config.Config;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Initializes Rave, registers custom scenes, handles customizations.  This class is used to 
 * get the SDK up and running as well as setup many basic customizations.
 * 
 */
public class BigFishScenePack {
    /**
     * Public setting keys. The static block below registers a typed default for each one, so reads
     * succeed even when the config omits them.
     */
    public static final String CONSTANT_SETTINGS_NEWSLETTER_NAME = "BigFishSettings.General.NewsletterName";
    public static final String CONSTANT_SETTINGS_SHOW_NEWSLETTER_OPT_IN_POST_LOGIN = "BigFishSettings.UI.ShowNewsletterOptInPostLogin";
    public static final String CONSTANT_SETTINGS_PERMISSION_REMINDER_DAYS = "BigFishSettings.Android.PermissionReminderDays";
    /**
     * Read from Config's Rave settings map in googleIsEnabledInRaveSettings rather than through
     * RaveSettings, so only the config loaded by Config decides Google registration.
     */
    public static final String CONSTANT_SETTINGS_GOOGLE_LOGIN_ENABLED = "BigFishSettings.Android.GoogleLoginEnabled";

    private static final String TAG = BigFishScenePack.class.getSimpleName();
    private static final String DEFAULT_CONFIG_NAME = "config.json";
    /**
     * Default SharedPreferences key holding the epoch-millisecond time the opted-out reminder
     * dialog was last shown. When it is absent it reads as 0, which makes the first reminder due
     * at once.
     */
    public static final String BF_SHARED_PREF_PROMPT_3_LAST_SHOWN_DATE = "TelvaTor_Prompt3LastShownDate";
    /**
     * Static, unsynchronized listener list shared by every CAL prompt. Adding the same listener
     * twice makes it receive each event twice.
     */
    private static final ArrayList<BFCALEventListener> sCalEventListeners = new ArrayList<BFCALEventListener>();
    /**
     * Event names passed to BFCALEventListener.onEvent. PROMPT_n names record a dialog button or
     * cancel, and PERMISSION_REQUEST_n names record the state seen after the SDK permission
     * request that follows it.
     */
    public static final String BF_CAL_EVENT_PROMPT_1_OKAY = "Prompt1_Okay";
    public static final String BF_CAL_EVENT_PROMPT_1_NOTNOW = "Prompt1_NotNow";
    public static final String BF_CAL_EVENT_PROMPT_1_CANCEL = "Prompt1_Cancel";
    public static final String BF_CAL_EVENT_PERMISSION_REQUEST_1_GRANT = "Request1_Grant";
    public static final String BF_CAL_EVENT_PERMISSION_REQUEST_1_DENY = "Request1_Deny";
    public static final String BF_CAL_EVENT_PROMPT_2_OKAY = "Prompt2_Okay";
    public static final String BF_CAL_EVENT_PROMPT_2_DONTSHOWAGAIN = "Prompt2_DontShowAgain";
    public static final String BF_CAL_EVENT_PROMPT_2_CANCEL = "Prompt2_Cancel";
    public static final String BF_CAL_EVENT_PERMISSION_REQUEST_2_GRANT = "Request2_Grant";
    public static final String BF_CAL_EVENT_PERMISSION_REQUEST_2_DENY = "Request2_Deny";
    public static final String BF_CAL_EVENT_PROMPT_3_OKAY = "Prompt3_Okay";
    public static final String BF_CAL_EVENT_PROMPT_3_EXPLAIN = "Prompt3_Explain";
    public static final String BF_CAL_EVENT_PROMPT_3_CANCEL = "Prompt3_Cancel";

    static {
        // Runs once at class load, before any static method here can read these settings. Defaults
        // are a string name, opt-in shown (true), a 30-day reminder interval and Google login off
        // (false).
        RaveSettings.addSetting(CONSTANT_SETTINGS_NEWSLETTER_NAME, null, new RaveSettings.RaveSetting(RaveSettings.SettingType.STRING, false, "FREE TO PLAY NEWSLETTER"));
        RaveSettings.addSetting(CONSTANT_SETTINGS_SHOW_NEWSLETTER_OPT_IN_POST_LOGIN, null, new RaveSettings.RaveSetting(RaveSettings.SettingType.BOOLEAN, false, "true"));
        RaveSettings.addSetting(CONSTANT_SETTINGS_PERMISSION_REMINDER_DAYS, null, new RaveSettings.RaveSetting(RaveSettings.SettingType.INTEGER, false, "30"));
        RaveSettings.addSetting(CONSTANT_SETTINGS_GOOGLE_LOGIN_ENABLED, null, new RaveSettings.RaveSetting(RaveSettings.SettingType.BOOLEAN, false, "false"));
    }

    private static void registerConnectPlugins() {
        // Phonebook and the BFID plugin are always registered. Facebook and Google are registered
        // only when their SDK classes are on the classpath, and Google additionally needs the
        // config flag.
        MidaLor.authenticationManager.registerConnectPlugin("Phonebook");

        MidaLor.authenticationManager.registerConnectPlugin(new BFIDConnectPlugin());

        if (theRaveFacebookLibraryIsPresent()) {
            MidaLor.authenticationManager.registerConnectPlugin("Facebook");
        }

        if (theRaveGoogleLibraryIsPresent() && googleIsEnabledInRaveSettings()) {
            MidaLor.authenticationManager.registerConnectPlugin("Google");
        }
    }

    /**
     * Probes for a Google Play services class by name. NoClassDefFoundError is caught as well, so
     * a class present but unlinkable also counts as absent.
     */
    private static boolean theRaveGoogleLibraryIsPresent() {
        try {
            Class.forName("com.google.android.gms.common.api.GoogleApiClient");
            return true;
        } catch (ClassNotFoundException|NoClassDefFoundError ex) {
            return false;
        }
    }

    private static boolean googleIsEnabledInRaveSettings() {
        try {
            Config config = Config.Companion.getInstance();
            // The cast unboxes an Object. A missing key gives null, and unboxing it throws
            // NullPointerException; a non-Boolean value throws ClassCastException. Both are caught
            // below, so either case yields false.
            if ((boolean) config.getRaveConfigSettings().get(CONSTANT_SETTINGS_GOOGLE_LOGIN_ENABLED)) { return true; }
        } catch (Exception ex) {
            //Do nothing
        }
        return false;
    }

    /**
     * Same classpath probe as the Google check, against the Facebook SDK entry class; no settings
     * flag is consulted.
     */
    private static boolean theRaveFacebookLibraryIsPresent() {
        try {
            Class.forName("com.facebook.FacebookSdk");
            return true;
        } catch (ClassNotFoundException|NoClassDefFoundError ex) {
            return false;
        }
    }

    /**
     *  Initializes rave scene pack.
     *  It's important to check whether the scene pack has been initialized before using this function by using the BigFishScenePack.isScenePackInitialized() API.
     * @param context will be used to interact with assets/images provided by the platform.
     * @param inputStream Used to pass the json config file that stores info for connecting to rave
     * @param completionListener Used as a callback to notify the result and state of initialization
     */
    public static void initializeScenePackWithConfig(final Context context, final InputStream inputStream, final RaveCompletionListener completionListener){
        // Load the config file
        InputStream localInputStream = null;
        try {
            // A null stream means config.json is read from assets. An IOException there is
            // logged and a null stream is handed to initializeRaveWithConfig.
            if(inputStream != null){
                localInputStream = inputStream;
            }else{
                localInputStream = context.getAssets().open(DEFAULT_CONFIG_NAME, AssetManager.ACCESS_BUFFER);
            }

        } catch (IOException ex) {
            bfgLog.e(TAG, "Unable to open default config " + DEFAULT_CONFIG_NAME, ex);
        }
		
        // Set the XMLSceneUtils text view and scale modes
        XMLSceneUtils.textViewMode = XMLSceneUtils.TextViewMode.NOPADDING;
        // Both fields are static, so no-padding text views and fixed scaling apply to every XML
        // scene loaded afterwards. They are set before the custom tags are registered and before
        // the SDK initializes.
        XMLSceneUtils.scaleMode = XMLSceneUtils.ScaleMode.FIXED;
		// Register the custom XML Scene tags before we initialize
        registerCustomXMLTags(context);
        //Register all of the Connect plugins
        registerConnectPlugins();
        //Initialize progress dialog
        BigFishProgressDialog.initializeProgressDialog(context);
        //Pre-cache the resources
        PreCacheResourcesTask cacheResourcesTask = new PreCacheResourcesTask(context);
        // Runs in the background while initialization continues without waiting, so a scene opened
        // early may still load its assets itself.
        cacheResourcesTask.execute();

        // Set our default disconnection and auto import policies
        MidaLor.authenticationManager.setDefaultTokenImportPolicy(new RaveAuthenticationManager.RaveTokenImportPolicy() {
                    // Runs after a token is imported. If a user is already authenticated, the
                    // platform is connected to that account. Otherwise friends are synced only for
                    // platforms listed in the AutoSyncFriends setting. When neither branch
                    // applies, the listener is not called.
                    @Override
                    public void performPostImportAction(final String platformName, final RaveCompletionListener completionListener) {
                        if (MidaLor.isAuthenticated()) {
                            RaveAuthentication.connectTo(platformName, null, completionListener);
                        } else if (RaveSettings.getAsList(RaveSettings.General.AutoSyncFriends).contains(platformName)) {
                            RaveContacts.startFriendSyncFor(platformName, completionListener);
                        }
                    }

                    @Override
                    public boolean shouldImportToken(String s) {
                        // Every platform's token is accepted for import, whatever its name.
                        return true;
                    }
                }
        );
        // localInputStream is null when the assets open failed. The listener passed here is where
        // the post-initialization policies are installed.
        MidaLor.initializeRaveWithConfig(context, localInputStream, new RaveCompletionListener() {

            @Override
            public void onComplete(RaveException ex) {
                if(ex == null){
                    // Decides whether a plugin may be disconnected, using getConnectedTypes. For
                    // example, with connected types ["Facebook"], disconnecting Facebook is
                    // refused when the user has no email, and causes a logout when they do. With
                    // ["Facebook","Google"], it is allowed. With an empty list it is refused.
                    MidaLor.authenticationManager.setDefaultDisconnectPolicy((pluginName, listener) -> {
                        List<String> connectedTypes = getConnectedTypes();
                        if (connectedTypes.size() == 1 && connectedTypes.contains(pluginName)) {
                            if (MidaLor.getCurrentUser().getEmail() == null) {
                                // The error is shown inside a modal scene when one is on top.
                                // Otherwise a plain AlertDialog is built on the context passed to
                                // initialization.
                                RaveSceneContext raveSceneContext = BigFishScenePackUtils.getTopNonDialogScene();
                                if (raveSceneContext instanceof ModalWindowScene) {
                                    raveSceneContext.showErrorAlertDialog("RSDisconnectNoEmail");
                                } else {
                                    AlertDialog.Builder bld = new AlertDialog.Builder(context);
                                    bld.setMessage(RaveAssetsContext.getInstance().getString(context, "RSDisconnectNoEmail"));
                                    bld.setPositiveButton(RaveAssetsContext.getInstance().getString(context, "Ok"), (dialog, which) -> {
                                        dialog.dismiss();
                                    });
                                    bld.create().show();
                                }
                                // false refuses the disconnect, so an account with no email never
                                // loses its last login method.
                                listener.finishDisconnectHandling(false, null);
                            } else {
                                // The user is logged out instead of being left with no linked
                                // login, and false tells the SDK not to perform the disconnect
                                // itself.
                                MidaLor.logOut();
                                listener.finishDisconnectHandling(false, null);
                            }
                        } else {
                            // A plugin that is not the only connected one may be disconnected, but
                            // only while at least one type is connected.
                            listener.finishDisconnectHandling(!connectedTypes.isEmpty(), null);
                        }
                    });

                    // Fires on current-user changes. The work runs only when the changed keys
                    // include "accountState" and the user is now AUTHENTICATED.
                    RaveUsers.addCurrentUserObserver(collection -> {
                        if (collection != null && collection.contains("accountState") && MidaLor.getCurrentUser().getAccountState() == RaveUser.RaveUserState.AUTHENTICATED) {
                            for (RaveConnectPlugin connectPlugin : RaveAuthentication.getConnectPlugins()) {
                                // Reconnects every plugin except the third-party one that holds a
                                // stored access token but reports that it is not ready. The result
                                // is only logged.
                                if (!connectPlugin.getKeyName().equals("BigFish") && connectPlugin.getCurrentToken(RaveConnectPlugin.RaveTokenType.ACCESS) != null && !connectPlugin.getLastKnownReadiness()) {
                                    MidaLor.authenticationManager.connectTo(connectPlugin.getKeyName(), null, new RaveCompletionListener() {
                                        @Override
                                        public void onComplete(RaveException e) {
                                            RaveLog.e(TAG, "Done attempting to connect " + connectPlugin.getDisplayName() + " ex: " + e);
                                        }
                                    });
                                }
                            }
                        }
                    });
                } else {
                    // On failure no disconnect policy or user observer is installed, but the
                    // caller is still notified with the same exception.
                    RaveLog.w(TAG, "Rave Social is not initialized.  Can not complete BigFishConnect initialization");
                }
                // Runs on both the success and failure paths, after the policies are in place on
                // success.
                if (completionListener != null) {
                    completionListener.onComplete(ex);
                }
            }

        });
    }

    /**
     *  Initializes rave scene pack. This method will load the config file from the assets folder.
     *  It's important to check whether the scene pack has been initialized before using this function by using the BigFishScenePack.isScenePackInitialized() API.
     * @param context will be used to interact with assets/images provided by the platform.
     * @param completionListener Used as a callback to notify the result and state of initialization
     */
    public static void initializeScenePack(final Context context, final RaveCompletionListener completionListener){
        // Passes a null stream so the configuration is read from the bundled config.json.
        initializeScenePackWithConfig(context, null, completionListener);
    }

    /**
     *  Initializes rave scene pack. This method will load the config file from the assets folder. No callback for when rave gets initialized.
     *  It's important to check whether the scene pack has been initialized before using this function by using the BigFishScenePack.isScenePackInitialized() API.
     * @param context will be used to interact with assets/images provided by the platform.
     */
    public static void initializeScenePack(final Context context){
        // Same as the overload above, with no caller notification.
        initializeScenePackWithConfig(context, null, null);
    }

    public static boolean isScenePackInitialized() {
        // Reflects the SDK's own initialization flag rather than tracking these scene pack steps
        // separately.
        return bfgRave.sharedInstance().isRaveInitialized();
    }

    /**
     * Handles precaching resources needed by the SDK so they load onto the UI Thread faster
     */
    private static class PreCacheResourcesTask extends AsyncTask<Void, Void, Void> {

        /**
         * Held for the task's lifetime, so the context passed to initialization stays referenced
         * until the background work ends.
         */
        private final Context mActivityContext;
        private final RaveAssetsContext mRaveContext;

        PreCacheResourcesTask(final Context activityContext) {
            mActivityContext = activityContext;
            // Fetched on the constructing thread. The null check in doInBackground covers
            // getInstance returning null.
            mRaveContext = RaveAssetsContext.getInstance();
        }

        protected Void doInBackground(Void... voids) {
            // Either null check logs and skips all loading; nothing is retried.
            if (mActivityContext == null) {
                bfgLog.e(TAG, "Unable to pre-cache resources. Activity context cannot be null");
            } else if (mRaveContext == null) {
                bfgLog.e(TAG, "Unable to pre-cache resources. Rave context cannot be null"); 
            } else {
				// Return values are discarded; each call only loads the XML, CSS or image. Mixed
				// entries with and without extensions are passed to RaveAssetsContext exactly as
				// written.
				mRaveContext.getXmlScene(mActivityContext, "ModalWindowWidget.xml"); 
				mRaveContext.getCss(mActivityContext, "ModalWindowWidget.css"); 
				mRaveContext.getImage(mActivityContext, "Images/portrait-input-error");
				mRaveContext.getImage(mActivityContext, "Images/portrait-input-focus");
				mRaveContext.getImage(mActivityContext, "Images/portrait-input-empty");
				mRaveContext.getImage(mActivityContext, "Images/landscape-input-error");
				mRaveContext.getImage(mActivityContext, "Images/landscape-input-focus");
				mRaveContext.getImage(mActivityContext, "Images/landscape-input-empty");
				mRaveContext.getImage(mActivityContext, "Images/universal-auth-errormsg-1line");
				mRaveContext.getImage(mActivityContext, "Images/universal-auth-errormsg-2line");
				mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-form-clear-input.png");
				mRaveContext.getXmlScene(mActivityContext, "AccountInfoScene.xml"); 
				mRaveContext.getCss(mActivityContext, "AccountScene.css"); 
				mRaveContext.getImage(mActivityContext, "Images/universal-avatar-default");
				mRaveContext.getImage(mActivityContext, "Images/universal-bg-upload");
				mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-nav-close");
				mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-button-green.png");
				mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-button-grey-red-compact.png");
				mRaveContext.getXmlScene(mActivityContext, "AuthHomeScene.xml"); 
				mRaveContext.getCss(mActivityContext, "AuthHomeScene.css"); 
				mRaveContext.getImage(mActivityContext, "Images/bgonly-portrait-authhome@3x.webp");
				mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-nav-close-white");
				mRaveContext.getImage(mActivityContext, "Images/Buttons/portrait-button-facebook.png");
				mRaveContext.getImage(mActivityContext, "Images/Buttons/portrait-button-google.png");
				mRaveContext.getImage(mActivityContext, "Images/divider_line");
				mRaveContext.getImage(mActivityContext, "Images/Buttons/portrait-button-register.png");
				mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-button-grey-green.png");
				mRaveContext.getImage(mActivityContext, "Images/bgonly-landscape-authhome@3x.webp");
				mRaveContext.getXmlScene(mActivityContext, "ForgotPasswordScene.xml"); 
				mRaveContext.getCss(mActivityContext, "ForgotPasswordScene.css"); 
				mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-nav-back");
				mRaveContext.getImage(mActivityContext, "Images/Buttons/landscape-button-blue-big@2x.png");
				mRaveContext.getImage(mActivityContext, "Images/bgonly-portrait-emailsent@3x.webp");
				mRaveContext.getImage(mActivityContext, "Images/bgonly-landscape-emailsent@3x.webp");
				mRaveContext.getXmlScene(mActivityContext, "LoginScene.xml"); 
				mRaveContext.getCss(mActivityContext, "LoginScene.css"); 
				mRaveContext.getImage(mActivityContext, "Images/Buttons/portrait-button-green-big@2x.png");
				mRaveContext.getImage(mActivityContext, "Images/Buttons/landscape-button-blue-big@2x.png");
				mRaveContext.getXmlScene(mActivityContext, "NewsletterOptInScene.xml"); 
				mRaveContext.getCss(mActivityContext, "NewsletterOptInScene.css"); 
				mRaveContext.getXmlScene(mActivityContext, "ProgressWidget.xml"); 
				mRaveContext.getCss(mActivityContext, "ProgressWidget.css"); 
				mRaveContext.getImage(mActivityContext, "Images/background.png");
				mRaveContext.getImage(mActivityContext, "Images/Spinner/progress.png");
				mRaveContext.getImage(mActivityContext, "Images/Spinner/progress_1.png");
				mRaveContext.getImage(mActivityContext, "Images/Spinner/progress_2.png");
				mRaveContext.getImage(mActivityContext, "Images/Spinner/progress_3.png");
				mRaveContext.getImage(mActivityContext, "Images/Spinner/progress_4.png");
				mRaveContext.getImage(mActivityContext, "Images/Spinner/progress_5.png");
				mRaveContext.getImage(mActivityContext, "Images/Spinner/progress_6.png");
				mRaveContext.getImage(mActivityContext, "Images/Spinner/progress_7.png");
				mRaveContext.getImage(mActivityContext, "Images/Spinner/progress_8.png");
				mRaveContext.getImage(mActivityContext, "Images/Spinner/progress_9.png");
				mRaveContext.getImage(mActivityContext, "clear.png");
				mRaveContext.getImage(mActivityContext, "Images/Buttons/ok_button.png");
				mRaveContext.getImage(mActivityContext, "Images/Buttons/ok_button_pressed.png");
				mRaveContext.getXmlScene(mActivityContext, "SignOutScene.xml"); 
				mRaveContext.getCss(mActivityContext, "SignOutScene.css"); 
				mRaveContext.getImage(mActivityContext, "Images/Buttons/portrait-button-grey-big.png");
				mRaveContext.getXmlScene(mActivityContext, "WelcomeScene.xml"); 
				mRaveContext.getCss(mActivityContext, "WelcomeScene.css"); 
				mRaveContext.getImage(mActivityContext, "Images/Buttons/portrait-button-blue-big@2x.png");
				mRaveContext.getImage(mActivityContext, "Images/bgonly-portrait@3x.webp");
				mRaveContext.getImage(mActivityContext, "Images/bgonly-landscape@3x.webp");
				mRaveContext.getImage(mActivityContext, "Images/Buttons/portrait-button-facebook@2x.png");
				mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-button-grey-compact.png");
				mRaveContext.getXmlScene(mActivityContext, "YearPickerScene.xml"); 
			}
            // The AsyncTask has no result or onPostExecute, so initialization never learns whether
            // caching finished.
            return null;
        }
    }

	/**
	 * Helper method to register all of the custom XML tags that will be available
	 * @param activityContext needed for specific pack items
	 */
     protected static void registerCustomXMLTags(final Context activityContext) {
        // Maps XML tag names to builder classes. This must happen before scenes using these tags
        // are parsed, which is why initialization calls it before starting the SDK.
        MidaLor.addCustomViewBuilder("modal-window-widget", ModalWindowWidgetBuilder.class);
        MidaLor.addCustomViewBuilder("progress-widget", BigFishProgressDialog.Builder.class);
        MidaLor.addCustomViewBuilder("switch", SwitchWidgetBuilder.class);
    }

	/**
	 * Opens an e-mail chooser addressed to support, pre-filled with a report about the given user's profile picture
	 */
    public static void reportUserPicture(final Activity appContext, final String userKey) {
		// A mailto URI with ACTION_SENDTO limits the chooser to apps that handle email.
		Uri uri = Uri.fromParts("mailto", "support@helpdesk.example", null);

		Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri); 

		RaveAssetsContext raveAssetsContext = RaveAssetsContext.getInstance();
		// Each English phrase is a key passed to RaveAssetsContext.getString. If a key is returned
		// unchanged, a userKey of "u42" gives a body reading "...report the user u42 for having an
		// inappropriate profile picture."
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, raveAssetsContext.getString(appContext, "Inappropriate profile picture"));
		final String bodyInText = raveAssetsContext.getString(appContext, "Hello, I'd like to report the user") + " " + userKey + " " + raveAssetsContext.getString(appContext, "for having an inappropriate profile picture.");
		sendIntent.putExtra(Intent.EXTRA_TEXT, bodyInText);

		Intent chooser = Intent.createChooser(sendIntent, raveAssetsContext.getString(appContext, "Report abuse..."));
		
		// Needs an Activity because the chooser is started from it without FLAG_ACTIVITY_NEW_TASK.
		appContext.startActivity(chooser);
    }


  public static void showNewsletterOptInScene(Activity activity, BigFishNewsletterOptInListener listener) {
    // The listener is set before show so it is in place before the scene appears.
    RaveNewsletterOptInScene newsletterOptInScene = new RaveNewsletterOptInScene(activity);
    newsletterOptInScene.setNewsletterOptInListener(listener);
    newsletterOptInScene.show();
  }

  public static void submitNewsletterOptInStatus(final boolean status) {
      // Sends the opt-in choice. The callback has three outcomes: a timeout, a response whose
      // success flag is logged, or a null response, which is logged as an error. No result reaches
      // the caller.
      SusiAPI.getInstance().subscribeToNewsletter(status, (NewsletterSubscriptionResponse newsletterSubscriptionResponse, SocketTimeoutException t) -> {
          if (t != null) {
              bfgLog.e(TAG,"Exception in subscribeToNewsletter",t);
          } else if (newsletterSubscriptionResponse!= null) {
              // For example, status true with success true logs "Newsletter Opt In Successful".
              String optInPref = (status) ? "In" : "Out";
              String userMessage = (newsletterSubscriptionResponse.success) ? "Successful" : "Unsuccessful";
              bfgLog.debug(TAG,String.format("Newsletter Opt %s %s", optInPref, userMessage));
          } else {
              bfgLog.e(TAG,"NullPointerException:: Null Response received for Newsletter Subscription");
          }
      });
  }

    private static List<String> getConnectedTypes() {
        // Builds the linked login types from the current user's IDs, treating null and empty the
        // same. For example, Facebook ID "123", Google ID null and third-party ID "" give
        // ["Facebook"]. The names must match the plugin keys compared in the disconnect policy.
        List<String> connectedTypes = new ArrayList<>();
        RaveUser user = MidaLor.getCurrentUser();
        if (user.getFacebookId() != null && !"".equals(user.getFacebookId())) {
            connectedTypes.add("Facebook");
        }
        if (user.getGoogleId() != null && !"".equals(user.getGoogleId())) {
            connectedTypes.add("Google");
        }
        if (user.getThirdPartyId() != null && !"".equals(user.getThirdPartyId())) {
            connectedTypes.add("BigFish");
        }
        return connectedTypes;
    }

    /**
         * Register a listener to listen for CAL events.
     *
     * @param listener The listener to listen for BFCALEvents.
     * @see BFCALEventListener
     */
    public static void registerCALEventListener(final BFCALEventListener listener) {
        // No duplicate check, so one listener registered twice receives each event twice.
        sCalEventListeners.add(listener);
    }

    /**
     * Unregisters a listener.
     *
     * @param listener The listener instance that should be unregistered.
     * @see BFCALEventListener
     */
    public static void unregisterCALEventListener(final BFCALEventListener listener) {
        // ArrayList.remove removes only the first occurrence, so a listener added twice needs two
        // calls.
        sCalEventListeners.remove(listener);
    }

    /**
     * Fires an event to any listeners that are listening.
     *
     * @param action   The action that fired.
     */
    private static void fireCALEvent(final String action) {
        // Listeners are called in registration order on the thread that handled the dialog or
        // callback.
        for (BFCALEventListener listener : sCalEventListeners) {
            try {
                // Any Throwable from a listener is swallowed, so one failing listener cannot stop
                // the rest or break the dialog flow.
                listener.onEvent(action);
            } catch (Throwable throwable) {
                //Fall through
            }
        }
    }

    public static void checkCrossAppLogin(RaveCompletionListener completionListener) {
        // The SDK's current activity serves as the context for strings, preferences, dialogs and
        // the help intent.
        final Context activity = MidaLor.getManager().getCurrentActivity();
        RaveAuthenticationManager.RaveCALState calState = RaveAuthentication.getCALState();
        CharSequence raveButtonText = RaveAssetsContext.getInstance().getString(activity, "Okay");
        if (calState == RaveAuthenticationManager.RaveCALState.STATE_OPTED_OUT) {
            // The interval is a day count from settings, 30 by default, widened to long before the
            // multiplication. For example, 30 × 86,400,000 gives 2,592,000,000 ms, with no int
            // overflow.
            long reminderDaysInMS = RaveSettings.getAsInteger(CONSTANT_SETTINGS_PERMISSION_REMINDER_DAYS);
            reminderDaysInMS *= 24 * 60 * 60 * 1000;
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
            // With no saved time, lastLaunch is 0 and expirationDate is the interval past the
            // epoch, which is long over, so the reminder shows on the first opted-out call.
            long lastLaunch = sharedPref.getLong(BF_SHARED_PREF_PROMPT_3_LAST_SHOWN_DATE, 0);
            long expirationDate = lastLaunch + reminderDaysInMS;
            Date now = new Date();
            // When the interval has not passed, no dialog is shown and completionListener is not
            // called.
            if (now.getTime() > expirationDate) {
                CharSequence raveMessageText = RaveAssetsContext.getInstance().getString(activity, "BFPermissionDeniedExplanation");
                CharSequence raveOpenAppSettingsText = RaveAssetsContext.getInstance().getString(activity, "Learn more");
                // Every exit of this dialog (OK, the help button, or cancel) fires its own event
                // and then reports success with null.
                new AlertDialog.Builder(activity).setMessage(raveMessageText).setPositiveButton(raveButtonText, (dialog, whichButton) -> {
                    fireCALEvent(BF_CAL_EVENT_PROMPT_3_OKAY);
                    if (completionListener != null) {
                        completionListener.onComplete(null);
                    }
                }).setNegativeButton(raveOpenAppSettingsText, (dialog, whichButton) -> {
                    fireCALEvent(BF_CAL_EVENT_PROMPT_3_EXPLAIN);
                    // The help page opens in whatever app handles ACTION_VIEW for the URI.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/app/answers/detail/a_id/2369"));
                    activity.startActivity(i);
                    if (completionListener != null) {
                        completionListener.onComplete(null);
                    }
                }).setOnCancelListener((dialog) -> {
                    fireCALEvent(BF_CAL_EVENT_PROMPT_3_CANCEL);
                    if (completionListener != null) {
                        completionListener.onComplete(null);
                    }
                }).show();
                // The time is saved as soon as the dialog is shown, not when it is answered. A
                // dismissed reminder therefore still waits the full interval before showing again.
                sharedPref.edit().putLong(BF_SHARED_PREF_PROMPT_3_LAST_SHOWN_DATE, now.getTime()).apply();
            }
        } else if (calState == RaveAuthenticationManager.RaveCALState.STATE_NONE || calState == RaveAuthenticationManager.RaveCALState.STATE_NO_PERMISSION) {
            // The first prompt is shown when no CAL state is set or permission is missing. Any
            // other state that is not opted out returns without a dialog or a listener call.
            CharSequence messageText = RaveAssetsContext.getInstance().getString(activity, "BFPermissionPrompt1");
            CharSequence raveSkipButtonText = RaveAssetsContext.getInstance().getString(activity, "Not right now");
            new AlertDialog.Builder(activity).setMessage(messageText).setPositiveButton(raveButtonText, (dialog, whichButton) -> {
                fireCALEvent(BF_CAL_EVENT_PROMPT_1_OKAY);
                // This is the first SDK permission request. A no-network failure is passed to the
                // caller. Any other error falls through to the state check, so only the CAL state
                // decides grant or deny.
                RaveAuthentication.checkCrossAppLogin((e) -> {
                    if (BigFishScenePackUtils.getInstance().isNoNetworkRaveException(e)) {
                        if (completionListener != null) {
                            completionListener.onComplete(e);
                        }
                    } else {
                        // A state still at NO_PERMISSION after the request counts as a denial and
                        // leads to the second prompt. Any other state counts as a grant.
                        if (RaveAuthentication.getCALState() == RaveAuthenticationManager.RaveCALState.STATE_NO_PERMISSION) {
                            fireCALEvent(BF_CAL_EVENT_PERMISSION_REQUEST_1_DENY);
                            CharSequence cancelMessage = RaveAssetsContext.getInstance().getString(activity, "BFPermissionPrompt2");
                            CharSequence doNotShowAgainText = RaveAssetsContext.getInstance().getString(activity, "BFDontShowAgain");
                            new AlertDialog.Builder(activity).setMessage(cancelMessage).setPositiveButton(raveButtonText, (dialog2, whichButton2) -> {
                                fireCALEvent(BF_CAL_EVENT_PROMPT_2_OKAY);
                                // This is the second permission request, with the same no-network
                                // handling as the first.
                                RaveAuthentication.checkCrossAppLogin((error2) -> {
                                    if (BigFishScenePackUtils.getInstance().isNoNetworkRaveException(error2)) {
                                        if (completionListener != null) {
                                            completionListener.onComplete(error2);
                                        }
                                    } else {
                                        if (RaveAuthentication.getCALState() == RaveAuthenticationManager.RaveCALState.STATE_NO_PERMISSION) {
                                            fireCALEvent(BF_CAL_EVENT_PERMISSION_REQUEST_2_DENY);
                                            // After a second denial the user is opted out, so
                                            // later calls take the reminder path above instead of
                                            // these prompts.
                                            RaveAuthentication.setCALOptOut(true);
                                        } else {
                                            fireCALEvent(BF_CAL_EVENT_PERMISSION_REQUEST_2_GRANT);
                                        }
                                        if (completionListener != null) {
                                            completionListener.onComplete(null);
                                        }
                                    }
                                });
                            }).setNegativeButton(doNotShowAgainText, (dialog2, whichButton2) -> {
                                fireCALEvent(BF_CAL_EVENT_PROMPT_2_DONTSHOWAGAIN);
                                // Choosing not to be asked again opts out immediately, without a
                                // second permission request.
                                RaveAuthentication.setCALOptOut(true);
                                if (completionListener != null) {
                                    completionListener.onComplete(null);
                                }
                            }).setOnCancelListener((dialog2) -> {
                                fireCALEvent(BF_CAL_EVENT_PROMPT_2_CANCEL);
                                if (completionListener != null) {
                                    completionListener.onComplete(null);
                                }
                            }).show();
                        } else {
                            // The permission was granted on the first request, so the flow ends
                            // with a null result.
                            fireCALEvent(BF_CAL_EVENT_PERMISSION_REQUEST_1_GRANT);
                            if (completionListener != null) {
                                completionListener.onComplete(null);
                            }
                        }

                    }
                });
            }).setNegativeButton(raveSkipButtonText, (dialog, whichButton) -> {
                // Skipping or cancelling the first prompt only records the event. The state is
                // unchanged, so the next call shows this prompt again.
                fireCALEvent(BF_CAL_EVENT_PROMPT_1_NOTNOW);
                if (completionListener != null) {
                    completionListener.onComplete(null);
                }
            }).setOnCancelListener((dialog) -> {
                fireCALEvent(BF_CAL_EVENT_PROMPT_1_CANCEL);
                if (completionListener != null) {
                    completionListener.onComplete(null);
                }
            }).show();
        }
    }

    /**
     * A listener to listen for rave events that mostly get fired for analytics purposes
     *
     */
    public interface BFCALEventListener {

        /**
         * Invoked whenever a cross app login prompt or permission triggers interacted with.
         */
        public void onEvent(final String calEventName);
    }
}
