package co.midalor.sdk.ui;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.MidaLor;

/**
 * Controller for managing features related to connect status.
 * Instantiate this class with a reference to a plugin and 
 * call {@link #setObserver(RaveConnectStateObserver)} to monitor connect status. When
 * {@link #attemptConnect()} or  when {@link #attemptDisconnect()}
 * is called, the {@link RaveConnectStateObserver} will be invoked.
 */
public class RaveConnectController {
	private static final String TAG = "RaveConnectController";

	protected RaveConnectStateObserver connectObserver;
	protected RaveCompletionListener callback;
	/**
	 * Set once no plugin exists for the key. After that, attemptConnect and attemptDisconnect do
	 * nothing, and nothing in this class clears it.
	 */
	protected boolean disabled = false;
	protected boolean autoUpdate = true;
	protected String pluginKeyName;

	/**
	 * Initializes a new controller.
	 */
	public RaveConnectController() {

	}
	
	/**
	 * Used to determine the connect state of a provider.
	 */
	public enum ConnectState {
		/** Provider is disabled or not implemented */
		CONNECT_STATE_DISABLED, 
		/** Provider is authenticated and ready */
		CONNECT_STATE_CONNECTED, 
		/** Authentication with to provider is in progress */
		CONNECT_STATE_CONNECTING, 
		/** Provider is available, but not authenticated */
		CONNECT_STATE_DISCONNECTED, 
		/** Logout or revocation of server access in progress */
		CONNECT_STATE_DISCONNECTING
	}
		
	public RaveConnectController(String pluginKeyName) {
		this.pluginKeyName = pluginKeyName;
	}
	
	/**
	 * autoUpdate defaults to true with the other constructors.
	 */
	public RaveConnectController(String pluginKeyName, boolean autoUpdate) {
		this.pluginKeyName = pluginKeyName;
		this.autoUpdate = autoUpdate;
	}	
	
	/**
	 * Sets the {@link RaveConnectStateObserver} for this controller.
	 * @param observer
	 */
	public void setObserver(RaveConnectStateObserver observer) {
		// The previous observer is kept so the readiness refresh runs only when the observer
		// actually changes.
		RaveConnectStateObserver oldObserver = this.connectObserver;
		this.connectObserver = observer;

		// With no plugin under this key, DISABLED is reported and the readiness refresh is
		// skipped.
		if (MidaLor.authenticationManager.getConnectPlugin(pluginKeyName) == null) {
			if (this.connectObserver != null) {
				this.connectObserver.onConnectStateChanged(ConnectState.CONNECT_STATE_DISABLED);
			}
			disabled = true;
			return;
		}
		// Cached readiness is reported at once. updateConnectState may report a corrected state
		// later.
		if (this.connectObserver != null) {
			if (MidaLor.authenticationManager.lastKnownReadinessOf(pluginKeyName)) {
				this.connectObserver.onConnectStateChanged(ConnectState.CONNECT_STATE_CONNECTED);
			} else {
				this.connectObserver.onConnectStateChanged(ConnectState.CONNECT_STATE_DISCONNECTED);
			}
		}
		
		if (autoUpdate){
			if ((observer != null) && (observer != oldObserver)) {
				updateConnectState();
			}
		}
	}

	/**
	 * Authenticate with the current provider.
	 * Calls the {@link RaveConnectStateObserver} once the connect status changes.
	 */
	public void attemptConnect() {
		if (disabled) {
			return;
		}
		// When the plugin is already ready, CONNECTED is reported without authenticating, and
		// callback is not invoked on this path.
		if (!MidaLor.authenticationManager.lastKnownReadinessOf(pluginKeyName)) {
			this.connectObserver.onConnectStateChanged(ConnectState.CONNECT_STATE_CONNECTING);
			authenticate(e -> {
				if (e == null) {
					// The observer is told the final state before callback runs.
					this.connectObserver.onConnectStateChanged(ConnectState.CONNECT_STATE_CONNECTED);
				} else {
					this.connectObserver.onConnectStateChanged(ConnectState.CONNECT_STATE_DISCONNECTED);
				}
				if (callback != null) {
					callback.onComplete(e);
				}
			});
		} else {
			this.connectObserver.onConnectStateChanged(ConnectState.CONNECT_STATE_CONNECTED);
		}
	}

	/**
	 * Revoke server access to the current provider.
	 * Calls the {@link RaveConnectStateObserver} once the connect status changes.
	 */
	public void attemptDisconnect() {
		if (disabled) {
			return;
		}
		if (MidaLor.authenticationManager.lastKnownReadinessOf(pluginKeyName)) {
			this.connectObserver.onConnectStateChanged(ConnectState.CONNECT_STATE_DISCONNECTING);
			MidaLor.authenticationManager.disconnectFrom(pluginKeyName, e -> {
				if (e != null) {
					// Disconnect failed, so access is still held and the state returns to
					// CONNECTED.
					this.connectObserver.onConnectStateChanged(ConnectState.CONNECT_STATE_CONNECTED);
				} else {
					this.connectObserver.onConnectStateChanged(ConnectState.CONNECT_STATE_DISCONNECTED);
				}
				if (callback != null) {
					callback.onComplete(e);
				}
			});
		} else {
			this.connectObserver.onConnectStateChanged(ConnectState.CONNECT_STATE_DISCONNECTED);
		}
	}

	/**
	 * Notifies only when fresh readiness differs from isPluginReady at call time. An unchanged
	 * state or an error gives no notification.
	 */
	public void updateConnectState() {
		boolean lastState = MidaLor.isPluginReady(pluginKeyName);
		MidaLor.checkReadinessOf(pluginKeyName, (s, e) -> {
			RaveConnectStateObserver observer = this.connectObserver;
			if (e == null && observer != null) {
				if (lastState != s) {
					if (s) { 
						observer.onConnectStateChanged(ConnectState.CONNECT_STATE_CONNECTED);
					} else {
						observer.onConnectStateChanged(ConnectState.CONNECT_STATE_DISCONNECTED);
					}
				}
			}
		});
	}
	
	public void setPluginKeyName(String keyName) {
		this.pluginKeyName = keyName;
	}

	public void setCallback(RaveCompletionListener callback) {
		this.callback = callback;
	}
	
	public void authenticate(RaveCompletionListener listener){
		// Guest or personalized users log in with the plugin; others connect it
		if (MidaLor.isLoggedInAsGuest()
				|| MidaLor.isPersonalized()) {
			MidaLor.loginWith(pluginKeyName, listener);
		} else {
			MidaLor.connectTo(pluginKeyName, listener);
		}
	}
	
	/**
	 * For representing the currently displayed connection state
	 */
	public interface RaveConnectStateObserver {
		/**
		 * Called when the connect status changes based on the current
		 * {@link ConnectState}.
		 * @param changedState
		 */
		public void onConnectStateChanged(ConnectState changedState);
	}
}
