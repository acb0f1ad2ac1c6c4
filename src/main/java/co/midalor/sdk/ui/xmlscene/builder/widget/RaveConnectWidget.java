/*
 * Shows a connect or disconnect view for one plugin, judged by MidaLor.isPluginReady together with
 * the controller's connect state. An optional click group blocks repeated taps while a change is
 * underway. setPluginKeyName must come before init, because init builds the view ids from it and
 * registers the widget as the controller's observer. toggle disables the group and starts a
 * connect or disconnect. Controller callbacks reach updateUI, which enables the group again once
 * the state becomes connected or disconnected, and notifies the UI observer only when a transition
 * finishes.
 */
package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.view.View;

import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.ui.RaveClickGroup;
import co.midalor.sdk.ui.RaveConnectController;
import co.midalor.sdk.ui.RaveConnectController.ConnectState;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

public class RaveConnectWidget extends AbsPWidgetBuilder implements RaveConnectController.RaveConnectStateObserver {

    public interface RaveConnectWidgetUIObserver {
        void onWidgetToggle (boolean isConnected);
    }

    private View connectView;
    private View disconnectView;
    private String pluginKeyName;
    /**
     * Holds the state from the last updateUI call and is null before the first one, so the first
     * callback never notifies the observer.
     */
    private ConnectState previousState;
    private String connectedMessage;
    private RaveConnectController connectController;
    private RaveConnectWidgetUIObserver uiObserver;
    private RaveClickGroup clickGroup;

    public static final String PEGASUS_XML_TAG = "rave-connect-widget";

    public RaveConnectWidget() {
    }

    @Override
    public void onConnectStateChanged(ConnectState state) {
        updateUI(state);
    }

    public void init(final RaveSceneContext scene, RaveConnectController connectController, RaveConnectWidgetUIObserver uiObserver) {
        connectView = scene.findViewByXMLId("connect-view-" + pluginKeyName);
        disconnectView = scene.findViewByXMLId("disconnect-view-" + pluginKeyName);
        this.connectController = connectController;
        connectController.setObserver(this);
        this.uiObserver = uiObserver;
    }

    public void updateUI(ConnectState state) {
        // While disconnecting, the widget already counts as not connected even if the plugin is
        // still ready, so the connect view comes back right away.
        boolean isConnected = MidaLor.isPluginReady(pluginKeyName) && (state != ConnectState.CONNECT_STATE_DISCONNECTING);
        // Neither view is null-checked here, so init must have found both of them.
        connectView.setVisibility(isConnected ? View.GONE : View.VISIBLE);
        disconnectView.setVisibility(isConnected ? View.VISIBLE : View.GONE);
        // For example, CONNECTING followed by CONNECTED notifies the observer, but CONNECTED
        // followed by CONNECTED does not.
        if (uiObserver != null && (previousState == ConnectState.CONNECT_STATE_CONNECTING
                || previousState == ConnectState.CONNECT_STATE_DISCONNECTING)
                && (state == ConnectState.CONNECT_STATE_CONNECTED
                || state == ConnectState.CONNECT_STATE_DISCONNECTED)) {
            uiObserver.onWidgetToggle(isConnected);
        }
        if (clickGroup != null && (state == ConnectState.CONNECT_STATE_CONNECTED
                || state == ConnectState.CONNECT_STATE_DISCONNECTED)) {
            clickGroup.enable();
        }
        // This is stored after the checks so that they compare against the earlier state.
        previousState = state;
    }

    public void toggle() {
        if(clickGroup != null) {
            // A tap while the group is disabled is ignored. Disabling it before the attempt makes
            // a second tap during the request return here.
            if(!clickGroup.isEnabled) {
                return;
            }
            clickGroup.disable();
        }
        // The direction comes from plugin readiness, not from previousState.
        if(!MidaLor.isPluginReady(pluginKeyName)) {
            connectController.attemptConnect();
        } else {
            connectController.attemptDisconnect();
        }
    }

    public void setPluginKeyName(String pluginKeyName) {
        this.pluginKeyName = pluginKeyName;
    }

    public String getConnectedMessage() {
        return connectedMessage;
    }

    public void setConnectedMessage(String connectedMessage) {
        this.connectedMessage = connectedMessage;
    }

    public void setClickGroup(RaveClickGroup clickGroup) {
        this.clickGroup = clickGroup;
    }

}
