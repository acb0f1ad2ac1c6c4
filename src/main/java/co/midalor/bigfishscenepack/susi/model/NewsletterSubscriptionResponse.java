/*
 * Reply to a newsletter subscription request, carrying only whether it succeeded.
 */
package co.midalor.bigfishscenepack.susi.model;

public class NewsletterSubscriptionResponse {
    public boolean success;
}
