/*
 * Shows short toast messages, with a separate call for welcoming a user.
 */
package co.midalor.sdk.ui;

import android.content.Context;

public interface RaveToastDisplay {

    void showToast(Context context, String message);

    void showWelcomeUserToast(Context context, String message);
}
