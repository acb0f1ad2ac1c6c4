/*
 * Types the generic sign-in server callback for the sign-in reply, so implementers receive a
 * SignInResponse directly.
 */
package co.midalor.bigfishscenepack.susi.listener;

import co.midalor.bigfishscenepack.susi.model.SignInResponse;

import java.net.SocketTimeoutException;

public interface SignInListener extends ResponseListener<SignInResponse> {

    @Override
    void onResponse(SignInResponse response, SocketTimeoutException exception);
}
