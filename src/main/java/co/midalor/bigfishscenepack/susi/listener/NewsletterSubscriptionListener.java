/*
 * Types the generic sign-in server callback for the newsletter subscription reply, so implementers
 * receive a NewsletterSubscriptionResponse without casting.
 */
package co.midalor.bigfishscenepack.susi.listener;

import co.midalor.bigfishscenepack.susi.model.NewsletterSubscriptionResponse;

import java.net.SocketTimeoutException;

public interface NewsletterSubscriptionListener extends ResponseListener<NewsletterSubscriptionResponse> {

    @Override
    void onResponse(NewsletterSubscriptionResponse response, SocketTimeoutException exception);
}
