/*
 * Tells the caller how a scene ended and, on error, which exception caused it.
 */
package co.midalor.bigfishscenepack;

import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveException;

public interface BigFishSceneCompleteListener {

    void onSceneComplete(RaveCallbackResult result, RaveException exception);
}
