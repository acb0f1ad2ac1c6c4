package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;

import co.midalor.sdk.RaveAlreadyAuthenticatedException;

/**
 * The email sign-in shown when a Big Fish account is to be connected and the game gives no
 * sign-in flow of its own.
 */
public class ConnectThirdPartyScene extends RaveLoginScene {

    public ConnectThirdPartyScene(Activity activity) throws RaveAlreadyAuthenticatedException {
        super(activity);
    }
}
