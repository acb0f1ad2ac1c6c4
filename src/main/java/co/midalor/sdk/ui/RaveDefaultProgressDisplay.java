/*
 * Shows one indeterminate progress dialog at a time over the current activity, which is fetched
 * from MidaLor's manager on each call. All dialog changes are posted to that activity's UI thread.
 */
package co.midalor.sdk.ui;

import android.app.Activity;
import android.app.ProgressDialog;

import co.midalor.sdk.MidaLor;

/**
 * Shows progress in a platform progress dialog over the current activity.
 */
public class RaveDefaultProgressDisplay implements RaveProgressDisplay {

    /**
     * Read and written only inside runOnUiThread blocks.
     */
    private ProgressDialog dialog;

    @Override
    public void show(final CharSequence message, final CancelHandler callback) {
        final Activity activity = MidaLor.getManager().getCurrentActivity();
        // With no current activity nothing is shown; dismiss and setMessage likewise do nothing
        // without one.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            // Closes any dialog already shown, so a second show replaces the first.
            dismissDialog();
            dialog = new ProgressDialog(activity);
            dialog.setIndeterminate(true);
            dialog.setMessage(message);
            // Back can cancel the dialog only when a callback is given to hear it.
            dialog.setCancelable(callback != null);
            if (callback != null) {
                dialog.setOnCancelListener(d -> callback.onCancel());
            }
            dialog.show();
        });
    }

    @Override
    public void setMessage(final CharSequence message) {
        final Activity activity = MidaLor.getManager().getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (dialog != null) {
                    dialog.setMessage(message);
                }
            });
        }
    }

    @Override
    public void dismiss() {
        final Activity activity = MidaLor.getManager().getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(this::dismissDialog);
        }
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog is not showing, so a later setMessage does nothing.
        dialog = null;
    }
}
