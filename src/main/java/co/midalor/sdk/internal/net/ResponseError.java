package co.midalor.sdk.internal.net;

import okhttp3.Response;

/**
 * An HTTP answer outside 2xx, kept as the cause of the RaveException the gateway reports.
 */
public class ResponseError extends Exception {
    private static final long serialVersionUID = 1L;

    public ResponseError(Response response) {
        super(response == null ? "No response" : "HTTP " + response.code() + " " + response.message());
    }
}
