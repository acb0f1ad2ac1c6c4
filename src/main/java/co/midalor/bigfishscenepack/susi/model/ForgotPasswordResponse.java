/*
 * Reply to a forgot-password request: a success flag plus the server's field message.
 */
package co.midalor.bigfishscenepack.susi.model;

public class ForgotPasswordResponse {
    public boolean success;
    public ValidationResponse forgotPassword;
}
