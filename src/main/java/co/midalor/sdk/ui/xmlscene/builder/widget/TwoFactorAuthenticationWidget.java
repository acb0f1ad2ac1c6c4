/*
 * Mirrors the current user's two-factor flag in the enable and disable views and a status label. A
 * tap on "toggle" asks for confirmation and then enables or disables two-factor authentication.
 * init stores the context, finds the views, registers as a current-user observer and paints once;
 * destroy removes the observer. After a request completes, the listener gets the backup codes, a
 * disabled notice or the error. The views refresh only when a user change lists the
 * "twoFactorEnabled" key, not from the request callbacks.
 */
package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveTwoFactorAuthentication;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

import java.util.Collection;
import java.util.List;

/**
 * Reusable widget which will: enable, disable, and update the UI, based on the user's two factor
 * authentication status.
 */
public class TwoFactorAuthenticationWidget extends AbsPWidgetBuilder implements RaveUsersManager.RaveCurrentUserObserver {

    private static final String TAG = TwoFactorAuthenticationWidget.class.getSimpleName();
    public static final String PEGASUS_XML_TAG = "two-factor-authentication-widget";
    private View enableView;
    private View disableView;
    private TextView statusLabel;
    private TwoFactorAuthenticationListener listener;
    private RaveSceneContext context;

    /**
     * Interface definition for a listener to be notified of when two factor authentication has
     * been enabled / disabled.
     */
    public interface TwoFactorAuthenticationListener {
        void onTwoFactorEnabled(List<String> backupCodes);
        void onTwoFactorDisabled();
        void onError(RaveException raveException);
    }

    /**
     * Initializes the widget with the given context.
     * @param context the context to use
     */
    public void init(RaveSceneContext context) {
        // updateUI reads localized strings from this context, so it must be set before the first
        // updateUI call below.
        this.context = context;

        enableView = context.findViewByXMLId("enable-two-factor-view");
        disableView = context.findViewByXMLId("disable-two-factor-view");
        statusLabel = (TextView)context.findViewByXMLId("two-factor-status-label");

        // The widget registers before the first paint, so a change arriving after init still
        // reaches updateUI.
        MidaLor.usersManager.addCurrentUserObserver(this);
        updateUI();
    }

    /**
     * Called from an activity lifecycle event in order to prevent any memory leaks.
     */
    public void destroy() {
        MidaLor.usersManager.removeCurrentUserObserver(this);
    }

    private interface ConfirmationDialogCallback {
        void onConfirm(boolean isConfirmed);
    }

    public TwoFactorAuthenticationWidget() {
        addOnTapListener("toggle", view -> {
            // The branch is chosen from the user's flag at the moment of the tap.
            if(!MidaLor.getCurrentUser().isTwoFactorEnabled()) {
                showConfirmation(view, "Would you like to enable two-factor authentication?", result -> {
                    if(result) {
                        RaveTwoFactorAuthentication.enableTwoFactorAuthentication(
                                (data, error) -> {
                                    // With no listener set, the result is dropped and even the
                                    // error is not logged, because the log call sits inside this
                                    // check.
                                    if(listener != null) {
                                        if (error != null) {
                                            RaveLog.e(TAG, "Error enabling two-factor authentication: " + error.getLocalizedMessage());
                                            listener.onError(error);
                                        } else {
                                            listener.onTwoFactorEnabled(data);
                                        }
                                    }
                                });
                    }
                });
            } else {
                showConfirmation(view, "Are you sure you wish to disable two-factor authentication?", result -> {
                    if (result) {
                        RaveTwoFactorAuthentication.disableTwoFactorAuthentication(error -> {
                            if(listener != null) {
                                if(error != null) {
                                    RaveLog.e(TAG, "Error disabling 2FA: " + error.getLocalizedMessage());
                                    listener.onError(error);
                                } else {
                                    listener.onTwoFactorDisabled();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Sets the two factor authentication listener.
     * @param listener the listener to use
     */
    public void setListener(TwoFactorAuthenticationListener listener) {
        this.listener = listener;
    }

    @Override
    public void userChanged(Collection<String> changedKeys) {
        // Changes to any other key do not repaint.
        if(changedKeys.contains("twoFactorEnabled")) {
            updateUI();
        }
    }

    private void updateUI() {
        boolean enabled = MidaLor.getCurrentUser().isTwoFactorEnabled();

        // Both views are required; if either is missing, neither one is toggled.
        if(enableView != null && disableView != null) {
            enableView.setVisibility(enabled ? View.GONE : View.VISIBLE);
            disableView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
        if(statusLabel != null) {
            // For example, enabled true shows the string for "RSTwoFactorEnabled".
            statusLabel.setText(context.getLocalizedString(enabled ? "RSTwoFactorEnabled" : "RSTwoFactorDisabled"));
        }
    }

    /**
     * The dialog is built from the tapped view's context, and its message and button labels are
     * fixed English text. The callback runs only when a button is pressed, so closing the dialog
     * another way calls neither branch.
     */
    private void showConfirmation(View view, String message, ConfirmationDialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setMessage(message);
        builder.setPositiveButton("Yes", (dialog, which) -> callback.onConfirm(true));
        builder.setNegativeButton("No", (dialog, which) -> callback.onConfirm(false));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
