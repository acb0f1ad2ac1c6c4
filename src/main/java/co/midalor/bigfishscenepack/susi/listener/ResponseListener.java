package co.midalor.bigfishscenepack.susi.listener;

import java.net.SocketTimeoutException;

/**
 * Gets a sign-in server answer: the response, or null with the timeout when the server did not
 * answer in time (null with no exception for any other failure).
 */
public interface ResponseListener<T> {

    void onResponse(T response, SocketTimeoutException exception);
}
