package co.midalor.bigfishscenepack;

import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveException;

public interface BigFishForgotPasswordListener {

    /**
     * @param email the address the reset email went to
     */
    void onSceneComplete(RaveCallbackResult result, RaveException exception, String email);
}
