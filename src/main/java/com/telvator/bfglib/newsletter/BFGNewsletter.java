package com.telvator.bfglib.newsletter;

import android.app.Activity;

import co.midalor.bigfishscenepack.BigFishNewsletterOptInListener;
import co.midalor.bigfishscenepack.BigFishScenePack;

/**
 * Sends the choice the user made on the sign-in scene's newsletter opt-in.
 */
public class BFGNewsletter implements BigFishNewsletterOptInListener {
    public BFGNewsletter(Activity activity) {
    }

    @Override
    public void onNewsletterChoice(boolean userWantsNewsletter) {
        BigFishScenePack.submitNewsletterOptInStatus(userWantsNewsletter);
    }
}
