/*
 * Shows the sign-in home modal with Facebook, Google and email options, and routes each tapped
 * event name to a login flow. A Facebook or Google tap disables those two buttons, sets the static
 * sLoginFlowInitiated flag and calls onThirdPartyWidgetClicked; its completion listener re-enables
 * the buttons, clears the flag and passes the result to onLoginWidgetCompletion. If no activity is
 * resumed when a result arrives, the result is stored and sWelcomeSceneNavigationPending is set,
 * and onResume replays it one second later. Successful and already-authenticated outcomes both end
 * in doPostLogin, which shows the success scene at most once until onStart or
 * invalidStateExitToWelcome clears mPostLoginDone.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BigFishScenePackUtils;
import co.midalor.bigfishscenepack.ChangeButtonAlphaOnInteraction;
import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgreporting.RavePluginType;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.HtmlTextView;
import com.telvator.bfglib.bfgutils.bfgLog;

public class RaveAuthHomeScene extends ModalWindowScene
{
	private static final String TAG = RaveAuthHomeScene.class.getSimpleName();

	/**
	 * Created with no Looper argument, so it binds to the thread that constructs the scene; the
	 * delayed runnables from onResume and the offline dialog run there.
	 */
	private final Handler mHandler = new Handler();
	private static final String XML_RESOURCE_FILE_NAME = "AuthHomeScene.xml";
	private static final String CSS_RESOURCE_FILE_NAME = "AuthHomeScene.css";
	/**
	 * Guards doPostLogin so repeated completions or replays cannot open the success scene twice.
	 */
	private boolean mPostLoginDone = false;

	private Button mFacebookLoginButton;
	private Button mGoogleLoginButton;
	private Button mBfgExistingAccountButton;
	private Button mBfgRegisterButton;

	/**
	 * Keys under which initializeEventListeners registers tap handlers.
	 */
	private static final String BFG_LOGIN_WITH_EMAIL_EVENT = "handleSignIn";
	private static final String BFG_LOGIN_WITH_FACEBOOK_EVENT = "signInWithFacebook";
	private static final String BFG_LOGIN_WITH_GOOGLE_EVENT = "signInWithGoogle";

	/**
	 * Static, so every instance shares it and a scene built later still sees a result that arrived
	 * while activities were paused; cleared as soon as onLoginWidgetCompletion handles a result
	 * with an activity resumed.
	 */
	private static boolean sWelcomeSceneNavigationPending = false;
	/**
	 * Set by onStartUserLogin on a third-party tap; cleared by the completion listener or by the
	 * delayed check in onResume.
	 */
	private static boolean sLoginFlowInitiated = false;

	/**
	 * Tap handlers are registered here, before any view exists; the button fields stay null until
	 * onSceneViewCreated binds them.
	 */
	public RaveAuthHomeScene(Activity activity)
	{
		super(activity);
		initializeEventListeners();
	}

	@Override
	protected String getXmlResourceFileName()
	{
		return XML_RESOURCE_FILE_NAME;
	}

	@Override
	protected String getCSSResourceFileName()
	{
		return CSS_RESOURCE_FILE_NAME;
	}

	@Override
	public void onSceneViewCreated(ViewGroup sceneView)
	{
		View googleContainer = findViewByXMLId("google-container");
		mFacebookLoginButton = (Button) findViewByXMLId("facebook-button");
		mGoogleLoginButton = (Button) findViewByXMLId("google-white-button");
		mBfgExistingAccountButton = (Button) findViewByXMLId("existing-account-button");
		mBfgRegisterButton = (Button) findViewByXMLId("register-button");
		// Hides the whole container rather than the button alone, so the Google row takes no
		// space.
		if (isGoogleLoginDisabled()) {
			googleContainer.setVisibility(View.GONE);
		}
		configureTouchListeners();
	}

	/**
	 * Gives each button alpha feedback on touch; buttons absent from the layout are skipped.
	 */
	private void configureTouchListeners() {
		if (mGoogleLoginButton != null) mGoogleLoginButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
		if (mFacebookLoginButton != null) mFacebookLoginButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
		if (mBfgRegisterButton != null) mBfgRegisterButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
		if (mBfgExistingAccountButton != null) mBfgExistingAccountButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
	}

	  @Override
	  public void onResume() {
		  super.onResume();
		  // The privacy text is prepared again on every resume, so link handling is in place even
		  // after the view is rebuilt.
		  interceptPrivacy(getLocalizedString("BFTermsAndPrivacy"));
		  final String facebookPluginName = getPluginKeyNameInstance(); // Plugin's key, not value
		  // A third-party login started but has not completed. After 4000 ms, if still not completed,
		  // the cancel button is shown and the flag is cleared, so a later resume does not schedule this again.
		  if (sLoginFlowInitiated && !sWelcomeSceneNavigationPending) {
			  mHandler.postDelayed(new Runnable() {
				  @Override
				  public void run() {
					  // Checked again because the completion listener may clear the flag during
					  // the 4000 ms; in that case the cancel button stays hidden.
					  if (sLoginFlowInitiated) {
						  updateCancelButtonVisibility(View.VISIBLE);
						  sLoginFlowInitiated = false;
					  }
				  }
			  }, 4000);
		  }
		  else if ((sWelcomeSceneNavigationPending) && (!TextUtils.isEmpty(facebookPluginName))) {
			  // Complete the login that finished while activities were not resumed
			  mHandler.postDelayed(new Runnable() {
				  @Override
				  public void run() {
					  // If activities are still not resumed when this runs,
					  // onLoginWidgetCompletion defers again and keeps the pending flag set.
					  onLoginWidgetCompletion(facebookPluginName, getExceptionInstance());
				  }
			  }, 1000);
		  }
		  else if (MidaLor.isAuthenticated()) {
			  // Already signed in with no flow pending, so the home scene has nothing to offer and
			  // every scene is dismissed.
			  dismissAll();
		  }

		  // Runs on every branch, so buttons left disabled by an earlier third-party tap become
		  // usable again.
		  enableLoginOptions();
	  }

	  /**
	   * Links are matched by path only, with case ignored, so scheme and host do not matter; a
	   * link whose path equals the privacy page path opens showPrivacy, the terms path opens
	   * showTerms, and any other link returns false, leaving the click unconsumed.
	   */
	  private void interceptPrivacy(CharSequence privacyText) {
		  TextView tv = (TextView) findViewByXMLId("privacy-statement");
		  if (tv != null) {
			  HtmlTextView.prepareTextView(tv, new HtmlTextView.Callback() {
				  @Override
				  public boolean onClick(View view, String url) {
					  boolean consumed = false;
					  if (url != null) {
						  Uri uri = Uri.parse(url);
						  String path = uri.getPath();
						  if (path.equalsIgnoreCase(Uri.parse("https://www.publisher.example/company/privacy.html").getPath())) {
							  bfgManager.sharedInstance().showPrivacy();
							  consumed = true;
						  }
						  else if (path.equalsIgnoreCase(Uri.parse("https://www.publisher.example/company/terms.html").getPath())) {
							  bfgManager.sharedInstance().showTerms();
							  consumed = true;
						  }
					  }

					  return consumed;
				  }
			  }, privacyText);
		  }
	  }

	  /**
	   * The order of checks decides the handling: no-network first, then user cancel, plugin
	   * configuration, already authenticated, the two account-conflict codes, and finally a
	   * generic error dialog.
	   */
	  private void onLoginWidgetCompletion(final String pluginKeyName, RaveException e) {
		  if (!bfgManagerInternal.activitiesStateResumed()) {
			  sWelcomeSceneNavigationPending = true;
			  saveRaveInstanceState(pluginKeyName, e);
			  return;
		  }
		  // Cleared before handling, so a replay scheduled by onResume does not repeat itself.
		  sWelcomeSceneNavigationPending = false;
		  if (e == null) {
			  doPostLogin(pluginKeyName);
		  } else {
			  BigFishScenePackUtils bfgUtils = BigFishScenePackUtils.getInstance();
			  if (bfgUtils.isNoNetworkRaveException(e)) {
				  // Posted through mHandler rather than shown directly, so the dialog opens on the
				  // handler's thread.
				  mHandler.post(new Runnable() {
					  @Override
					  public void run() {
						  showOfflineDialog();
					  }
				  });
			  } else if (e instanceof RaveCanceledException) {
				  // A cancel is only logged; the completion listener has already re-enabled the
				  // buttons.
				  bfgLog.debug(TAG, "Login using " + pluginKeyName + " cancelled by user");
			  } else if (e instanceof RavePluginConfigurationException) {
				  bfgLog.e(TAG, "RavePluginConfigurationException: " + e.getMessage());
				  String errorMessage = getLocalizedString("Unknown error occurred. Please contact developers.").toString();
				  showErrorAlertDialog(errorMessage);
			  } else if (isRaveAlreadyAuthenticatedCause(e)) {
				  // Handled like a success for whichever plugin is currently authenticated.
				  invalidStateExitToWelcome();
			  } else if (e.getErrorCode() == 442 || e.getErrorCode() == 445) {
				  // Account is already connected to a different account
				  String errorMessage = getLocalizedString("BFAccountAlreadyConnectedToAnotherRaveAccount").toString();
				  // The handler ignores which button was pressed: it clears the busy state, logs
				  // out of the "BigFish" connect plugin, then proceeds to the success scene under
				  // the third-party plugin name.
				  showErrorAlertDialog(new BigFishDialogScene.DismissHandler() {
					  @Override
					  public void onDismiss(boolean isPositiveButtonClick) {
						  setSceneIsBusy(false);
						  RaveConnectPlugin bfidConnectPlugin = (RaveConnectPlugin) MidaLor.authenticationManager
								  .getConnectPlugin("BigFish");
						  bfidConnectPlugin.logOut();
						  doPostLogin(pluginKeyName);
					  }
				  }, errorMessage);
			  } else {
				  bfgLog.e(TAG, "Login using " + pluginKeyName + " failed: " + e.getMessage());
				  // An exception with a null or empty message falls back to the localized generic
				  // error text.
				  String errorMessage = !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() :
						  getLocalizedString("Unknown error occurred. Please contact developers.").toString();
				  showErrorAlertDialog(errorMessage);
			  }
		  }
	  }

	  private void doPostLogin(String pluginKeyName) {
		  if (!mPostLoginDone) {
			  showLoginSuccessfulScene(pluginKeyName);
			  mPostLoginDone = true;
		  }
	  }

	  /**
	   * Each handler first checks MidaLor.isAuthenticated and, if the user is signed in, exits to
	   * the welcome path instead of starting another login.
	   */
	  private void initializeEventListeners() {
		  addOnTapListener(BFG_LOGIN_WITH_EMAIL_EVENT, new View.OnClickListener() {
			  @Override
			  public void onClick(View view) {
				  if (MidaLor.isAuthenticated()) {
					  bfgLog.e(TAG, "Invalid attempt to login with a Big Fish account. User is already authenticated");
					  invalidStateExitToWelcome();
				  } else {
					  try {
						  // The RaveLoginScene constructor can throw
						  // RaveAlreadyAuthenticatedException, which the first catch handles.
						  RaveLoginScene loginScene = new RaveLoginScene(getActivity());
						  loginScene.setSceneCompleteListener(getDefaultSceneCompleteListener());
						  loginScene.show();
					  } catch (RaveAlreadyAuthenticatedException raae) {
						  bfgLog.w(TAG, "User is already authenticated. Access denied to Login scene");
						  invalidStateExitToWelcome();
					  } catch (Exception ex) {
						  // Wrapped forms of the already-authenticated error take the same exit;
						  // any other failure is only logged and the home scene stays open.
						  if (isRaveAlreadyAuthenticatedCause(ex)) {
							  bfgLog.w(TAG, "User is already authenticated. Access denied to Login scene");
							  invalidStateExitToWelcome();
						  } else {
							  String errorMessage = !TextUtils.isEmpty(ex.getMessage()) ? ex.getMessage() :
									  "An Unexpected error occurred while authenticating user";
							  bfgLog.e(TAG, errorMessage);
						  }
					  }
				  }
			  }
		  });

		  addOnTapListener(BFG_LOGIN_WITH_FACEBOOK_EVENT, new View.OnClickListener() {
			  @Override
			  public void onClick(View view) {
				  if (MidaLor.isAuthenticated()) {
					  bfgLog.e(TAG, "Invalid attempt to login with a Facebook account. User is already authenticated");
					  invalidStateExitToWelcome();
				  } else {
					  // The buttons are disabled and the flag set before the widget starts; the
					  // listener reverses both before handing over the result, so the delayed
					  // check in onResume cannot show the cancel button afterwards.
					  disableLoginOptions();
					  onStartUserLogin();
					  onThirdPartyWidgetClicked(view.getContext(), "Facebook", new RaveCompletionListener() {
						  @Override
						  public void onComplete(RaveException e) {
							  enableLoginOptions();
							  sLoginFlowInitiated = false;
							  onLoginWidgetCompletion("Facebook", e);
						  }
					  });
				  }
			  }
		  });

		// Same flow as the Facebook handler, with the plugin name "Google".
		addOnTapListener(BFG_LOGIN_WITH_GOOGLE_EVENT, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (MidaLor.isAuthenticated()) {
					bfgLog.e(TAG, "Invalid attempt to login with a Google account. User is already authenticated");
					invalidStateExitToWelcome();
				} else {
					disableLoginOptions();
					onStartUserLogin();
					onThirdPartyWidgetClicked(view.getContext(), "Google", new RaveCompletionListener() {
						@Override
						public void onComplete(RaveException e) {
							enableLoginOptions();
							sLoginFlowInitiated = false;
							onLoginWidgetCompletion("Google", e);
						}
					});
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each start of the scene allows the success scene to be shown once again.
		mPostLoginDone = false;
	}

	  private void onStartUserLogin() {
		  sLoginFlowInitiated = true;
	  }

	private void invalidStateExitToWelcome() {
		// Resetting the guard lets doPostLogin run even after an earlier success; a null plugin
		// name means the source is unknown, and every scene is dismissed instead.
		mPostLoginDone = false;
		setSceneIsBusy(false);
		RavePluginType authPlugin = bfgRave.sharedInstance().getCurrentAuthenticatedPluginType();
		if (authPlugin.getRavePluginName() != null) {
			doPostLogin(authPlugin.getRavePluginName());
		} else {
			// Unknown authentication source: exit the authentication homepage
			bfgLog.e(TAG, "RaveAuthenticationException: Unknown Authentication Source. Exiting Authentication Homepage.");
			dismissAll();
		}
	}

	/**
	 * Restores all four buttons, including the two email buttons that disableLoginOptions leaves
	 * untouched.
	 */
	private void enableLoginOptions() {
		if (mFacebookLoginButton != null) {
			mFacebookLoginButton.setEnabled(true);
			mFacebookLoginButton.setFocusable(true);
		}
		if (mGoogleLoginButton != null) {
			mGoogleLoginButton.setEnabled(true);
			mGoogleLoginButton.setFocusable(true);
		}
		if (mBfgRegisterButton != null) {
			mBfgRegisterButton.setEnabled(true);
			mBfgRegisterButton.setFocusable(true);
		}
		if (mBfgExistingAccountButton != null) {
			mBfgExistingAccountButton.setEnabled(true);
			mBfgExistingAccountButton.setFocusable(true);
		}
	}

	/**
	 * Only the Facebook and Google buttons are disabled; the email buttons stay usable while a
	 * third-party flow runs.
	 */
	private void disableLoginOptions() {
		if (mFacebookLoginButton != null) {
			mFacebookLoginButton.setEnabled(false);
			mFacebookLoginButton.setFocusable(false);
		}
		if (mGoogleLoginButton != null) {
			mGoogleLoginButton.setEnabled(false);
			mGoogleLoginButton.setFocusable(false);
		}
	}

}
