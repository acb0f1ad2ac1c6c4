/*
 * Lets a user who is not signed in request a password-reset email, switching between an entry view
 * and an email-sent view. A send tap checks the network and the email format, then
 * verifyAndSendResetEmail asks the users manager whether the account exists and only then calls
 * SusiAPI.forgotPassword. A progress dialog stays up from the tap until each path ends.
 * mHasSentEmail decides which view onSceneViewCreated shows, and the sign-in tap reports the
 * entered email to the listener before finishing.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishForgotPasswordListener;
import co.midalor.bigfishscenepack.ChangeButtonAlphaOnInteraction;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.ForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.util.logger.RaveLog;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.HtmlTextView;

import java.net.SocketTimeoutException;

public class RaveForgotPasswordScene extends ModalWindowScene {
	private static final String TAG = RaveForgotPasswordScene.class.getSimpleName();
	private static final String CSS_RESOURCE_FILE_NAME = "ForgotPasswordScene.css";

	private static final String XML_RESOURCE_FILE_NAME = "ForgotPasswordScene.xml";
	private static final String SCENE_NAME = "ForgotPasswordScene";

	private static final String ACTION_SEND_EMAIL = "send_email";

	private CharSequence mEmailAddress = null;
	private Button mSendEmailButton;
	private BigFishForgotPasswordListener mForgotPasswordListener;
	private View mForgotPasswordScene;
	private View mEmailSentScene;

	/**
	 * True once a reset email succeeds; onSceneViewCreated uses it to pick the visible view, and
	 * the sign-in tap and back press clear it.
	 */
	private boolean mHasSentEmail = false;


	/**
	 * Throws if a user is already signed in, so the scene can never be built for an authenticated
	 * session; emailAddress may be null, which only skips the prefill.
	 */
	public RaveForgotPasswordScene(Activity activity, String emailAddress) throws RaveAlreadyAuthenticatedException {
		super(activity);
		if (MidaLor.isAuthenticated()) {
			throw new RaveAlreadyAuthenticatedException();
		}
		mEmailAddress = emailAddress;
		addOnTapListeners();
	}

	public RaveForgotPasswordScene(Activity activity) throws RaveAlreadyAuthenticatedException {
		// The cast makes the call resolve to the two-argument constructor.
		this(activity, (String)null);
	}

	@Override
	protected String getXmlResourceFileName() {
		return XML_RESOURCE_FILE_NAME;
	}

	@Override
	protected String getCSSResourceFileName() {
		return CSS_RESOURCE_FILE_NAME;
	}

	@Override
	public void onSceneViewCreated(ViewGroup view) {
		mForgotPasswordScene = findViewByXMLId("forgot-password-scene");
		// A rebuilt view shows whichever of the two views matches mHasSentEmail, so an email
		// already sent is not requested again.
		mForgotPasswordScene.setVisibility(mHasSentEmail ? View.GONE : View.VISIBLE);
		mEmailSentScene = findViewByXMLId("email-sent-scene");
		mEmailSentScene.setVisibility(mHasSentEmail ? View.VISIBLE : View.GONE);
		
		mSendEmailButton = (Button) findViewByXMLId("send-email-button");
		if (mSendEmailButton != null) mSendEmailButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
		if (mEmailTextField != null) {
			if (!TextUtils.isEmpty(mEmailAddress)) {
				mEmailTextField.setText(mEmailAddress);
				mEmailTextField.setSelection(mEmailAddress.length());
			}
			mEmailTextField.requestFocus();
			mEmailTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			mEmailTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			mEmailTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// An Enter key-down or the IME Done action runs the send handler through
					// performClick; returning false lets the editor's default handling go on.
					if( ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
						if (mSendEmailButton != null) {
							mSendEmailButton.performClick();
						}
					}
					return false;
				}
			});
		} else {
			RaveLog.e(TAG, TAG + " XML missing element with id login-email-field");
		}
		
		TextView helpTextView = (TextView) findViewByXMLId("need-help-label");
		if (helpTextView != null) {
			HtmlTextView.prepareTextView(helpTextView, new HtmlTextView.Callback() {
				@Override
				public boolean onClick(View view, String url) {
					boolean consumed = false;
					if (url != null) {
						// Any non-null link in the help label opens in the web browser; onResume
						// prepares the label again with localized text.
						bfgManager.sharedInstance().showWebBrowser(url);
						consumed = true;
					}
					
					return consumed;
				}
			});
		}
		
	}

	private void addOnTapListeners() {
		addOnTapListener(ACTION_SEND_EMAIL, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Abort if network is not available
				if (!MidaLor.isNetworkAvailable()) {
					RaveLog.e(TAG, "Unable to reset password. Device has no internet connection.");
					showNoConnectionDialog();
					return;
				}
				// The progress dialog appears before validation, so every early exit after this
				// point must dismiss it.
				showRaveProgressDialog("Sending email...", null);
				mEmailAddress = mEmailTextField.getText().toString();
				if (!BFIDConnectPlugin.isValidEmail(mEmailAddress)) {
					// A bad format flags the primary email error, marks the field as an error and
					// shows the invalid-email message if that view exists.
					sHasPrimaryEmailError = true;
					updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
					if (mInvalidEmailErrorDialog != null) {
						mInvalidEmailErrorDialog.setVisibility(View.VISIBLE);
					}
					dismissRaveProgressDialog();
					return;
				}
				
				verifyAndSendResetEmail();
			}
		});
		addOnTapListener("handleSignIn", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reset so the entry view shows the next time the scene is built; the listener
				// gets the last entered email, or null if none was entered.
				mHasSentEmail = false;
				if (mForgotPasswordListener != null) {
					mForgotPasswordListener.onSceneComplete(RaveCallbackResult.RESULT_SUCCESSFUL, null, mEmailAddress == null ? null : mEmailAddress.toString());
				}
				finish();
			}
		});

	}
	
	@Override
	  public void onResume() {
		  super.onResume();
		  // The help link is prepared again on every resume with the localized text.
		  interceptHyperlink("need-help-label", getLocalizedString("BFNeedHelp"));
	  }

	  private void interceptHyperlink(String viewId, CharSequence hyperlinkText) {
		  TextView hyperlink = (TextView) findViewByXMLId("need-help-label");
		  if (hyperlink != null) {
			  HtmlTextView.prepareTextView(hyperlink, new HtmlTextView.Callback() {
				  @Override
				  public boolean onClick(View view, String url) {
					  boolean consumed = false;
					  if (url != null) {
						  bfgManager.sharedInstance().showWebBrowser(url);
						  consumed = true;
					  }
					  
					  return consumed;
				  }
			  }, hyperlinkText);
		  }
	  }
	  
	  /**
	   * The network is checked again here because it can drop between the tap and this call; with
	   * no network the dialog is dismissed and the server-unavailable dialog shown.
	   */
	  private void verifyAndSendResetEmail() {
		  if (MidaLor.isNetworkAvailable()) {
			  // The account-existence check comes first, so a reset is requested only for an email
			  // with a valid account.
			  MidaLor.usersManager.checkThirdPartyAccountExists(mEmailAddress.toString(), new RaveUsersManager.RaveAccountExistsListener() {
				  @Override
				  public void onComplete(boolean accountValid, boolean accountActive, RaveException raveException) {
					  // Any exception from the check is shown as the server being unavailable, not
					  // as a bad email.
					  if (raveException != null) {
						  dismissRaveProgressDialog();
						  showServerUnavailableDialog();
					  } else if (!accountValid) {    // Email account does not exist
						  dismissRaveProgressDialog();
						  // An unknown email flags the secondary error and shows the
						  // account-validity message, keeping the entry view open for correction.
						  sHasSecondaryEmailError = true;
						  updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
						  if (mAccountValidityErrorDialog != null) {
							  mAccountValidityErrorDialog.setVisibility(View.VISIBLE);
						  }
					  } else {
						  SusiAPI.getInstance().forgotPassword(mEmailAddress.toString(), new ForgotPasswordListener() {
							  @Override
							  public void onResponse(ForgotPasswordResponse response, SocketTimeoutException e) {
								  // Dismissed first, so every response branch ends with the dialog
								  // gone.
								  dismissRaveProgressDialog();
								  if (e != null) {
									  showServerUnavailableDialog();
								  } else if ((response != null) && (response.success)) {
									  // The email-sent view replaces the entry view, and the flag
									  // keeps it that way if the view is rebuilt.
									  mHasSentEmail = true;
									  mEmailSentScene.setVisibility(View.VISIBLE);
									  mForgotPasswordScene.setVisibility(View.GONE);
				  } else if (response == null) {    // response == null. No internet try again later
					  showMessageAlertDialog(getLocalizedString("RSNoInternetConnectionErrorStr"));
				  } else {
					  // The text is "Error: " followed by the localized server message, or nothing
					  // after the colon when forgotPassword is null.
					  showErrorAlertDialog(getLocalizedString("Error")
							  + ": "
							  + (response.forgotPassword == null ? "" : getLocalizedString(response.forgotPassword.msg)));
				  }
			  }
				  });
			  }
		  }
		  });
		  } else {
			  dismissRaveProgressDialog();
			  showServerUnavailableDialog();
		  }
	}

	/**
	 * The listener is notified only from the sign-in tap.
	 */
	public void setForgotPasswordListener(BigFishForgotPasswordListener forgotPasswordListener) {
		mForgotPasswordListener = forgotPasswordListener;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Cleared after the default back handling, so the next creation of this scene starts on
		// the entry view.
		mHasSentEmail = false;
	}

}
