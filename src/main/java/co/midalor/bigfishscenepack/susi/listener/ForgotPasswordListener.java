/*
 * Types the generic sign-in server callback for the forgot-password reply, so implementers receive
 * a ForgotPasswordResponse directly.
 */
package co.midalor.bigfishscenepack.susi.listener;

import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;

import java.net.SocketTimeoutException;

public interface ForgotPasswordListener extends ResponseListener<ForgotPasswordResponse> {

    @Override
    void onResponse(ForgotPasswordResponse response, SocketTimeoutException exception);
}
