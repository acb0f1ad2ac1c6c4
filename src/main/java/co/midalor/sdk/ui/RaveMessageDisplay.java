package co.midalor.sdk.ui;

import android.app.Activity;

import co.midalor.sdk.RaveException;

/**
 * Shows messages, errors and choices to the user.
 */
public interface RaveMessageDisplay {

    interface ConfirmHandler {
        void onConfirm();
    }

    /**
     * Gets the index of the button the user chose.
     */
    interface ResponseHandler {
        void onResponse(int button);
    }

    void showMessage(CharSequence message);

    void showError(RaveException rse);

    void onStart(Activity a);

    void onStop();

    void showConfirmationMessage(CharSequence title, CharSequence message, ConfirmHandler handler);

    void showConfirmationMessage(CharSequence title, CharSequence message, CharSequence[] buttonLabels,
            ResponseHandler handler);

    void showPositiveNegativeMessage(CharSequence title, CharSequence message, CharSequence[] buttonLabels,
            ResponseHandler handler);
}
