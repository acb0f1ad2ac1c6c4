package co.midalor.bigfishscenepack.ui.scene;

import android.app.Activity;
import android.view.ViewGroup;

import co.midalor.sdk.RaveSceneContext;

/**
 * A scene shown as a dialog: its subclass names the XML and CSS loaded into the dialog's content
 * view and is told once the views exist.
 */
public abstract class BigFishDialogScene extends RaveSceneContext {

    public BigFishDialogScene(Activity activity) {
        super(activity);
    }

    protected abstract String getXmlResourceFileName();

    protected abstract String getCSSResourceFileName();

    public abstract void onSceneViewCreated(ViewGroup sceneView);

    protected void onSetupContentView(ViewGroup contentView) {
        loadSceneXML(getXmlResourceFileName(), contentView);
        applyCSS(getCSSResourceFileName(), contentView);
    }

    /**
     * Closes the dialog without counting it as cancelled.
     */
    public void dismiss() {
        finish();
    }
}
