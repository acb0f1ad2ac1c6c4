/*
 * Callback that receives a scene's outcome: whether it was cancelled, plus a RaveException.
 */
package co.midalor.sdk.ui;

import co.midalor.sdk.RaveException;

public interface RaveSceneListener {

    void onSceneComplete(boolean cancelled, RaveException exception);
}
