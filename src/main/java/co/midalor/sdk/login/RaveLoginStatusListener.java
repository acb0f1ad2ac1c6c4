/*
 * Callback told of each login status change, together with an exception argument.
 */
package co.midalor.sdk.login;

import co.midalor.sdk.RaveException;

public interface RaveLoginStatusListener {
    enum RaveLoginStatus {
        LOGGED_IN,
        LOGGED_OUT,
        ERROR
    }

    void onLoginStatusChanged(RaveLoginStatus status, RaveException exception);
}
