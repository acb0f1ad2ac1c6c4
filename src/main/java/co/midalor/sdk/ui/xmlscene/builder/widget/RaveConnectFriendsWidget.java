/*
 * Shows either a connect view or a disconnect view for one plugin, depending on whether the
 * friends controller last reported its friends as downloaded. init looks up both views by XML ids
 * built from the plugin key name, so setPluginKeyName has to be called first; init then registers
 * the widget as the controller's observer. Each state callback sets retrievedFriends and refreshes
 * both views and the UI observer. toggle uses the same flag to ask the controller to fetch or to
 * forget friends.
 */
package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.view.View;

import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.ui.RaveConnectFriendsController;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

public class RaveConnectFriendsWidget extends AbsPWidgetBuilder implements RaveConnectFriendsController.RaveConnectFriendsStateObserver {

    private View connectView;
    private View disconnectView;
    private String pluginKeyName;
    private RaveConnectFriendsController friendsController;
    /**
     * Starts false, so the connect view shows until the controller reports the downloaded state.
     */
    private boolean retrievedFriends;
    private UIObserver uiObserver;
    private String connectedMessage;
    private RaveSceneContext scene;

    public interface UIObserver {
        void onWidgetToggle(boolean isConnected);
    }

    public static final String PEGASUS_XML_TAG = "rave-connect-friends-widget";

    public RaveConnectFriendsWidget() {
    }

    public void init(final RaveSceneContext scene, RaveConnectFriendsController friendsController, UIObserver uiObserver) {
        this.scene = scene;
        // If pluginKeyName is still null, string concatenation looks up "connect-view-null"
        // instead.
        connectView = scene.findViewByXMLId("connect-view-" + pluginKeyName);
        disconnectView = scene.findViewByXMLId("disconnect-view-" + pluginKeyName);
        this.friendsController = friendsController;
        this.uiObserver = uiObserver;
        friendsController.setFriendsObserver(this);
    }

    public void updateUI() {
        // The null checks let a scene leave out either view.
        if (connectView != null) {
            connectView.setVisibility(retrievedFriends ? View.GONE : View.VISIBLE);
        }
        if (disconnectView != null) {
            disconnectView.setVisibility(retrievedFriends ? View.VISIBLE : View.GONE);
        }
        if (uiObserver != null) {
            uiObserver.onWidgetToggle(retrievedFriends);
        }
    }

    /**
     * The flag is not changed here; the views change only when the controller calls
     * onFindFriendsStateChanged.
     */
    public void toggle() {
        if (!retrievedFriends) {
            friendsController.attemptGetFriends();
        } else {
            friendsController.attemptForgetFriends();
        }
    }

    @Override
    public void onFindFriendsStateChanged(RaveConnectFriendsController.RaveFindFriendsState state) {
        // Every other state, including any in-progress one, counts as not retrieved and shows the
        // connect view again.
        retrievedFriends = state == RaveConnectFriendsController.RaveFindFriendsState.FIND_FRIENDS_STATE_DOWNLOADED;
        updateUI();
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
}
