/*
 * Holds a sign-in reply: success flag, user details, redirect target, token and the per-field
 * validation results for the email and password.
 */
package co.midalor.bigfishscenepack.susi.model;

public class SignInResponse {
    public boolean success;
    public String username;
    public String useremail;
    public String redirect;
    public String usertoken;
    public ValidationResponse email_login;
    public ValidationResponse pass;

    public String getValidationText()
    {
        // Messages are appended with no separator, email first; with both fields null the result
        // stays empty.
        String res = "";
        if (email_login != null)
            res += email_login.msg;

        if (pass != null)
            res += pass.msg;

        return res;
    }
}
