package co.midalor.sdk.ui;

import co.midalor.sdk.MidaLor;

/**
 * Controller for managing features related to finding friends from
 * a provider. Instantiate this class with a reference to a plugin 
 * and call {@link #setFriendsObserver(RaveConnectFriendsStateObserver)} 
 * to monitor friend status.
 */
public class RaveConnectFriendsController extends RaveConnectController implements RaveConnectController.RaveConnectStateObserver {
	private static final String TAG = "RaveConnectFriendsController";
	
	private boolean downloaded = false;
	private RaveConnectFriendsStateObserver friendsObserver;
 
	/**
	 * Enumerates the possible download states for a provider.
	 */
	public enum RaveFindFriendsState {
		FIND_FRIENDS_STATE_NOT_DOWNLOADED,
		FIND_FRIENDS_STATE_DOWNLOADING,
		FIND_FRIENDS_STATE_DOWNLOADED
	}
	
	public RaveConnectFriendsController(String pluginKeyName) {
		super(pluginKeyName);
		// The controller observes its own connect states. setObserver runs before any
		// friendsObserver is set, so this first report only updates disabled.
		setObserver(this);
	}

	//you processed a changed state on friends
	@Override
	public void onConnectStateChanged(ConnectState changedState) {
		if (changedState == ConnectState.CONNECT_STATE_DISABLED) {
			disabled = true;
		}
		
		// Without a friends observer, connect states only affect the disabled flag.
		if(friendsObserver != null){
			if (changedState == ConnectState.CONNECT_STATE_CONNECTING) {
				friendsObserver.onFindFriendsStateChanged(RaveFindFriendsState.FIND_FRIENDS_STATE_DOWNLOADING);
			} else {
				if (changedState == ConnectState.CONNECT_STATE_CONNECTED) {
					//We connected to a provider 
					if (MidaLor.contactsManager.isFriendSyncEnabled(pluginKeyName)){
						MidaLor.getProgress().dismiss();
						downloaded = true;
						friendsObserver.onFindFriendsStateChanged(RaveFindFriendsState.FIND_FRIENDS_STATE_DOWNLOADED);					
					}else{
						syncFriends();
					}
				} else if (changedState == ConnectState.CONNECT_STATE_DISCONNECTED) {
					downloaded = false;
					// Losing the connection also stops friend sync for this plugin.
					removeFriendsFromProvider();
				} 
			}
		}
	}

	/**
	 * Return the current download state of the plugin
	 * @return
	 */
	public boolean getDownloaded() {
		return downloaded;
	}

	/**
	 * Sets the {@link RaveConnectFriendsStateObserver} for this controller.
	 */
	public void setFriendsObserver(RaveConnectFriendsStateObserver friendsObserver) {
		this.friendsObserver = friendsObserver;
		
		// Passing null detaches the observer without any state report.
		if(friendsObserver != null){
			//If plugin does not exists, return "not downloading", and set the plugin disabled
			if (MidaLor.authenticationManager.getConnectPlugin(pluginKeyName) == null) {
				disabled = true;
				this.friendsObserver.onFindFriendsStateChanged(RaveFindFriendsState.FIND_FRIENDS_STATE_NOT_DOWNLOADED);
				return;
			}
	
			// The initial state comes from whether friend sync is enabled for the plugin, not from
			// a download by this instance.
			if(MidaLor.contactsManager.isFriendSyncEnabled(pluginKeyName)){
				downloaded = true;
				this.friendsObserver.onFindFriendsStateChanged(RaveFindFriendsState.FIND_FRIENDS_STATE_DOWNLOADED);
			}
			else{
				downloaded = false;
				this.friendsObserver.onFindFriendsStateChanged(RaveFindFriendsState.FIND_FRIENDS_STATE_NOT_DOWNLOADED);
			}
		
			// Unlike setObserver, the state is refreshed on every non-null observer set.
			if (autoUpdate){
				updateConnectState();
			}
		}
	}

	/**
	 * Remove friends cached from a provider.
	 * Calls the {@link RaveConnectFriendsStateObserver} once the friends are 
	 * removed.
	 */
	public void removeFriendsFromProvider() {
		// The flag is cleared even without an observer, but sync is stopped only when one is set.
		downloaded = false;
		
		if(friendsObserver == null) return;
		
		MidaLor.contactsManager.stopFriendSyncFor(pluginKeyName);
		friendsObserver.onFindFriendsStateChanged(RaveFindFriendsState.FIND_FRIENDS_STATE_NOT_DOWNLOADED);
	}

	public void syncFriends(){
			MidaLor.contactsManager.startFriendSyncFor(pluginKeyName, e -> {
				// Progress is dismissed on both outcomes, and downloaded follows the sync result.
				MidaLor.getProgress().dismiss();
				RaveConnectFriendsStateObserver observer = friendsObserver;
				if (e != null) {
					downloaded = false;
					if (observer != null) observer.onFindFriendsStateChanged(RaveFindFriendsState.FIND_FRIENDS_STATE_NOT_DOWNLOADED);
				} else {
					downloaded = true;
					if (observer != null) observer.onFindFriendsStateChanged(RaveFindFriendsState.FIND_FRIENDS_STATE_DOWNLOADED);
				}
			});
	}
	
	/**
	 * Attempt to find friends on the current provider. 
	 * Calls the {@link RaveConnectFriendsStateObserver} once the friends have been cached.
	 */
	public void attemptGetFriends() {
		// Does nothing while disabled or once friends are downloaded.
		if (disabled
				|| (downloaded)) {
			return;
		} 
		if (MidaLor.isAuthenticated()) {
			// An authenticated user whose plugin is not ready connects first, and the CONNECTED
			// state then starts the sync. Unauthenticated users sync directly.
			if (!(MidaLor.authenticationManager.lastKnownReadinessOf(pluginKeyName))) {
				//auth then return o get friends.
				attemptConnect();
				return;
			} 
		}
		//no connect needed, sync friends directly
		if (friendsObserver != null) {
			friendsObserver.onFindFriendsStateChanged(RaveFindFriendsState.FIND_FRIENDS_STATE_DOWNLOADING);
		}
		syncFriends();
	}
	
	/**
	 * Attempts to remove friends from the local cache. If the user
	 * is authenticated, this method will attempt to revoke all server access
	 * using {@link #attemptDisconnect()}. To only remove the cached friend
	 * list, call {@link #removeFriendsFromProvider()}.
	 * Calls the {@link RaveConnectFriendsStateObserver} once the friends have been removed.
	 */
	public void attemptForgetFriends() {
		if (disabled
				|| (downloaded == false)) {
			return;
		}
		if (MidaLor.isAuthenticated()) {
			// The resulting DISCONNECTED state removes the cached friends through
			// onConnectStateChanged.
			attemptDisconnect();
			return;
		} else {
			removeFriendsFromProvider();
			return;
		}
	}
	
	public interface RaveConnectFriendsStateObserver {
		/**
		 * Called when the friend status changes based on the current
		 * {@link RaveFindFriendsState}
		 * @param changedState
		 */
		public void onFindFriendsStateChanged(RaveFindFriendsState changedState);
	}
}
