/*
 * Shows messages, errors and choices as AlertDialogs over the activity recorded by onStart.
 * Between onStop and the next onStart, every request is dropped without a dialog.
 */
package co.midalor.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;

import co.midalor.sdk.RaveException;

/**
 * Shows messages in platform alert dialogs over the activity last started.
 */
public class RaveDefaultMessageDisplay implements RaveMessageDisplay {

    /**
     * Set by onStart and cleared by onStop. Dialogs are built from it on the calling thread.
     */
    private Activity activity;

    @Override
    public void onStart(Activity a) {
        activity = a;
    }

    @Override
    public void onStop() {
        activity = null;
    }

    @Override
    public void showMessage(CharSequence message) {
        AlertDialog.Builder builder = newBuilder();
        if (builder != null) {
            builder.setMessage(message).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    @Override
    public void showError(RaveException rse) {
        AlertDialog.Builder builder = newBuilder();
        if (builder != null) {
            // The title is always "Error", and the text is the exception's message.
            builder.setTitle("Error").setMessage(rse.getMessage()).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    @Override
    public void showConfirmationMessage(CharSequence title, CharSequence message, final ConfirmHandler handler) {
        AlertDialog.Builder builder = newBuilder();
        if (builder != null) {
            // Not cancelable, so the handler runs only when OK is tapped.
            builder.setTitle(title).setMessage(message).setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> handler.onConfirm()).show();
        }
    }

    @Override
    public void showConfirmationMessage(CharSequence title, CharSequence message, CharSequence[] buttonLabels,
            final ResponseHandler handler) {
        AlertDialog.Builder builder = newBuilder();
        if (builder != null) {
            // Only the first label is shown, and it answers 0; the array needs at least one
            // element.
            builder.setTitle(title).setMessage(message).setCancelable(false)
                    .setPositiveButton(buttonLabels[0], (dialog, which) -> handler.onResponse(0)).show();
        }
    }

    /**
     * The first label answers 0, the second 1.
     */
    @Override
    public void showPositiveNegativeMessage(CharSequence title, CharSequence message, CharSequence[] buttonLabels,
            final ResponseHandler handler) {
        AlertDialog.Builder builder = newBuilder();
        if (builder != null) {
            // Needs at least two labels. Back and outside taps cannot close the dialog, so it ends
            // only through a button answering 0 or 1.
            builder.setTitle(title).setMessage(message).setCancelable(false)
                    .setPositiveButton(buttonLabels[0], (dialog, which) -> handler.onResponse(0))
                    .setNegativeButton(buttonLabels[1], (dialog, which) -> handler.onResponse(1)).show();
        }
    }

    private AlertDialog.Builder newBuilder() {
        // Null when no activity is started, which each show method treats as showing nothing.
        return activity == null ? null : new AlertDialog.Builder(activity);
    }
}
