package co.midalor.sdk.internal.plugin;

import co.midalor.sdk.RaveException;

import com.google.android.gms.common.api.ApiException;

/**
 * A failed Google sign-in or Google API call, carrying Google's status code.
 */
public class RaveGoogleApiException extends RaveException {
    private static final long serialVersionUID = 1L;

    public RaveGoogleApiException(ApiException e) {
        super(e.getStatusCode(), createErrorString(e.getStatusCode()));
    }

    public static String createErrorString(int statusCode) {
        return "Google API error, status code " + statusCode;
    }
}
