/*
 * A modal scene whose tap handler is registered in the constructor but reads the switch that
 * onSceneViewCreated finds later. On a tap it submits the switch's state, tells the optional
 * listener and closes the scene. The handler therefore needs the views to exist before the first
 * tap.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import co.midalor.bigfishscenepack.BigFishNewsletterOptInListener;
import co.midalor.bigfishscenepack.BigFishScenePack;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;

/**
 * Asks whether the player wants the newsletter. "handleContinue" sends the switch's choice to the
 * sign-in server, tells the opt-in listener and closes the scene.
 */
public class RaveNewsletterOptInScene extends ModalWindowScene {

    private CompoundButton mNewsletterSwitch;

    public RaveNewsletterOptInScene(Activity activity) {
        super(activity);
        addOnTapListener("handleContinue", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mNewsletterSwitch stays null until onSceneViewCreated has found it, so this read
                // relies on the views already existing.
                boolean userWantsNewsletter = mNewsletterSwitch.isChecked();
                // The server submission is started before the listener is told, and both use the
                // same value read once above.
                BigFishScenePack.submitNewsletterOptInStatus(userWantsNewsletter);
                // The listener is optional: without one, the choice is still submitted and the
                // scene still closes.
                if (mNewsletterOptInListener != null) {
                    mNewsletterOptInListener.onNewsletterChoice(userWantsNewsletter);
                }
                finish();
            }
        });
    }

    /**
     * The listener hears the player's choice.
     */
    public void setSceneCompleteListener(BigFishNewsletterOptInListener listener) {
        // Stores the listener through the parent's setter; the tap handler reads
        // mNewsletterOptInListener when it runs, so the listener applies to every tap after this
        // call.
        setNewsletterOptInListener(listener);
    }

    @Override
    protected String getXmlResourceFileName() {
        return "NewsletterOptInScene.xml";
    }

    @Override
    protected String getCSSResourceFileName() {
        return "NewsletterOptInScene.css";
    }

    @Override
    public void onSceneViewCreated(ViewGroup viewGroup) {
        // Runs once the scene's views exist; until then the switch field is null.
        mNewsletterSwitch = findViewByXMLId("newsletter-switch");
    }
}
