/*
 * Singleton helper for the scene pack. It tells whether a RaveException means no network, either
 * by its type or by its message. It also fetches the scene context of the topmost non-dialog view.
 */
package co.midalor.bigfishscenepack;

import android.text.TextUtils;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.ui.SceneContextView;
import co.midalor.util.logger.RaveLog;

public class BigFishScenePackUtils {

	public static final String BFG_NO_NETWORK_CONNECTION_ERROR_MESSAGE = "net::ERR_INTERNET_DISCONNECTED";

	private static final String TAG = "BigFishScenePackUtils";
	private static final BigFishScenePackUtils	sSharedInstance = new BigFishScenePackUtils();


	private BigFishScenePackUtils() {}

	public static BigFishScenePackUtils getInstance() {
		return sSharedInstance;
	}


	/**
	 * A null exception is logged and returns false. A message of "NET::ERR_INTERNET_DISCONNECTED"
	 * counts because the match ignores case, while any other message counts only for a
	 * RaveNoNetworkException.
	 */
	public boolean isNoNetworkRaveException(RaveException raveException) {
		if (raveException == null) {
			RaveLog.e(TAG, "Null RaveException received. Returning false for NoNetworkRaveException");
			return false;
		}

		return raveException instanceof RaveNoNetworkException
				|| (!TextUtils.isEmpty(raveException.getMessage())
				&& raveException.getMessage().equalsIgnoreCase(BFG_NO_NETWORK_CONNECTION_ERROR_MESSAGE));
	}



	/**
	 * Returns null when the scene view manager has no non-dialog view.
	 */
	public static RaveSceneContext getTopNonDialogScene() {
		SceneContextView sceneContextView = MidaLor.getManager().getSceneViewManager().getTopNonDialogView();
		if (sceneContextView == null) {
			return null;
		} else {
			return sceneContextView.getSceneContext();
		}
	}
}
