package co.midalor.bigfishscenepack.susi.model;

/**
 * The server's message about one form field.
 */
public class ValidationResponse {
    public String msg;
}
