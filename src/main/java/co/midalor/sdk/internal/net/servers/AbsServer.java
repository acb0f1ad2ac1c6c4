package co.midalor.sdk.internal.net.servers;

import android.os.Bundle;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * A server the service sends actions to: builds the HTTP request of an action bundle and puts the
 * parsed answer back into the bundle as RESULT_PARAM.
 */
public abstract class AbsServer {

    public abstract Request getRequest(Bundle bundle);

    public abstract Bundle parseResponse(Bundle bundle, Response response) throws IOException;
}
