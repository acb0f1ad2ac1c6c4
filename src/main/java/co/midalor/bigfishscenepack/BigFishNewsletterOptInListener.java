/*
 * Receives the player's newsletter choice after the opt-in scene's continue tap.
 */
package co.midalor.bigfishscenepack;

public interface BigFishNewsletterOptInListener {

    void onNewsletterChoice(boolean userWantsNewsletter);
}
