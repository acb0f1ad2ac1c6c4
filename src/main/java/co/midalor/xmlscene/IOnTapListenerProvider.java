package co.midalor.xmlscene;

import android.view.View;

import java.io.Serializable;

/**
 * Gives the click listener registered under the name a scene's tap attribute names.
 */
public interface IOnTapListenerProvider extends Serializable {

    View.OnClickListener getListenerByName(String name);
}
