/*
 * Shows plain and welcome-back toast messages through a widget built from a scene layout. The
 * first call with a non-empty message creates one scene context, loads the widget and its
 * stylesheet, and keeps both for later calls. Each toast then hands the widget that context's CSS
 * engine, sets the message with the welcome flag and shows it. Null or empty messages are ignored,
 * and when loading yields no widget nothing is shown and loading is tried again on the next call.
 */
package co.midalor.sdk.ui;

import android.content.Context;
import android.text.TextUtils;

import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.ui.xmlscene.builder.widget.WelcomeBackToastWidget;
import co.midalor.xmlscene.view.BuildingResult;

public class RaveToastImplementation implements RaveToastDisplay {

    private RaveSceneContext sceneContext;
    private WelcomeBackToastWidget welcomeBackToastWidgetController;

    public RaveToastImplementation() {

    }

    @Override
    public void showToast(Context context, String message) {
        showToast(context, message, false);
    }

    @Override
    public void showWelcomeUserToast(Context context, String message) {
        showToast(context, message, true);
    }

    private void showToast(Context context, String message, boolean isShowWelcomeMessage) {
        if(TextUtils.isEmpty(message)) {
            return;
        }
        if((null == sceneContext) || (null == welcomeBackToastWidgetController)) {
            init(context, message);
        }

        if(welcomeBackToastWidgetController != null) {
            welcomeBackToastWidgetController.setCssEngine(sceneContext.getCSSEngine());
            welcomeBackToastWidgetController.setMessage(message, isShowWelcomeMessage);
            welcomeBackToastWidgetController.showWidget(context);

        }
    }

    private void init(Context context, String message) {
        if(null == sceneContext) {
            sceneContext = new RaveSceneContext(context);
        }

        if(null == welcomeBackToastWidgetController) {
            BuildingResult result = sceneContext.loadSceneViewBuilder("WelcomeBackToastWidget.xml", null);
            // The widget is kept only when the layout's builder is of the toast widget type.
            if((null != result) && (result.builder instanceof WelcomeBackToastWidget)) {
                welcomeBackToastWidgetController = (WelcomeBackToastWidget) result.builder;
            }
            if((null != result) && (null != result.view)) {
                // The stylesheet is loaded only when the layout actually produced a view.
                sceneContext.getCSSEngine().loadFromAssetsContext(context, "WelcomeBackToastWidget.css");
            }
        }
    }
}
