/*
 * Shows a modal welcome window with the current user's display name or email and profile picture.
 * Depending on whether the account is already connected to Facebook, it shows either a Done button
 * or the Facebook connect options. Tapping connect starts the SDK connect flow, whose completion
 * listener sends success to doPostLogin and sends errors to offline, cancel, configuration or
 * conflict handling. Two static flags carry connect state across the activity pausing and resuming
 * during the external flow, and onResume reads both to decide what to do. All dismiss-style
 * actions share one listener that clears error flags, finishes and dismisses every scene.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BigFishProfilePictureLoader;
import co.midalor.bigfishscenepack.BigFishScenePackUtils;
import co.midalor.bigfishscenepack.ChangeButtonAlphaOnInteraction;
import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAuthentication;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.util.logger.RaveLog;

import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgutils.bfgLog;

public class RaveWelcomeScene extends ModalWindowScene
{

    // Private Static Members
    private static final String TAG                       = RaveWelcomeScene.class.getSimpleName();

    // CSS File name
    private static final String CSS_RESOURCE_FILE_NAME    = "WelcomeScene.css";
    /**
     * The scene's getXmlResourceFileName and getCSSResourceFileName overrides return these names
     * to choose the layout and style loaded for it.
     */
    private static final String XML_RESOURCE_FILE_NAME    = "WelcomeScene.xml";

    private static final String SCENE_NAME                = "Welcome";

    // Actions
    private static final String ACTION_CONNECT_TO_FACEBOOK = "connectToFacebook";
    /**
     * These are tap keys used by the scene layout; the four dismiss-style ones all map to the
     * single listener built in addOnTapListeners.
     */
    private static final String ACTION_DONE                 = "done";
    private static final String ACTION_CLOSE                = "handleClose";
    private static final String ACTION_NOT_NOW              = "handleNotNow";
    private static final String ACTION_DISMISS              = "dismiss";
    /**
     * Static so the value outlives this scene instance; it is set only just before connectTo and
     * cleared when the completion runs or when the 4-second timer in onResume fires.
     */
    private static boolean sFacebookConnectInitiated = false;
    /**
     * Set by doPostLogin when a result arrives while activities are not resumed; onResume then
     * replays doPostLogin after 1 s, which clears it once activities are resumed.
     */
    private static boolean sFacebookConnectCallbackPending = false;

    private View                mDoneButton;

    private View                mConnectToFacebookOptions;

    private TextView            mUserIdLabel;

    private ImageView           mProfilePicHolder;

    /**
     * Reloaded from MidaLor.getCurrentUser() on every updateViews call.
     */
    private RaveUser            mCurrentUser              = null;

    public RaveWelcomeScene(Activity activity) {
        // Tap listeners are registered by action name here, before onSceneViewCreated looks up any
        // views.
        super(activity);
        addOnTapListeners();
    }

    private void addOnTapListeners() {
        addOnTapListener(ACTION_CONNECT_TO_FACEBOOK, new View.OnClickListener() {
            public void onClick(View view) {

                // Check for network connection
                boolean isNetworkAvailable = MidaLor.isNetworkAvailable();
                // An offline tap stops here with a no-connection dialog and leaves
                // sFacebookConnectInitiated false, so onResume starts no timer.
                if (!isNetworkAvailable)
                {
                    RaveLog.e(TAG, "Unable to connect to Facebook. Device has no internet connection");
                    showNoConnectionDialog();
                    return;
                }

                // Set before the flow starts so that onResume, reached when the app returns from
                // the external login, can tell an attempt is outstanding.
                sFacebookConnectInitiated = true;

                /* Attempt to connect to Facebook flow, listen for completion block,
                 * and handle obvious success and error cases.
                 */
                MidaLor.connectTo("Facebook", new RaveCompletionListener() {
                    @Override
                    public void onComplete(RaveException exception) {
                        // Cleared first on every outcome, so a pending 4-second timer in onResume
                        // finds it false and does not show the cancel button.
                        sFacebookConnectInitiated = false;
                        if (null == exception) {
                            // Successfully logged into Facebook
                            doPostLogin();
                        } else {
                            /*
                             * Error while logging into Facebook
                             */
                            // Check for network error
                            final BigFishScenePackUtils utils = BigFishScenePackUtils.getInstance();
                            // A network failure is posted through a Handler instead of shown
                            // inline, and returns before the cancel and error checks below.
                            if (utils.isNoNetworkRaveException(exception)) {
                                // Show network error dialog here
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showOfflineDialog();
                                    }
                                });
                                return;
                            }

                            // Check for SDK cancellation errors
                            if (exception instanceof RaveCanceledException || exception.getCause() instanceof RaveCanceledException) {

                                bfgLog.debug(TAG, "Connecting to Facebook cancelled by user");
                                dismissAll();

                            } else if (exception instanceof RavePluginConfigurationException) {

                                bfgLog.e(TAG, "RavePluginConfigurationException: " + exception.getMessage());

                                // getLocalizedString yields a CharSequence, converted to String
                                // for the alert.
                                String errorMessage = getLocalizedString("Unknown error occurred. Please contact developers.").toString();
                                showErrorAlertDialog(errorMessage);

                            } else if (exception.getErrorCode() == 442 ||
                                    exception.getErrorCode() == 445) {
                                // For error codes 442 and 445, an alert with this header is shown;
                                // on dismiss the scene is marked not busy, the BigFish connect
                                // plugin is logged out and the views refresh through doPostLogin.
                                String header = getLocalizedString("BFAccountAlreadyConnectedToAnotherRaveAccount").toString();
                                showErrorAlertDialog(new BigFishDialogScene.DismissHandler() {
                                    @Override
                                    public void onDismiss(boolean animated) {
                                        setSceneIsBusy(false);
                                        // The cast requires the plugin registered as BigFish to be
                                        // a RaveConnectPlugin.
                                        RaveConnectPlugin plugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish");
                                        plugin.logOut();
                                        doPostLogin();
                                    }
                                }, header);
                            }


                        }
                    }
                });

            }

        });

        // One listener serves all four dismiss actions, running resetErrorFlags before finish and
        // dismissAll.
        View.OnClickListener onDismissTapListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                resetErrorFlags();
                finish();
                dismissAll();
            }
        };

        addOnTapListener(ACTION_DISMISS, onDismissTapListener);
        addOnTapListener(ACTION_DONE, onDismissTapListener);
        addOnTapListener(ACTION_CLOSE, onDismissTapListener);
        addOnTapListener(ACTION_NOT_NOW, onDismissTapListener);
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
    public void onSceneViewCreated(ViewGroup sceneView) {

        // Views are found by their ids in the loaded XML, so these ids must match the layout.
        mDoneButton = this.findViewByXMLId(ACTION_DONE);

        mUserIdLabel = (TextView) this.findViewByXMLId("user-id-label");
        // Long names or emails are capped at two lines and end with an ellipsis.
        mUserIdLabel.setMaxLines(2);
        mUserIdLabel.setEllipsize(TextUtils.TruncateAt.END);

        mProfilePicHolder = (ImageView) this.findViewByXMLId("profile-pic");
        mConnectToFacebookOptions = this.findViewByXMLId("connect-to-facebook-options");
        // Starts with the connect options hidden and Done shown; updateViews switches them once
        // the asynchronous connect-state query answers.
        mConnectToFacebookOptions.setVisibility(View.GONE);
        mDoneButton.setVisibility(View.VISIBLE);

        updateViews();

        addTouchSupport();
    }

    /**
     * Each of the three buttons gets an alpha-change touch listener only if its id exists in the
     * loaded layout; missing ones are skipped.
     */
    private void addTouchSupport() {
        View connectButton = this.findViewByXMLId("connect-to-facebook-button");
        if (connectButton != null) {
            connectButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
        }

        View notNowButton = this.findViewByXMLId("not-now-button");
        if (notNowButton != null) {
            notNowButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
        }

        View doneButton = this.findViewByXMLId("connect-to-facebook-done");
        if (doneButton != null) {
            doneButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Name, picture and connect state are refreshed every time the scene resumes.
        updateViews();

        // The app came back from the flow with no callback yet. After 4 s, if still no callback,
        // the cancel button is shown and the flag is cleared, so this runs once per attempt.
        if (sFacebookConnectInitiated && !sFacebookConnectCallbackPending) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (sFacebookConnectInitiated) {
                        updateCancelButtonVisibility(View.VISIBLE);
                        sFacebookConnectInitiated = false;
                    }
                }
            }, 4000);

        } else if (sFacebookConnectCallbackPending) {
            // A result that arrived while paused is handled 1 s after resume: the progress dialog
            // is dismissed and doPostLogin runs again, clearing the pending flag if activities are
            // resumed by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissRaveProgressDialog();
                    doPostLogin();
                }
            }, 1000);
        }
    }

    private void doPostLogin() {
        // When activities are not resumed, no UI work is done and the result is parked in the
        // static flag for onResume to replay.
        if (!bfgManagerInternal.activitiesStateResumed()) {
            sFacebookConnectCallbackPending = true;
            return;
        }

        sFacebookConnectCallbackPending = false;

        // Posted through a Handler so the view refresh runs after the current callback returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                updateViews();
            }
        });
    }

    private void updateViews() {
        mCurrentUser = MidaLor.getCurrentUser();

        // The label shows the display name if it is non-empty, otherwise the email, otherwise
        // empty text.
        if (!TextUtils.isEmpty(mCurrentUser.getDisplayName())) {
            mUserIdLabel.setText(mCurrentUser.getDisplayName());
        } else if (!TextUtils.isEmpty(mCurrentUser.getEmail())) {
            mUserIdLabel.setText(mCurrentUser.getEmail());
        } else {
            mUserIdLabel.setText("");
        }

        // Done and the connect options switch only when this callback answers: connected shows
        // Done, otherwise the connect options are shown and Done is hidden.
        RaveAuthentication.fetchConnectStateOf("Facebook", new RaveAuthenticationManager.RaveConnectStateListener() {
            @Override
            public void onComplete(boolean connected, String raveAuthProvider, RaveException error) {
                bfgLog.debug(TAG, "User Facebook Connect State: " + connected);

                if (connected) {
                    mConnectToFacebookOptions.setVisibility(View.GONE);
                    mDoneButton.setVisibility(View.VISIBLE);
                } else {
                    mConnectToFacebookOptions.setVisibility(View.VISIBLE);
                    mDoneButton.setVisibility(View.GONE);
                }

            }
        });

        updateProfilePicture(mCurrentUser.getPictureURL());
    }

    private void updateProfilePicture(String imageUrl){
        // A RaveException from the loader is printed and not rethrown, so a picture failure leaves
        // the rest of the scene unchanged.
        try {
            new BigFishProfilePictureLoader(this.getActivity(), mProfilePicHolder).loadProfilePicture(imageUrl);
        } catch (RaveException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the dismiss actions but does not call resetErrorFlags.
        finish();
        dismissAll();
    }
}
