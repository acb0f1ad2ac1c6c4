/*
 * Runs a modal sign-in scene that offers email/password login through the BigFish connect plugin,
 * plus Facebook and Google buttons, and sends every result to one completion handler. Email and
 * password taps are checked locally first, then loginWithBigFish starts the plugin login; that
 * login depends on the authenticator onResume installs and onPause removes, which checks that the
 * account exists and calls SusiAPI.signIn. Each outcome reaches onLoginWidgetCompletion, which
 * either shows an error or calls doPostLogin to show the success scene once. Static fields carry
 * the email, the login-in-progress flag and the deferred-navigation flag across pauses and
 * instances, so onResume can replay a completion that arrived while activities were not resumed.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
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
import co.midalor.bigfishscenepack.BigFishScenePackUtils;
import co.midalor.bigfishscenepack.ChangeButtonAlphaOnInteraction;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAuthentication;
import co.midalor.sdk.core.RaveUsers;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.util.logger.RaveLog;

import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgreporting.RavePluginType;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class RaveLoginScene extends ModalWindowScene
{
    private static final String TAG = RaveLoginScene.class.getSimpleName();

    /**
     * These strings serve both as tap-listener IDs registered in addOnTapListeners and as the
     * event names for the third-party buttons.
     */
    private static final String BFG_LOGIN_WITH_FACEBOOK_EVENT = "signInWithFacebook";
    private static final String BFG_LOGIN_WITH_GOOGLE_EVENT = "signInWithGoogle";

    /**
     * Static, so the last typed or passed-in email outlives this instance; onSceneViewCreated
     * prefers it over the last used address, and the authenticator reads it as the account to
     * check.
     */
    private static String sEmail;
    
    /**
     * The no-argument Handler binds to the looper of the thread that builds the scene, so every
     * runnable posted here runs later on that same thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Guards doPostLogin so the success scene is posted at most once per login; onStart and
     * invalidStateExitToWelcome reset it.
     */
    private boolean mPostLoginDone = false;

    private Button mFacebookLoginButton;
    private Button mGoogleLoginButton;
    private Button signInButton = null;

    // Flag to indicate whether one of the Login options is clicked
    private static boolean sLoginFlowInitiated;
    /**
     * Set when a completion arrives while activities are not resumed; onResume then replays the
     * saved plugin key and exception instead of starting the cancel-button timer.
     */
    private static boolean sWelcomeSceneNavigationPending;

    public RaveLoginScene(Activity activity) throws RaveAlreadyAuthenticatedException
    {
        super(activity);

        // Refuses to build the scene for an already signed-in user, before any tap listener is
        // registered.
        if (MidaLor.isAuthenticated())
        {
            throw new RaveAlreadyAuthenticatedException();
        }

        addOnTapListeners();
    }

    public RaveLoginScene(Activity activity, String email) throws RaveAlreadyAuthenticatedException
    {
        // If the delegated constructor throws, sEmail keeps its previous value; otherwise the
        // passed email replaces it before the view is built and prefilled.
        this(activity);
        sEmail = email;
    }
    
    @Override
    protected String getXmlResourceFileName()
    {
        return "LoginScene.xml";
    }

    @Override
    protected String getCSSResourceFileName()
    {
        return "LoginScene.css";
    }

    protected void addOnTapListeners()
    {
        // The email and password fields used here, the error flags and the error dialogs are
        // inherited, not declared in this class.
        addOnTapListener("loginWithEmail", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Every tap handler begins with this check and routes a signed-in user through
                // invalidStateExitToWelcome instead of starting another login.
                if (MidaLor.isAuthenticated())
                {
                    bfgLog.e(TAG, "Invalid attempt to invoke Login with Email. User is already authenticated");
                    invalidStateExitToWelcome();
                    return;
                }

                if (MidaLor.isNetworkAvailable())
                {
                    //Check for user entered input: since user has to enter email ID and password
                    //email ID entered can be valid or in-valid (user can enter in correct email ID eg abc@def)
                    sEmail = mEmailTextField.getText().toString();

                    // An empty or badly formed address sets the primary email error, shows its
                    // dialog if one exists and styles the field as an error; the password is still
                    // checked so both errors can show at once.
                    if (sEmail.isEmpty() || !BFIDConnectPlugin.isValidEmail(sEmail))
                    {
                        sHasPrimaryEmailError = true;

                        if (mInvalidEmailErrorDialog != null)
                        {
                            mInvalidEmailErrorDialog.setVisibility(View.VISIBLE);
                        }

                        updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                    }
                    String password = mPasswordTextField.getText().toString();
                    //Password entered can be : Blank, Less than 5 chars, more than 12 chars
                    if (password.length() == 0 || password.length() < 5 || password.length() > 12)
                    {
                        sHasPrimaryPasswordError = true;
                        if (mInvalidPasswordErrorDialog != null)
                        {
                            mInvalidPasswordErrorDialog.setVisibility(View.VISIBLE);
                        }
                        updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                    }

                    // Login starts only when neither primary error flag is set; this handler sets
                    // those flags but does not clear them.
                    if (!sHasPrimaryEmailError && !sHasPrimaryPasswordError)
                    {
                        loginWithBigFish();
                    }
                }
                else
                {
                    showOfflineDialog();
                }
            }
        });

        addOnTapListener("handleForgot", new View.OnClickListener() 
        {           
            @Override
            public void onClick(View v) 
            {               
                if (MidaLor.isAuthenticated()) 
                {
                    bfgLog.e(TAG, "Invalid attempt to access Forgot Password scene. User is already authenticated");
                    invalidStateExitToWelcome();
                    return;
                }
            
                // Error state and the typed password are cleared before leaving for the
                // forgot-password scene, which gets the current sEmail to prefill.
                resetErrorFlags();
                clearPassword();
                
                try 
                {
                    RaveForgotPasswordScene forgotPassword = new RaveForgotPasswordScene(getActivity(), sEmail);
                    forgotPassword.setForgotPasswordListener(new BigFishForgotPasswordListener() 
                    {
                        @Override
                        public void onSceneComplete(RaveCallbackResult result, RaveException exception, String email)
                        {
                            // Only a successful result with no exception copies the returned email
                            // back into sEmail and the field, with the cursor moved to the end.
                            if(result == RaveCallbackResult.RESULT_SUCCESSFUL &&
                               exception == null)
                            {
                                sEmail = email;
                                if(!TextUtils.isEmpty(sEmail))
                                {
                                    mEmailTextField.setText(sEmail);
                                    mEmailTextField.setSelection(sEmail.length());
                                }
                            }
                        }
                    });
                    forgotPassword.setSceneCompleteListener(null);
                    forgotPassword.show();
                }
                catch (RaveAlreadyAuthenticatedException e) 
                {
                    bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Forgot Password scene.");
                    invalidStateExitToWelcome();
                }
                catch (Exception e)
                {
                    // A general exception whose cause the helper reports as already-authenticated
                    // gets the same handling as the direct exception; anything else is only
                    // logged, with a fallback message when the exception has none.
                    if (isRaveAlreadyAuthenticatedCause(e))
                    {
                        bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
                        invalidStateExitToWelcome();
                    }
                    else
                    {
                        bfgLog.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage()
                                                                         : "An Unexpected error occurred while authenticating user");
                    }
                }
            }
        });

        addOnTapListener(BFG_LOGIN_WITH_FACEBOOK_EVENT, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (MidaLor.isAuthenticated())
                {
                    bfgLog.e(TAG, "Invalid attempt to login with a Facebook account. User is already authenticated");
                    invalidStateExitToWelcome();
                    return;
                }
                
                // Both social buttons are disabled and sLoginFlowInitiated is set before the
                // widget opens; onResume uses that flag to show the cancel button if the flow has
                // not finished within four seconds.
                disableLoginOptions();
                onStartUserLogin();

                onThirdPartyWidgetClicked(v.getContext(), "Facebook", new RaveCompletionListener()
                {
                    @Override
                    public void onComplete(RaveException e)
                    {
                        // re-enable the login options
                        enableLoginOptions();
                        sLoginFlowInitiated = false;
                        onLoginWidgetCompletion("Facebook", e);
                    }
                });
            }
        });

        addOnTapListener(BFG_LOGIN_WITH_GOOGLE_EVENT, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (MidaLor.isAuthenticated())
                {
                    bfgLog.e(TAG, "Invalid attempt to login with a Google account. User is already authenticated");
                    invalidStateExitToWelcome();
                    return;
                }

                // Same sequence as the Facebook handler, differing only in the plugin key passed
                // to the widget and the completion handler.
                disableLoginOptions();
                onStartUserLogin();

                onThirdPartyWidgetClicked(v.getContext(), "Google", new RaveCompletionListener()
                {
                    @Override
                    public void onComplete(RaveException e)
                    {
                        // re-enable the login options
                        enableLoginOptions();
                        sLoginFlowInitiated = false;
                        onLoginWidgetCompletion("Google", e);
                    }
                });
            }
        });
    }
    
    /**
     * Starts the email/password login; the actual credential check runs through the authenticator
     * set on this plugin in onResume.
     */
    protected void loginWithBigFish()
    {
        BFIDConnectPlugin plugin = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish");
        //clear cached token
        plugin.cacheToken(null);
        RaveCompletionListener completionListener = new RaveCompletionListener()
        {
            @Override
            public void onComplete(RaveException e)
            {
                onLoginWidgetCompletion("BigFish", e);
            }
        };

        // Busy state and disabled social buttons stay in place until a completion path, a dismiss
        // handler or invalidStateExitToWelcome changes them.
        setSceneIsBusy(true);
        disableLoginOptions();
        try
        {
            MidaLor.authenticationManager.loginWith("BigFish", completionListener);
        }
        catch (RaveAlreadyAuthenticatedException e)
        {
            bfgLog.e(TAG, "Exception in loginWith", e);
            invalidStateExitToWelcome();
        }
        catch (Exception e)
        {
            if (isRaveAlreadyAuthenticatedCause(e))
            {
                bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
                invalidStateExitToWelcome();
            }
            else
            {
                bfgLog.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage()
                                                                 : "An Unexpected error occurred while authenticating user");
            }
        }
    }

    @Override
    public void onSceneViewCreated(ViewGroup root)
    {
        // Fields are looked up by their XML IDs; a missing social or sign-in button leaves its
        // field null, and addTouchSupport and the enable and disable helpers skip null buttons.
        View googleContainer = findViewByXMLId("google-container");
        
        mFacebookLoginButton = (Button) findViewByXMLId("facebook-button");
        mGoogleLoginButton = (Button) findViewByXMLId("google-white-button");

        signInButton = (Button) findViewByXMLId("sign-in-button");

        if (isGoogleLoginDisabled())
        {
            googleContainer.setVisibility(View.GONE);
        }

        if (mEmailTextField == null)
        {
            RaveLog.e(TAG, "No email field with XML ID login-email found");
        }
        else
        {
            // Prefill order: the static sEmail first, then the plugin's last used address, else
            // the field stays empty; the cursor is placed after the text either way.
            if (!TextUtils.isEmpty(sEmail))
            {
                mEmailTextField.setText(sEmail);
                mEmailTextField.setSelection(sEmail.length());
            }
            else
            {
                String lastUsedEmail = BFIDConnectPlugin.getLastUsedEmailAddress();
                if (!TextUtils.isEmpty(lastUsedEmail))
                {
                    mEmailTextField.setText(lastUsedEmail);
                    mEmailTextField.setSelection(lastUsedEmail.length());
                }
            }

            mEmailTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            mEmailTextField.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent)
                {
                    // Tab or the IME Next action moves focus to the password field; returning
                    // false lets the default editor handling still run.
                    if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_TAB) || action == EditorInfo.IME_ACTION_NEXT)
                    {
                        mPasswordTextField.requestFocus();
                    }
                    
                    return false;
                }
            });

            mEmailTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            // This reads the password field's ID, so it relies on the password field existing
            // whenever the email field does.
            mEmailTextField.setNextFocusDownId(mPasswordTextField.getId());
        }

        if (mPasswordTextField == null)
        {
            RaveLog.e(TAG, "No password field with XML ID login-password-field found");
        }
        else
        {
            // Restores the password saved by onPause, so a scene paused mid-entry keeps what was
            // typed until clearPassword runs.
            if (!TextUtils.isEmpty(sCachedPassword))
            {
                mPasswordTextField.setText(sCachedPassword);
                mPasswordTextField.setSelection(sCachedPassword.length());
            }
            
            // Setting a password input type on Android can switch the field to a monospace
            // typeface, so the current face is saved and applied again afterwards.
            Typeface face = mPasswordTextField.getTypeface();        
            mPasswordTextField.setInputType(EditorInfo.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mPasswordTextField.setTypeface(face);
            mPasswordTextField.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent)
                {
                    // Enter on key-down or the IME Done action simulates a tap on the sign-in
                    // button, so keyboard submission goes through the same tap path; Previous
                    // moves focus back to the email field.
                    if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) || action == EditorInfo.IME_ACTION_DONE)
                    {
                        signInButton.performClick();
                    }
                    else if (action == EditorInfo.IME_ACTION_PREVIOUS)
                    {
                        mEmailTextField.requestFocus();
                    }
                    
                    return false;
                }
            });
            mPasswordTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }
        
        View helpText = findViewByXMLId("help-text");

        if(helpText != null)
        {
            // INVISIBLE rather than GONE, so the help text keeps its layout space while hidden.
            helpText.setVisibility(View.INVISIBLE);
        }

        addTouchSupport();
    }
    
    private void addTouchSupport()
    {
        // Each button gets its own listener instance; any button not found in the layout is
        // skipped.
        if(signInButton != null) { signInButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction()); }
        if(mFacebookLoginButton != null) { mFacebookLoginButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction()); }
        if(mGoogleLoginButton != null) { mGoogleLoginButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction()); }
    }

    /**
     * Callback on completion of Login using an integrated Login via API.
     * @param pluginKeyName
     * @param raveException RaveException object will NULL value for Login success, and a valid object for Failure.
     */
    private void onLoginWidgetCompletion(final String pluginKeyName, final RaveException raveException)
    {
        // If no activity is resumed, the result is saved with saveRaveInstanceState and the
        // pending flag is set; onResume replays it after one second through
        // getPluginKeyNameInstance and getExceptionInstance.
        if(!bfgManagerInternal.activitiesStateResumed())
        {
            sWelcomeSceneNavigationPending = true;
            saveRaveInstanceState(pluginKeyName, raveException);
            return;
        }

        sWelcomeSceneNavigationPending = false;
        
        // A null exception means success. Failures are tested in this order: no network, user
        // cancel, plugin configuration, already authenticated, error codes 442 and 445, then any
        // other failure from a non-BigFish plugin.
        if(raveException == null)
        {
            doPostLogin(pluginKeyName);
        }
        else
        {
            dismissRaveProgressDialog();

            if (BigFishScenePackUtils.getInstance().isNoNetworkRaveException(raveException))
            {
                // Posted instead of shown directly, so the offline dialog opens on a later pass of
                // the handler's looper, after the progress dialog has been dismissed.
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showOfflineDialog();
                    }
                });
            }
            else if (raveException instanceof RaveCanceledException)
            {
                bfgLog.debug(TAG, "Login using " + pluginKeyName + " cancelled by user");
            }
            else if (raveException instanceof RavePluginConfigurationException)
            {
                bfgLog.e(TAG, "RavePluginConfigurationException: " + raveException.getMessage());
                showErrorAlertDialog(getLocalizedString("Unknown error occurred. Please contact developers."));
                // Returns early, so clearPassword below is skipped for configuration errors, just
                // as it is for the deferred case above.
                return;
            }
            else if (isRaveAlreadyAuthenticatedCause(raveException))
            {
                invalidStateExitToWelcome();
            }
            else if (raveException.getErrorCode() == 442 || raveException.getErrorCode() == 445)
            {
                // For error codes 442 and 445 the dialog's dismiss handler clears busy state, logs
                // out the BigFish connect plugin and then goes on as a successful login for the
                // plugin that reported the error.
                showErrorAlertDialog(new BigFishDialogScene.DismissHandler() {
                    @Override
                    public void onDismiss(boolean ok)
                    {
                        setSceneIsBusy(false);

                        RaveConnectPlugin connectPlugin = RaveAuthentication.getConnectPlugin("BigFish");
                        connectPlugin.logOut();

                        doPostLogin(pluginKeyName);
                    }
                }, getLocalizedString("BFAccountAlreadyConnectedToAnotherRaveAccount"));
            }
            else if (!"BigFish".equals(pluginKeyName))
            {
                // The BigFish authenticator has shown its own error before it failed.
                bfgLog.e(TAG, "Login using " + pluginKeyName + " failed: " + raveException.getMessage());
                showErrorAlertDialog(!TextUtils.isEmpty(raveException.getMessage()) ? raveException.getMessage() :
                        getLocalizedString("Unknown error occurred. Please contact developers.").toString());
            }
        }

        // Runs for success and for every failure branch except the two early returns above.
        clearPassword();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Each new start may show the success scene once more.
        mPostLoginDone = false;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Removing the authenticator while paused means no BigFish authentication can run against
        // this scene until onResume installs a new one.
        BFIDConnectPlugin bigFishPlugin = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish");
        
        if(bigFishPlugin != null)
        {
            bigFishPlugin.setAuthenticator(null);
        }


       // Current field contents are saved to the static fields so onSceneViewCreated can restore
       // them when the scene is rebuilt.
       if(mEmailTextField != null)
       {
            sEmail = mEmailTextField.getText().toString();
       }
        
        if(mPasswordTextField != null)
        {
            sCachedPassword = mPasswordTextField.getText().toString();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        RaveLog.i(TAG, "onResume");

        BFIDConnectPlugin bigFishPlugin = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish");
        if (bigFishPlugin != null)
        {
            bigFishPlugin.setAuthenticator(new BFIDConnectPlugin.Authenticator()
            {
                @Override
                public void authenticate(final ResultHandler handler)
                {
                    if (MidaLor.isNetworkAvailable())
                    {
                        // Checks the account for the static sEmail, which the sign-in tap set from
                        // the field, and re-enables the social buttons once the check returns.
                        RaveUsers.checkThirdPartyAccountExists(sEmail, new RaveUsersManager.RaveAccountExistsListener()
                        {
                            @Override
                            public void onComplete(boolean exists, boolean status, RaveException e)
                            {
                                enableLoginOptions();

                                // A failed lookup reports the server as unavailable to both the
                                // plugin handler and the user.
                                if (e != null)
                                {
                                    handler.onFailed(getLocalizedString("BFServerUnavailableStr").toString());
                                    showServerUnavailableDialog();
                                    dismissRaveProgressDialog();
                                }
                                else
                                {
                                    // The password is read from the field at the time the lookup
                                    // returns, not when the tap happened.
                                    String password = mPasswordTextField.getText().toString();
                                    // Sign-in is attempted only when the account both exists and
                                    // has a true status; any other combination marks a secondary
                                    // email error instead.
                                    if (exists && status)
                                    {
                                        SusiAPI susiAPI = SusiAPI.getInstance();

                                        susiAPI.signIn(sEmail, password, new SignInListener()
                                        {
                                            @Override
                                            public void onResponse(SignInResponse response, SocketTimeoutException e)
                                            {
                                                // A socket timeout is reported as the server being
                                                // unavailable, while a null response with no timeout
                                                // is reported as no internet connection.
                                                if(e != null)
                                                {
                                                    handler.onFailed(getLocalizedString("BFServerUnavailableStr").toString());
                                                    dismissRaveProgressDialog();
                                                    showServerUnavailableDialog();
                                                }
                                                else if (response == null)
                                                {
                                                    // handle no network connection error.
                                                    handler.onFailed(getLocalizedString("RSNoInternetConnectionErrorStr").toString());
                                                    dismissRaveProgressDialog();
                                                    showErrorAlertDialog(getLocalizedString("RSNoInternetConnectionErrorStr"));
                                                }
                                                else if (response.success)
                                                {
                                                    //User has been authenticated with BigFish.
                                                    handler.onAuthenticated(response.usertoken, response.useremail, response.username);
                                                }
                                                else
                                                {
                                                    handler.onFailed(response.getValidationText());

                                                    // Collects up to two field messages, email first and
                                                    // password second, skipping any that are null or
                                                    // empty; the error dialog may therefore get zero,
                                                    // one or two lines.
                                                    List<String> msgList = new ArrayList<String>();
                                                    if (response.email_login != null && !response.email_login.msg.isEmpty())
                                                    {
                                                        msgList.add(response.email_login.msg);
                                                    }

                                                    if (response.pass != null && !response.pass.msg.isEmpty())
                                                    {
                                                        msgList.add(response.pass.msg);
                                                    }

                                                    dismissRaveProgressDialog();

                                                    showErrorAlertDialog(msgList.toArray(new String[msgList.size()]));
                                                }
                                            }
                                        });

                                    }
                                    else
                                    {
                                        // The account is not usable, so the email field is marked
                                        // with a secondary error and the validity dialog is shown
                                        // in place of a sign-in call.
                                        sHasSecondaryEmailError = true;
                                        if (mAccountValidityErrorDialog != null)
                                        {
                                            mAccountValidityErrorDialog.setVisibility(View.VISIBLE);
                                        }

                                        updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                                        dismissRaveProgressDialog();
                                    }
                                }
                            }
                        });
                    }
                    else
                    {
                        // Offline at authentication time, the plugin handler is told there is no
                        // internet connection.
                        handler.onFailed(getLocalizedString("RSNoInternetConnectionErrorStr").toString());
                    }
                }
            });
        }

        // Non-empty only when a completion was saved while activities were not resumed.
        final String pluginKeyName = getPluginKeyNameInstance();

        // A social login still in progress gets the cancel button after four seconds unless its
        // completion clears sLoginFlowInitiated first; the flag is checked again inside the
        // runnable because the completion may have arrived during the delay.
        if (sLoginFlowInitiated && !sWelcomeSceneNavigationPending)
        {
            mHandler.postDelayed(new Runnable()
            {
                    @Override
                    public void run()
                    {
                        if (sLoginFlowInitiated)
                        {
                            updateCancelButtonVisibility(View.VISIBLE);
                            sLoginFlowInitiated = false;
                        }
                    }
            }, 4000);
        }
        else if(sWelcomeSceneNavigationPending && !TextUtils.isEmpty(pluginKeyName))
        {
            // Replays a deferred completion one second after resuming, with the saved exception,
            // which is null when the deferred result was a success.
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    RaveException exception = getExceptionInstance();
                    onLoginWidgetCompletion(pluginKeyName, exception);
                }
            }, 1000);
        }
        else if (MidaLor.isAuthenticated())
        {
            dismissAll();
        }

        // Runs on every resume, so buttons disabled before a pause become usable again.
        enableLoginOptions();
    }
    
    private void doPostLogin(final String pluginKeyName)
    {
        // Error flags are reset on every call, even when the success scene is not shown again.
        resetErrorFlags();
        
        if (!mPostLoginDone)
        {
            // Show the login success scene only once per login
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    showLoginSuccessfulScene(pluginKeyName);
                    sEmail = BFIDConnectPlugin.getLastUsedEmailAddress();
                    clearPassword();
                }
            });
        }

        // Set right away, not inside the runnable, so a second call before the posted runnable
        // runs cannot post it twice.
        mPostLoginDone = true;
    }

    @Override
    public void onDestroy()
    {
        // The password is cleared before the superclass tears the scene down.
        clearPassword();
        super.onDestroy();
    }
    
    private void onStartUserLogin()
    {
        // Static flag, so it is shared by every instance of this scene.
        sLoginFlowInitiated = true;
    }
    
    private void enableLoginOptions()
    {
        if (mFacebookLoginButton != null)
        {
            mFacebookLoginButton.setEnabled(true);
            mFacebookLoginButton.setFocusable(true);
        }
        
        if (mGoogleLoginButton != null)
        {
            mGoogleLoginButton.setEnabled(true);
            mGoogleLoginButton.setFocusable(true);
        }
    }

    private void disableLoginOptions()
    {
        if (mFacebookLoginButton != null)
        {
            mFacebookLoginButton.setEnabled(false);
            mFacebookLoginButton.setFocusable(false);
        }
        
        if (mGoogleLoginButton != null)
        {
            mGoogleLoginButton.setEnabled(false);
            mGoogleLoginButton.setFocusable(false);
        }
    }

    private void invalidStateExitToWelcome()
    {
        // Resetting the guard first lets the doPostLogin call below always post the success scene.
        mPostLoginDone = false;

        setSceneIsBusy(false);
        // A current plugin name with a value is treated as a completed login for that plugin; with
        // no name, every scene is dismissed.
        RavePluginType pluginType = bfgRave.sharedInstance().getCurrentAuthenticatedPluginType();
        if(pluginType.getRavePluginName() != null)
        {
            doPostLogin(pluginType.getRavePluginName());
        }
        else
        {
            dismissAll();
        }
    }
}
