/*
 * Forwards an untyped response callback to the listener's typed onResponse, casting the response
 * and passing the timeout exception through unchanged.
 */
package co.midalor.bigfishscenepack.susi.listener;

import co.midalor.bigfishscenepack.susi.model.NewsletterSubscriptionResponse;

import java.net.SocketTimeoutException;

public final class NewsletterSubscriptionListenerDefaults {
    public static void $default$onResponse(NewsletterSubscriptionListener _this,
                                           Object response,
                                           SocketTimeoutException exception)
    {
        // A null response passes the cast, but a response of any other type throws
        // ClassCastException here.
        _this.onResponse((NewsletterSubscriptionResponse) response, exception);
    }
}
