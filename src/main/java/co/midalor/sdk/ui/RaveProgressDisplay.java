package co.midalor.sdk.ui;

/**
 * Shows the user that a long running operation is going on.
 */
public interface RaveProgressDisplay {

    interface CancelHandler {
        void onCancel();
    }

    void show(CharSequence message, CancelHandler callback);

    void setMessage(CharSequence message);

    void dismiss();
}
