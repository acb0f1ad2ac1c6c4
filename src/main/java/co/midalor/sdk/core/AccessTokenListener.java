/*
 * Receives an access token, or the exception that prevented getting one.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveException;

public interface AccessTokenListener {
    void onComplete(String accessToken, RaveException exception);
}
