/*
 * A modal confirm scene. The constructor registers the sign-out tap handler, which logs out and
 * then finishes, and onSceneViewCreated gives the sign-out button press dimming.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.bigfishscenepack.ChangeButtonAlphaOnInteraction;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.MidaLor;

/**
 * Asks the player to confirm signing out; "handleSignOut" signs out and completes the scene with
 * success, "handleBack" leaves it cancelled.
 */
public class RaveSignOutScene extends ModalWindowScene {

    public RaveSignOutScene(Activity activity) {
        super(activity);
        addOnTapListener("handleSignOut", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logging out before finish means the scene closes with the session already ended.
                MidaLor.logOut();
                finish();
            }
        });
    }

    @Override
    protected String getXmlResourceFileName() {
        return "SignOutScene.xml";
    }

    @Override
    protected String getCSSResourceFileName() {
        return "SignOutScene.css";
    }

    @Override
    public void onSceneViewCreated(ViewGroup viewGroup) {
        View signOutButton = findViewByXMLId("sign-out-button");
        // A layout without this id leaves the button undimmed rather than failing.
        if (signOutButton != null) {
            // The dimming listener returns false, so the touch is not consumed and the button's
            // own tap handling still runs.
            signOutButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
        }
    }
}
