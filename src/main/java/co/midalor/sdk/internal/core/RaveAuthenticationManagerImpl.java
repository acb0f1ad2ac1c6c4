/*
 * Signs users in, links and unlinks third-party accounts, and logs out. It combines a login system
 * that holds the current meta user and session ID, a REST client for the auth endpoints, and a
 * host of connect plugins that supply third-party tokens. onRaveInit must complete first, because
 * it sets isInitialized; onStart and didNetworkChange return silently until then, and most public
 * calls assert that the system has started. Login and connect flows follow one pattern: get a
 * plugin token behind a cancellable progress dialog, call the server, and pass any new session ID
 * to the login system before post-login steps refresh the user and sync friends. Conflicts,
 * disconnects and token imports go to per-plugin policies, which fall back to defaults built in
 * the constructor.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;
import android.os.Build;

import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveMergePolicy;
import co.midalor.sdk.core.RaveMergeUser;
import co.midalor.sdk.core.RaveToast;
import co.midalor.sdk.core.RaveTwoFactorAuthentication;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUserReference;
import co.midalor.sdk.internal.RaveSafeCallbackExecutor;
import co.midalor.sdk.internal.core.auth.RaveAuthRESTAPI;
import co.midalor.sdk.internal.core.auth.RaveConnectPluginHost;
import co.midalor.sdk.internal.core.auth.RaveLoginSystem;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;
import co.midalor.sdk.internal.core.auth.RavePluginPersistenceManager;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.util.logger.RaveLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class RaveAuthenticationManagerImpl extends RaveCoreSupport implements RaveCoreAuthentication, RaveAuthenticationManager {

	/**
	 * Used as the log tag and as the tag given to RaveSafeCallbackExecutor each time a caller's
	 * listener is wrapped.
	 */
	private static final String TAG = "RaveAuthenticationManager";

	private RaveAuthRESTAPI restAPI;
	private RavePluginPersistenceManager pluginTokenManager;
	private RaveLoginSystem loginSystem;
	/**
	 * Created with the field rather than in the constructor, so plugins registered before
	 * onRaveInit land in the same host that initPlugins later prepares.
	 */
	private RaveConnectPluginHost pluginHost = new RaveConnectPluginHost();
	/**
	 * Keyed by plugin key name; getConflictResolutionPolicyFor falls back to the default when a
	 * key is absent or mapped to null.
	 */
	private HashMap<String,RaveConflictResolutionPolicy> conflictResolutionPolicies;
	private HashMap<String,RaveDisconnectPolicy> disconnectPolicies;
	/**
	 * Read directly by getConflictResolutionPolicyFor, so after
	 * setDefaultConflictResolutionPolicy(null) connect flows get a null policy until
	 * getDefaultConflictResolutionPolicy rebuilds it.
	 */
	private RaveConflictResolutionPolicy defaultConflictResolutionPolicy;
	/**
	 * The built-in default always approves a disconnect; if this is set to null,
	 * disconnectFromInternal runs the disconnect without asking.
	 */
	private RaveDisconnectPolicy defaultDisconnectPolicy;
	private HashMap<String,RaveTokenImportPolicy> tokenImportPolicies;
	private RaveTokenImportPolicy defaultTokenImportPolicy;
	private RaveLoginStatusListener loginStatusListener;
	private RaveMergePolicy mergePolicy;
	/**
	 * Notified after init, after network changes and after onStart, each time after the caller's
	 * own listener, with the login system's error.
	 */
	private RaveCompletionListener loginSystemRunListener;
	/**
	 * Set to true only inside the onRaveInit callback and never reset here; it gates onStart and
	 * didNetworkChange.
	 */
	private boolean isInitialized;

	/**
	 * restAPI has to be built before loginSystem, which takes it as a collaborator. The three
	 * default policies are built here so that a policy lookup has a fallback from the start.
	 */
	public RaveAuthenticationManagerImpl(Context applicationContext) {
		super(applicationContext);
		restAPI = new RaveAuthRESTAPI(applicationContext);
		loginSystem = new RaveLoginSystem(applicationContext, this, restAPI);
		pluginTokenManager = new RavePluginPersistenceManager(applicationContext);

		conflictResolutionPolicies = new HashMap<String, RaveConflictResolutionPolicy>();
		defaultConflictResolutionPolicy = createDefaultConflictResolutionPolicy();

		disconnectPolicies = new HashMap<>();
		defaultDisconnectPolicy = createDefaultDisconnectPolicy();

		tokenImportPolicies = new HashMap<>();
		defaultTokenImportPolicy = createDefaultTokenImportPolicy();

		isInitialized = false;
	}

	@Override
	public void setContext(Context context) {
		super.setContext(context);
		loginSystem.setContext(context);
		restAPI.setContext(context);
		pluginTokenManager.setContext(context);
	}

	@Override
	public void onRaveInit(final RaveCompletionListener completionListener) {
		pluginHost.initPlugins(getContext());
		loginSystem.didInitialize(new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException e) {
				isInitialized = true;
				completionListener.onComplete(null);

				if (loginSystemRunListener != null) {
					loginSystemRunListener.onComplete(e);
				}

			}
		});
	}
	
	@Override
	public void didNetworkChange(final RaveCompletionListener listener) {
		// Before initialization the listener is dropped and never called.
		if (!isInitialized) {
			return;
		}

		loginSystem.didNetworkChange(new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException e) {
				// Friends are synced whether or not the network change produced an error.
				pluginHost.syncFriends(false);
				if (listener != null) {
					listener.onComplete(e);
				}
				if (loginSystemRunListener != null) {
					loginSystemRunListener.onComplete(e);
				}
			}
		});
	}

	@Override
	public void setLoginSystemRunListener(RaveCompletionListener listener) {
		loginSystemRunListener = listener;
	}
	
	@Override
	public void invalidSID(RaveCompletionListener listener) {
		loginSystem.invalidSID(listener);
	}
	
	@Override
	public void onStart(final RaveCompletionListener listener) {

		// As in didNetworkChange, a call made before onRaveInit completes is ignored and its
		// listener is never called.
		if (!isInitialized) {
			return;
		}

		// Plugin readiness is updated once the login system has started
		loginSystem.onStart(new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException e) {
                pluginHost.updateReadiness(new RaveCompletionListener() {
                    @Override
                    public void onComplete(RaveException readinessError) {
                        pluginHost.syncFriends(false);
						// The cache policy's login hook runs only when the restarted login system
						// holds a session ID.
						if (getMetaUser().getSid() != null) {
							MidaLor.getManager().getCachePolicy().onLogin();
						}
                        if (listener != null) {
                            // The listeners get the login system's start error e; readinessError
                            // from the plugin check is not passed on.
                            listener.onComplete(e);
                        }
                        if (loginSystemRunListener != null) {
                            loginSystemRunListener.onComplete(e);
                        }
                    }
                });
            }
        });
	}
	
	@Override
	public String getSessionID() {
		RaveMetaUser metaUser = getMetaUser();
		return metaUser.getSid();
	}

	@Override
	public boolean isLoggedIn(){
		// Login is judged by the presence of a Rave ID, not a session, so a user with an ID but no
		// session ID still counts as logged in.
		RaveMetaUser metaUser = getMetaUser();
		return metaUser.getRaveId() != null;
	}
	
	/**
	 * A user is anonymous if it has no Rave ID or is in the anonymous state.
	 */
	@Override
	public boolean isAnonymous() {
		RaveMetaUser metaUser = getMetaUser();
		return metaUser.getRaveId() == null || 
				metaUser.getState() == RaveUser.RaveUserState.ANONYMOUS;
	}

	@Override
	public RaveMetaUser getMetaUser() {
		return loginSystem.getMetaUser();
	}
	
	@Override
	public RavePluginPersistenceManager getPluginPersistenceManager() {
		return pluginTokenManager;
	}

	@Override
	public void initVolatileRaveId() {
		loginSystem.initVolatileRaveId();
	}

	@Override
	public String getVolatileRaveId() {
		return loginSystem.getVolatileRaveId();
	}
	
	@Override
	public void onUserUpdated(User user, RaveCompletionListener listener) {
		loginSystem.onUserUpdated(user, listener);
	}

	@Override
	public void registerDeviceId(String deviceId, RaveCompletionListener listener) {
		restAPI.registerDeviceId(deviceId, listener);
	}
	
	@Override
	public Collection<?> getConnectPlugins() {
		return pluginHost.getPlugins();
	}

	@Override
	public Object getConnectPlugin(String loginProvider) {
		return pluginHost.getPlugin(loginProvider);
	}

	@Override
	public void registerConnectPlugin(String loginProvider) {
		// Null names and names already registered are ignored, so repeated calls never replace a
		// registered plugin.
		if(loginProvider != null) {
			if(pluginHost.getPlugin(loginProvider) == null) {
				RaveConnectPlugin plugin = createPlugin(loginProvider);
				if (plugin != null) {
					registerConnectPlugin(plugin);
				}
			}
		}
	}

	private RaveConnectPlugin createPlugin(String loginProvider) {
		// Only the exact, case-sensitive keys "Facebook", "Google" and "Phonebook" map to a class;
		// any other key is logged and yields null.
		switch (loginProvider) {
			case "Facebook":
				return instantiatePlugin("co.midalor.sdk.internal.plugin.RaveFacebookConnectPlugin");
			case "Google":
				return instantiatePlugin("co.midalor.sdk.internal.plugin.RaveGoogleConnectPlugin");
			case "Phonebook":
				return instantiatePlugin("co.midalor.sdk.internal.plugin.RavePhonebookConnectPlugin");
			default:
				RaveLog.e(TAG, "Unknown plugin " + loginProvider);
				break;
		}
		return null;
	}

	private RaveConnectPlugin instantiatePlugin(String className) {
		// Loads by class name, so a plugin class absent from the app's classpath is logged as
		// ClassNotFoundException and gives null instead of failing the build. The class needs a
		// public no-argument constructor, otherwise NoSuchMethodException is logged.
		ClassLoader loader = getClass().getClassLoader();
		try {
			Class<?> pluginClass = loader.loadClass(className);
			Constructor<?> constructor = pluginClass.getConstructor();
			Object plugin = constructor.newInstance();
			return (RaveConnectPlugin) plugin;
		} catch (ClassNotFoundException cnfe) {
			RaveLog.e(TAG, "Class not found - " + className, cnfe);
		} catch (NoSuchMethodException nsme) {
			RaveLog.e(TAG, "No suitable constructor found - " + className, nsme);
		} catch (InvocationTargetException ite) {
			RaveLog.e(TAG, "Error creating instance of " + className, ite);
		} catch (IllegalAccessException iae) {
			RaveLog.e(TAG,  "Error creating instance of " + className, iae);
		} catch (InstantiationException ie) {
			RaveLog.e(TAG,  "Error creating instance of " + className, ie);
		}
		return null;
	}

	@Override
	public void registerConnectPlugin(RaveConnectPlugin plugin) {
		pluginHost.addPlugin(plugin);
	}

	@Override
	public void loginAsGuest(String applicationGuid, RaveCompletionListener completionListener) {
		assertSystemStarted();
		final RaveCompletionListener listener = 
				RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, completionListener);
		final String SID = null;
		final String partnerID = null;
		final String anonApplicationGuid = applicationGuid;
		
		restAPI.registerAnonymous(anonApplicationGuid, (object, error) -> {
			if(error != null) {
				listener.onComplete(error);
			} else {
				saveToCurrentUser(object, null, true);
				restAPI.createSession(SID, object.getUuid(), (sid, sessionError) -> {
					if (sessionError != null) {
						listener.onComplete(sessionError);
					} else {
						loginSystem.onNewSID(sid, partnerID, false, listener);
					}
				});
			}
		});
	}

	@Override
	public void loginWith(String loginProvider, RaveCompletionListener completionListener) {
		loginWith(loginProvider, null, completionListener);
	}

	/**
	 * An existing authenticated user makes this throw RaveAlreadyAuthenticatedException
	 * synchronously, before any callback. An unknown provider is reported through the listener.
	 * authToken is passed on unchanged to the connect and session calls and can carry a two-factor
	 * response.
	 */
	public void loginWith(String provider, final String authToken, RaveCompletionListener completionListener) {
		assertSystemStarted();
		final RaveCompletionListener authenticationCompletionListener = 
				RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, completionListener);
		final String loginProvider = provider;

		if(MidaLor.isAuthenticated()) {
			throw new RaveAlreadyAuthenticatedException();
		}

		final RaveConnectPlugin plugin = pluginHost.getPlugin(loginProvider);
		if(plugin == null) {
			authenticationCompletionListener
					.onComplete(new RaveException("No connect plugin registered by name " + loginProvider));
			return;
		}

		// A one-element array lets the cancel lambda set a flag that the token callback later
		// reads, which a captured local boolean would not allow.
		final boolean[] wasCancelled = new boolean[] { false };
		MidaLor.getProgress().show("Signing in with " + plugin.getDisplayName() + "...", () -> {
			wasCancelled[0] = true;
			MidaLor.getProgress().dismiss();
			authenticationCompletionListener.onComplete(new RaveCanceledException("User canceled"));
		});

		// Acquire the token
		acquireToken(plugin, new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException raveException) {
				// Once the user has canceled, the canceled exception has already been reported, so
				// a token result that arrives later is ignored.
				if (wasCancelled[0]) {
					return;
				}

				if (raveException != null) {
					MidaLor.getProgress().dismiss();
					authenticationCompletionListener.onComplete(raveException);
					return;
				}

				RaveLog.d(TAG, "Token acquired for plugin [" + loginProvider + "]");

				// Attempt to connect
				RaveUser.RaveUserState state = getMetaUser().getState();
				RaveAuthRESTAPI.AuthConnectStateListener stateListener = (user, conflictUsers, connectState, e) -> {
					// The e check comes first because the no-session path passes a null
					// connectState; without the short-circuit, reading isConnected would throw.
					if (e != null || !connectState.isConnected) {
						// Fall back to creating a session or registering a new user
						RaveLog.d(TAG, "Falling back to login");
						attemptCreateSessionWithRegisterFallback(
							plugin, false, authToken, new RaveCompletionListener() {
								@Override
								public void onComplete(RaveException e) {
									MidaLor.getProgress().dismiss();
									authenticationCompletionListener.onComplete(e);
								}
							});
						return;
					}

					// The welcome toast is shown when the user was anonymous before this sign-in.
					boolean showWelcomeToast = state == RaveUser.RaveUserState.ANONYMOUS;
					RaveMetaUser currentUser = getMetaUser();
					// The returned user is stored only if its uuid matches the current Rave ID, so
					// a response for another account does not overwrite local data.
					if (user.getUuid() != null && user.getUuid().equals(currentUser.getRaveId())) {
						saveToCurrentUser(user, conflictUsers, false);
					}
					MidaLor.getProgress().dismiss();
					runPostConnectAction(loginProvider, showWelcomeToast, authenticationCompletionListener);
				};
				String sid = getMetaUser().getSid();
				// Connecting needs an existing session; without one the listener is fed a
				// synthetic "No session" error so the flow goes straight to the
				// session-or-register fallback.
				if (sid != null) {
					restAPI.connectViaPlugin(plugin, false, authToken, stateListener);
				} else {
					stateListener.onComplete(null, null, null, new RaveException("No session"));
				}
			}
		});
	}

	/**
	 * Session creation is tried first; on success the post-login step runs with no welcome toast.
	 * If it fails, a new user is registered and showWelcome decides the toast. Only the
	 * registration error is reported: the first failure is logged and dropped.
	 */
	public void attemptCreateSessionWithRegisterFallback(
			final RaveConnectPlugin plugin, final boolean showWelcome, String authToken,
			final RaveCompletionListener listener) {

		final String loginProvider = plugin.getKeyName();
		attemptCreateSession(plugin, authToken, new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException e) {
				if (e == null) {
					runPostLoginAction(loginProvider, false, listener);
				} else {
					RaveLog.d(TAG, "Falling back to register");
					attemptRegisterNewUser(plugin, new RaveCompletionListener() {
						@Override
						public void onComplete(RaveException e) {
							if (e == null) {
								runPostLoginAction(loginProvider, showWelcome, listener);
							} else {
								listener.onComplete(e);
							}
						}
					});
				}
			}
		});
	}

	@Override
	public void signInWithEmail(String email, String password, RaveCompletionListener listener) {
		attemptCreateSession(email, password, listener);
	}

	@Override
	public void signUpWithEmail(String email, String password,
			RaveCompletionListener completionListener) {
		final RaveCompletionListener listener = 
				RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, completionListener);

		try {
			JSONObject body = buildAuthPayload(email, password);

			Request.Builder request = getServerGateway()
					.createJSONPOSTRequest("auth/register", body);

			getServerGateway().queueRequest(request, (response, exception) -> listener.onComplete(exception));
		} catch (JSONException e) {
			listener.onComplete(new RaveException(e));
		}
	}

	@Override
	public void sendResetPasswordToEmail(String email,
			RaveCompletionListener completionListener) {
		final RaveCompletionListener listener = 
				RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, completionListener);
		try {
			JSONObject userObj = new JSONObject();
			userObj.put("email", email);
			JSONObject surrogate = new JSONObject();
			surrogate.put("user", userObj);

			Request.Builder request = getServerGateway()
					.createJSONPOSTRequest("auth/sessions/password/forgot", surrogate);
		
			getServerGateway().queueRequest(request, (response, exception) -> listener.onComplete(exception));
		} catch (JSONException e) {
			listener.onComplete(new RaveException(e));
		}
	}
	
	@Override
	public void submitEmailConfirmationCode(String email, final String code,
			RaveCompletionListener completionListener) {
		final RaveCompletionListener listener = 
				RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, completionListener);
		
		RaveUserReference userRef = RaveUserReference.byEmail(email);
		MidaLor.usersManager.fetchUser(userRef, (user, exception) -> {
			if (exception != null) {
				listener.onComplete(exception);
			} else if (user == null) {
				listener.onComplete(new RaveException("User not found"));
			} else {
				String uuid = user.getRaveId();
				fulfillEmailConfirmation(uuid, code, listener);
			}
		});
	}
	
	/**
	 * Posts {"otp": code, "user": {"uuid": uuid}}; JSON construction errors are wrapped in
	 * RaveException.
	 */
	private void fulfillEmailConfirmation(String uuid, String code, 
			final RaveCompletionListener listener) {
		try {
			JSONObject requestObject = new JSONObject();
			JSONObject userObject = new JSONObject();
			userObject.put("uuid", uuid);
			requestObject.put("otp", code);
			requestObject.put("user", userObject);
			
			
			final String relativePath = "auth/email/confirm";
			Request.Builder request = 
					getServerGateway().createJSONPOSTRequest(relativePath, requestObject);
			getServerGateway().queueRequest(request, (jsonObject, exception) -> listener.onComplete(exception));
		} catch (JSONException e) {
			listener.onComplete(new RaveException(e));
		}
	}
	
	/**
	 * Builds the user, app and device sections of the register payload. For display_name, if '@'
	 * sits at index 4, substring(0, 4) keeps the first four characters. With no '@' the key is
	 * left out, and an '@' at index 0 gives an empty name.
	 */
	private JSONObject buildAuthPayload(String email, String password) throws JSONException {
		JSONObject userObj = new JSONObject()
				.put("email", email)
				.put("password", password);
		
		// use the local part of the email as display name
		int position = email.indexOf("@");
		if(position != -1) {
			userObj.put("display_name", email.substring(0, position));
		}
		
		JSONObject appObj = new JSONObject()
				.put("uuid", RaveSettings.get(RaveSettings.General.ApplicationID));
		
		JSONObject deviceObj = new JSONObject()
				.put("identifier", MidaLor.getDeviceId())
				.put("name", Build.MODEL);
		
		JSONObject payload = new JSONObject()
				.put("user", userObj)
				.put("app", appObj)
				.put("device", deviceObj);
		return payload;
	}

	@Override
	public void connectTo(String loginProvider, RaveCompletionListener listener) {
		RaveLog.d(TAG, "connectTo");
		
		connectToInternal(
				loginProvider, 
				false,
				null,
				getConflictResolutionPolicyFor(loginProvider), 
				listener);
	}

	@Override
	public void connectTo(String loginProvider, RaveConflictResolutionPolicy policy,
			RaveCompletionListener listener) {
		RaveLog.d(TAG, "connectTo");
		
		connectToInternal(loginProvider, false, null, policy, listener);
	}

	@Override
	public void forceConnectTo(String loginProvider, RaveCompletionListener listener) {
		RaveLog.d(TAG, "forceConnectTo");
		
		connectToInternal(
				loginProvider,
				true,
				null,
				getConflictResolutionPolicyFor(loginProvider),
				listener);
	}

	/**
	 * Links a plugin to the existing session and never signs in, so a missing session ID is
	 * reported as "No session" at once. After a token is obtained, attemptConnect runs; success
	 * leads to the post-connect refresh, and the progress dialog is dismissed before the listener
	 * is told.
	 */
	private void connectToInternal(final String pluginName, final boolean force, final String authToken,
			final RaveConflictResolutionPolicy conflictResolutionPolicy, final RaveCompletionListener completionListener) {
		assertInitialized();

		final RaveCompletionListener listener = 
				RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, completionListener);

		RaveMetaUser currentUser = getMetaUser();
		final String SID = currentUser.getSid();
		if (SID == null) {
			listener.onComplete(new RaveException("No session"));
			return;
		}
		
		final RaveConnectPlugin plugin = pluginHost.getPlugin(pluginName);
		if(plugin == null) {
			listener.onComplete(new RaveException("No connect plugin registered by name " + pluginName)); 
			return;
		}

		final boolean[] wasCancelled = { false };
		MidaLor.getProgress().show("Connecting with " + plugin.getDisplayName() + "...", () -> {
			wasCancelled[0] = true;
			MidaLor.getProgress().dismiss();
			listener.onComplete(new RaveCanceledException("User canceled"));
		});

		// Acquire the token
		acquireToken(plugin, new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException raveException) {
				if (wasCancelled[0]) {
					return;
				}

				if (raveException != null) {
					MidaLor.getProgress().dismiss();
					listener.onComplete(raveException);
					return;
				}

				// Recorded before connecting so the welcome check below can compare the state
				// before and after.
				final RaveUser.RaveUserState retryState = getMetaUser().getState();

				// Attempt to connect
				attemptConnect(plugin, force, authToken, conflictResolutionPolicy, new RaveCompletionListener() {
					@Override
					public void onComplete(RaveException e) {
						if(e == null) {
							// if the user was anonymous and after the connect they are still anonymous,
							// then it was probably an anonymous connect.  Trigger the Welcome dialog.
							boolean showWelcomeToast = (retryState == RaveUser.RaveUserState.ANONYMOUS && 
									getMetaUser().getState() == RaveUser.RaveUserState.ANONYMOUS);
							runPostConnectAction(pluginName, showWelcomeToast, new RaveCompletionListener() {
								@Override
								public void onComplete(RaveException e) {
									MidaLor.getProgress().dismiss();
									listener.onComplete(e);
								}
							});
						} else {
							// two factor authentication challenge required
							if(e.getErrorCode() == 207) {
								RaveTwoFactorAuthentication.getChallengePolicy()
										.onPresentChallenge(challengeResponse -> {
									RaveTwoFactorAuthenticationManagerImpl.lastUsedToken = 
											challengeResponse;
									connectToInternal(pluginName, force, challengeResponse, 
											conflictResolutionPolicy, listener);
								});
							} else {
								MidaLor.getProgress().dismiss();
								listener.onComplete(e);
							}
						}
					}
				});
			}
		});
	}

	@Override
	public void disconnectFrom(final String pluginKey, final RaveCompletionListener listener) {
		// logOutPlugin is true, so the plugin is also logged out locally once the server unlinks
		// it.
		assertInitialized();
		disconnectFromInternal(pluginKey, true, listener);
	}

	@Override
	public boolean lastKnownReadinessOf(String loginProvider) {
		assertSystemStarted();
        RaveConnectPlugin plugin = pluginHost.getPlugin(loginProvider);
		return plugin != null && plugin.getLastKnownReadiness();
	}

	@Override
	public void checkReadinessOf(String loginProvider, RaveReadinessListener listener) {
		assertSystemStarted();
		
		final RaveReadinessListener callback = 
				RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);
		
		final RaveConnectPlugin plugin = pluginHost.getPlugin(loginProvider);
		if (plugin == null) {
			// An unregistered provider is reported as not ready with an error, through the wrapped
			// callback.
			callback.onComplete(false, new RaveException("No connect plugin registered by name " + loginProvider));
			return;
		}
		
		plugin.checkReadiness(callback);
	}

	@Override
	public String getCurrentTokenFrom(String loginProvider, RaveConnectPlugin.RaveTokenType tokenType) {
		assertInitialized();
		RaveConnectPlugin plugin = pluginHost.getPlugin(loginProvider);
		return plugin == null ? null : plugin.getCurrentToken(tokenType);
	}

	@Override
	public String getCurrentTokenFrom(String pluginName) {
		assertInitialized();
		RaveConnectPlugin plugin = pluginHost.getPlugin(pluginName);
		return plugin == null ? null : plugin.getCurrentToken();
	}

	@Override
	public void useTokenForRaveUpgradeWith(String pluginName, String token) {
		pluginHost.putUpgradeToken(pluginName, token);
	}

	@Override
	public void logOut(final RaveCompletionListener completionListener) {
		assertSystemStarted();
        final RaveCompletionListener listener = 
				RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, completionListener);
        
		if (!MidaLor.isLoggedIn()) {
			listener.onComplete(new RaveException("Not logged in"));
			return;
		}

		if (MidaLor.isNetworkAvailable()) {
			restAPI.deleteSession(new RaveCompletionListener() {
				@Override
				public void onComplete(RaveException e) {
					performLogout(listener);
				}
			});
			
		} else {
			performLogout(listener);
		}
	}

	/**
	 * Plugins are logged out before the login system clears its cache; the login system reports
	 * completion to the listener.
	 */
	private void performLogout(RaveCompletionListener listener) {
		pluginHost.logOut();
		loginSystem.logOutAndClearCache(listener);
	}

	@Override
	public void fetchConnectStateOf(final String pluginKey, final RaveConnectStateListener listener) {
		assertInitialized();

		final RaveConnectStateListener completionListener = 
				RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);

		final RaveConnectPlugin plugin = pluginHost.getPlugin(pluginKey);
		if (plugin == null) {
			completionListener.onComplete(false, null, new RaveException("No connect plugin registered by name " + pluginKey));
			return;
		}

		restAPI.fetchConnectStateOf(plugin, (user, conflictUsers, connectState, e) -> {
			if (e != null) {
				completionListener.onComplete(false, null, e);
				return;
			}
			
			final boolean saveAsThirdParty = plugin.getThirdPartySource() != null ? true : false;
			saveToCurrentUser(user, conflictUsers, saveAsThirdParty);
			completionListener.onComplete(connectState.isConnected, connectState.userId, null);
		});
	}

	@Override
	public void fetchThirdPartyInfo(final String pluginName, final RaveConnectStateListener listener) {
		assertInitialized();

		final RaveConnectStateListener completionListener = 
				RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);
		
		for(RaveConnectPlugin plugin : pluginHost.getPlugins()) {
			String pluginThirdParty = plugin.getThirdPartySource();
			if(pluginName.equals(pluginThirdParty)) {
				fetchConnectStateOf(plugin.getKeyName(), completionListener);
				return;
			}
		}

		RaveException error = new RaveException(
				"No connect plugin found for third party key " + pluginName);
		completionListener.onComplete(false, null, error);
	}

	@Override
	public void mergeAccountWith(String loginProvider, RaveCompletionListener listener) {
        mergeAccountWith(loginProvider, null, listener);
    }

	/**
	 * Network availability is checked before the plugin, and merging needs both a Rave auth key
	 * and an auth dictionary. After a successful merge the flow signs in again through loginWith,
	 * while keeping the plugin tokens intact.
	 */
	public void mergeAccountWith(String provider, final String authToken, RaveCompletionListener completionListener) {
		assertInitialized();
        final RaveCompletionListener listener = 
				RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, completionListener);
		RaveConnectPlugin plugin;

		if (!MidaLor.isNetworkAvailable()) {
			listener.onComplete(new RaveNoNetworkException("RSNoInternetConnectionErrorStr"));
			return;
		}
		
		plugin = pluginHost.getPlugin(provider);
		
		if (plugin == null) {
			listener.onComplete(new RaveException("Login provider [" + provider + "] not registered"));
			return;
		}
		
		if (plugin.getRaveAuthKey() == null || plugin.getRaveAuthDictionary() == null) {
			listener.onComplete(new RaveException("Login provider [" + provider + "] does not support merge"));
			return;
		}

		// plugin is assigned after its declaration and so is not effectively final; this final
		// copy lets the lambda use it.
		final RaveConnectPlugin plugin2 = plugin;
		
		// Merge then login
		restAPI.mergeAccountWith(plugin, authToken, (object, e) -> {
			if (e != null) {
				// The challenge retry calls this method again with the same listener, so the
				// error is reported here only when no challenge is needed.
				if (e.getErrorCode() == 207) {
					RaveTwoFactorAuthentication.getChallengePolicy()
							.onPresentChallenge(challengeResponse -> {
						RaveTwoFactorAuthenticationManagerImpl.lastUsedToken = challengeResponse;
						mergeAccountWith(provider, challengeResponse, listener);
					});
				} else {
					listener.onComplete(e);
				}
			} else {

				RaveLog.d(TAG, "Successfully merged into user " + object);
                // the merge invalidates the session, so drop it locally and clear the cache
                loginSystem.onSIDDeleted(null);
                loginSystem.clearCache(true);
                // back up the plugin tokens, logging in may overwrite them
                final Map tokenBackup =
                        getPluginPersistenceManager().getTokenGroupsBackup();
				// The old session was dropped above, so loginWith takes its no-session fallback to
				// create a session or register.
				loginWith(plugin2.getKeyName(), authToken, new RaveCompletionListener() {
					@Override
					public void onComplete(RaveException e) {
                        // restore the backed-up tokens
                        getPluginPersistenceManager().restoreTokenGroupsFromBackup(tokenBackup);
                        listener.onComplete(e);
                        ((RaveCoreAppDataKeys) MidaLor.appDataKeysManager).updateStatus(null);
					}
				});
			}
		});
	}

	/**
	 * The listener always receives null; the readiness result only decides when the continuation
	 * runs. The cache login hook and friend sync run after the listener is told.
	 */
	public void runPostLoginAction(final String pluginName, final boolean showWelcome,
			final RaveCompletionListener listener) {
		RaveToast.showWelcomeToast(getContext(), showWelcome);
		fireLoginStatusUpdated(RaveLoginStatusListener.RaveLoginStatus.LOGGED_IN);
		checkReadinessOf(pluginName, (isReady, e) -> {
			listener.onComplete(null);
			MidaLor.getManager().getCachePolicy().onLogin();
			RaveCoreContacts cm = (RaveCoreContacts) MidaLor.contactsManager;
			cm.tryFriendsSync(pluginName, true, null);
		});
	}

	/**
	 * Refreshes the current user first. A failed refresh is logged and recorded through
	 * setHasCurrentUserData(false) but is not reported, so the listener always receives null after
	 * the readiness check.
	 */
	public void runPostConnectAction(final String pluginName, final boolean showWelcome,
			final RaveCompletionListener completionListener) {
		MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException e) {
				if (e != null) {
					loginSystem.setHasCurrentUserData(false);
					RaveLog.w(TAG, e.getLocalizedMessage(), e);
				} else {
					loginSystem.setHasCurrentUserData(true);
				}
				
				if (showWelcome) {
					RaveToast.showWelcomeToast(getContext(), true);
					// The cache login hook runs here only with a welcome; otherwise this method
					// leaves it to the caller's flow.
					MidaLor.getManager().getCachePolicy().onLogin();
				}
				
				checkReadinessOf(pluginName, (isReady, readinessError) -> {
					completionListener.onComplete(null);
					RaveCoreContacts cm = (RaveCoreContacts) MidaLor.contactsManager;
					cm.tryFriendsSync(pluginName, true, null);
				});
			}
		});
	}

	@Override
	public void setDefaultInvalidTokenPolicy(RaveInvalidTokenPolicy action) {
	}

	@Override
	public void setInvalidTokenPolicyFor(String pluginName, RaveInvalidTokenPolicy action) {
	}

	@Override
	public void setDefaultConflictResolutionPolicy(RaveConflictResolutionPolicy defaultConflictResolutionPolicy) {
		this.defaultConflictResolutionPolicy = defaultConflictResolutionPolicy;
	}
	
	@Override
	public RaveConflictResolutionPolicy getDefaultConflictResolutionPolicy() {
		// Rebuilds the built-in default after it was set to null, and stores it back into the
		// field.
		if (defaultConflictResolutionPolicy == null) {
			defaultConflictResolutionPolicy = createDefaultConflictResolutionPolicy();
		}

		return defaultConflictResolutionPolicy;
	}

	@Override
	public void setConflictResolutionPolicyFor(String pluginName, RaveConflictResolutionPolicy conflictResolutionPolicy) {
		conflictResolutionPolicies.put(pluginName, conflictResolutionPolicy);
	}

	@Override
	public void setDisconnectPolicyFor(String pluginName, RaveDisconnectPolicy policy) {
		disconnectPolicies.put(pluginName, policy);
	}

	@Override
	public void setDefaultDisconnectPolicy(RaveDisconnectPolicy policy) {
		defaultDisconnectPolicy = policy;
	}

	@Override
	public void setLoginStatusListener(RaveLoginStatusListener listener) {
		// Stored already wrapped, so each later fire goes through the safe executor.
		loginStatusListener = 
				RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);
	}

	@Override
	public void fireLoginStatusUpdated(RaveLoginStatusListener.RaveLoginStatus status) {
		RaveLog.d(TAG, "Firing login status " + status);
		if (loginStatusListener != null) {
			loginStatusListener.onLoginStatusChanged(status, null);
		}
	}

	@Override
	public void setDefaultTokenImportPolicy(RaveTokenImportPolicy policy) {
		defaultTokenImportPolicy = policy;
	}

	@Override
    public void setTokenImportPolicyFor(String pluginName, RaveTokenImportPolicy policy) {
		tokenImportPolicies.put(pluginName, policy);
	}

	@Override
	public void setMergePolicy(RaveMergePolicy policy) {
		mergePolicy = policy;
	}

	@Override
	public RaveMergePolicy getMergePolicy() {
		return mergePolicy;
	}

	@Override
	public void checkCrossAppLogin(RaveCompletionListener listener) {
		assertInitialized();
		listener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, listener);
		loginSystem.checkCAL(listener);
	}

	@Override
	public RaveCALState getCALState() {
		assertInitialized();
		return loginSystem.getCALState();
	}

	@Override
	public void setCALOptOut(boolean optOut) {
		assertInitialized();
		loginSystem.setCALOptOut(optOut);
	}
	
	/**
	 * UUID.toString gives 36 characters with four hyphens, so the result is 32 hex characters.
	 */
	public static String createUUID() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString().replace("-", "");
	}

	@Override
	public void acquireToken(RaveConnectPlugin plugin, RaveCompletionListener completionListener) {
		if (plugin.getCurrentToken() != null) {
			completionListener.onComplete(null);
			return;
		}

		try {
			plugin.getNewToken(completionListener);
		} catch (Exception e) {
			completionListener.onComplete(new RaveException(e));
		}
	}

	/**
	 * Plugins with neither a Rave auth key nor a third-party source are treated as connected at
	 * once, with no server call.
	 */
	private void attemptConnect(final RaveConnectPlugin plugin, final boolean force, final String authToken,
			final RaveConflictResolutionPolicy conflictResolutionPolicy, final RaveCompletionListener listener) {
		RaveLog.d(TAG, "Attempting connect");
		
		// if the plugin does not have an auth key or is non-Rave other auth plugin
		// then do not connect
		if (plugin.getRaveAuthKey() == null && plugin.getThirdPartySource() == null) {
			RaveLog.d(TAG, "Plugin does not have Rave Auth Key or Third Party Source");
			listener.onComplete(null);
			return;
		}
		
		RaveLog.d(TAG, "Connecting via plugin");
		restAPI.connectViaPlugin(plugin, force, authToken, (user, conflictUsers, connectState, e) -> {
			if (e != null) {
				// Codes 442 and 443 map to PluginAccountAlreadyAssociatedWithRaveAccount and 445
				// to PluginAccountAlreadyInUse. Any other error skips this block and is reported
				// unchanged at the end.
				if (e.getErrorCode() == 442 ||
						e.getErrorCode() == 443 ||
						e.getErrorCode() == 445) {

					// without a current user there is nothing to resolve, just exit with the error
					if (!MidaLor.isLoggedIn()) {
                        listener.onComplete(e);
                        return;
                    }
					
					RaveConflictResolutionPolicy.ConflictType conflictType;

					if (e.getErrorCode() == 445) {
						conflictType = RaveConflictResolutionPolicy.ConflictType.PluginAccountAlreadyInUse;
					} else {
						conflictType = RaveConflictResolutionPolicy.ConflictType.PluginAccountAlreadyAssociatedWithRaveAccount;
					}

					// guest and personalized users always attempt a merge
					if (conflictType == RaveConflictResolutionPolicy.ConflictType.PluginAccountAlreadyAssociatedWithRaveAccount && 
							(MidaLor.isLoggedInAsGuest() || MidaLor.isPersonalized())) {
						mergeAccountWith(plugin.getKeyName(), authToken, new RaveCompletionListener() {
							@Override
							public void onComplete(RaveException e) {
								// if there is no error, or the error is
								// 459, report that nothing was an error
								if (e != null && e.getErrorCode() == 459) {
									listener.onComplete(null);
								} else {
									listener.onComplete(e);
								}
							}
						});
						return;
					}

					// With no policy the conflict cannot be resolved, so the raw error is
					// returned.
					if (conflictResolutionPolicy == null) {
                        listener.onComplete(e);
                        return;
                    }

                    // resolve the conflict using the policy
                    try {
                        conflictResolutionPolicy.onConnectConflict(
                                plugin.getKeyName(), conflictType, e, throwable -> {
                            RaveException raveException = null;
                            if (throwable != null) {
                                // A policy may finish with any Throwable; non-Rave throwables are
                                // wrapped so the listener always receives a RaveException or null.
                                if (throwable instanceof RaveException) {
                                    raveException = (RaveException) throwable;
                                } else {
                                    raveException = new RaveException(throwable);
                                }
                            }

                            listener.onComplete(raveException);
                        });
                    } catch (Throwable th) {
                        RaveLog.e(TAG, th.getLocalizedMessage(), th);
                        listener.onComplete(new RaveException(
								"There was an error handling the account conflict: " + th.getLocalizedMessage()));
                    }
                    return;
                }
			} else {
				// The returned user is saved only if its uuid matches the current Rave ID.
				RaveMetaUser currentUser = getMetaUser();
				if (user.getUuid() != null && user.getUuid().equals(currentUser.getRaveId())) {
					saveToCurrentUser(user, conflictUsers, plugin.getThirdPartySource() != null);
				}
			}
			// Reached on success, and on errors outside the three conflict codes.
			listener.onComplete(e);
		});
	}

	public void attemptCreateSession(String email, String password,
			RaveCompletionListener completionListener) {
		attemptCreateSession(email, password, null, completionListener);
	}

	public void attemptCreateSession(String email, String password, String twoFactorToken,
			RaveCompletionListener completionListener) {
		final RaveCompletionListener listener =
				RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, completionListener);

		// Set inside the merge callback before the session is requested, and read when the session
		// ID arrives, so onNewSID learns whether a merge happened.
		final boolean[] wasMerge = {false};
		RaveAuthRESTAPI.AuthSidListener resultListener = (sid, e) -> {
			if (e != null) {
				listener.onComplete(e);
			} else {
				loginSystem.onNewSID(sid, null, wasMerge[0], new RaveCompletionListener() {
					@Override
					public void onComplete(RaveException e) {
						// The toast is shown without a welcome message before the caller is told,
						// whatever the login system returned.
						RaveToast.showWelcomeToast(getContext(), false);
						listener.onComplete(e);
					}
				});
			}
		};

		if (shouldMergeBeforeCreatingSession()) {
			restAPI.mergePasswordAccountWith(
					email, password, twoFactorToken, (object, e) -> {

				if (e != null) {
					RaveLog.d(TAG, "Got an exception while trying to merge " + e.getMessage(), e);

					// Merge errors 201 and 203 stop the sign-in; other codes, apart from the 207
					// challenge, fall through to plain session creation.
					if (e.getErrorCode() == 201 ||
							e.getErrorCode() == 203) {
						listener.onComplete(e);
						return;
					}

					// two factor authentication challenge required
					if (e.getErrorCode() == 207) {
						RaveTwoFactorAuthentication.getChallengePolicy()
								.onPresentChallenge(challengeResponse -> {
							RaveTwoFactorAuthenticationManagerImpl.lastUsedToken = challengeResponse;
							// Restarts the whole attempt with the challenge response as
							// twoFactorToken, reusing the wrapped listener.
							attemptCreateSession(email, password, challengeResponse, listener);
						});
						return;
					}
					// Let it continue - but do not mark as merged
				} else {
					RaveLog.d(TAG, "Merged into uuid " + object);
					wasMerge[0] = true;
				}
				restAPI.createPasswordSession(email, password, twoFactorToken, resultListener);
			});
		} else {
			restAPI.createPasswordSession(email, password, null, resultListener);
		}
	}

    /**
	 * Given a Rave Plugin, attempt to create a session for it.
	 */
	private void attemptCreateSession(RaveConnectPlugin plugin, String authToken, final RaveCompletionListener listener) {
		RaveLog.d(TAG, "Attempting create session");
		if (plugin.getRaveAuthKey() == null && plugin.getThirdPartySource() == null) {
			listener.onComplete(
					new RaveException("Can not create a session using plugin [" + plugin.getDisplayName() + "]"));
			return;
		}

		final boolean[] wasMerge = { false };
		RaveAuthRESTAPI.AuthSidListener sidListener = (sid, e) -> {
			if (e != null) {
				listener.onComplete(e);
			} else {
				loginSystem.onNewSID(sid, plugin.getKeyName(), wasMerge[0], listener);
			}
		};
		if (shouldMergeBeforeCreatingSession()) {
			restAPI.mergeAccountWith(
					plugin, authToken, (object, e) -> {
				if (e != null) {
					RaveLog.d(TAG, "Got an exception while trying to merge " + e.getMessage(), e);
					// Let it continue - but do not mark as merged
				} else {
					RaveLog.d(TAG, "Merged into uuid " + object);
					wasMerge[0] = true;
				}
				restAPI.createSessionUsingConnectPlugin(plugin, authToken, sidListener);
			});
		} else {
			restAPI.createSessionUsingConnectPlugin(plugin, authToken, sidListener);
		}
	}

	/**
	 * Merge only when a session exists for a user that is not yet authenticated.
	 * @return true if we should merge before creating a session
	 */
	private boolean shouldMergeBeforeCreatingSession() {
		RaveMetaUser currentUser = getMetaUser();
		String uuid = currentUser.getRaveId();
		boolean isNotPersonalized = (currentUser.getState() != RaveUser.RaveUserState.AUTHENTICATED);
		return currentUser.getSid() != null && uuid != null && isNotPersonalized;
	}

	private void attemptRegisterNewUser(RaveConnectPlugin plugin, final RaveCompletionListener listener) {
		// Like attemptCreateSession, this refuses plugins that have neither an auth key nor a
		// third-party source.
		if (plugin.getRaveAuthKey() == null && plugin.getThirdPartySource() == null) {
			listener.onComplete(
					new RaveException("Can not register a user using plugin [" + plugin.getDisplayName() + "]"));
			return;
		}
		restAPI.registerUsingConnectPlugin(plugin, (object, e) -> {
			if (e != null) {
				listener.onComplete(e);
			} else {
				doPostRegister(object, plugin, listener);
			}
		});
	}

	/**
	 * The new user is saved as current before its session is requested, as loginAsGuest does. The
	 * session request sends a null auth token.
	 */
	private void doPostRegister(User newUser, final RaveConnectPlugin plugin, final RaveCompletionListener listener) {
		saveToCurrentUser(newUser, null, true);
		restAPI.createSessionUsingConnectPlugin(plugin, null, (sid, e) -> {
			if (e != null) {
				listener.onComplete(e);
			} else {
				loginSystem.onNewSID(sid, plugin.getKeyName(), false, listener);
			}
		});
	}
	
	/**
	 * A plugin with neither an auth key nor a third-party source is only logged out locally and
	 * reported as a success. Otherwise the disconnect policy can approve, cancel or reject the
	 * disconnect before the server call.
	 */
	private void disconnectFromInternal(
			final String pluginName,
			final boolean logOutPlugin,
			final RaveCompletionListener completionListener) {
		final RaveCompletionListener listener = 
				RaveSafeCallbackExecutor.safeExecuteOnSameThread(TAG, completionListener);

		if (!MidaLor.isLoggedIn()) {
			listener.onComplete(new RaveException("Not logged in"));
			return;
		}

		RaveLog.d(TAG, "disconnectFrom");
		final RaveConnectPlugin plugin = pluginHost.getPlugin(pluginName);
		if (plugin == null) {
			listener.onComplete(new RaveException("No connect plugin registered by name " + pluginName)); 
			return;
		}
		
		if (plugin.getRaveAuthKey() == null && plugin.getThirdPartySource() == null) {
			plugin.logOut();
			listener.onComplete(null);
			return;
		}
		
		final RaveDisconnectPolicy disconnectPolicy = getDisconnectPolicyFor(pluginName);
		Runnable disconnectRunner = new Runnable() {
			@Override
			public void run() {
				restAPI.disconnectViaPlugin(plugin, (user, conflictUsers, connectState, e) -> {
					// Error code 432 does not stop the flow: the plugin is still logged out and
					// success is reported, but no user data is saved because there is none.
					if (e != null && e.getErrorCode() != 432) {
						listener.onComplete(e);
						return;
					}

					// LOG out of plugin
					if(logOutPlugin) {
						plugin.logOut();
					}

					// and update user data
					if (e == null) {
						saveToCurrentUser(user, conflictUsers, plugin.getThirdPartySource() != null);
					}
					listener.onComplete(null);
				});
			}
		};
		if (disconnectPolicy == null) {
			disconnectRunner.run();
		} else {
			disconnectPolicy.onDisconnect(pluginName, (doDisconnect, reason) -> {
				// A non-null reason is reported as an error even when doDisconnect is true.
				if (reason != null) {
					listener.onComplete(new RaveException(reason));
					return;
				}
				if (doDisconnect) {
					disconnectRunner.run();
				} else {
					listener.onComplete(
							new RaveCanceledException("Canceled"));
				}
			});
		}
	}

	private RaveConflictResolutionPolicy getConflictResolutionPolicyFor(String pluginName) {
		RaveConflictResolutionPolicy ret = conflictResolutionPolicies.get(pluginName);
		if (ret == null) {
			ret = defaultConflictResolutionPolicy;
		}
		return ret;
	}

	@Override
	public void fetchConflictUserInfo(RaveConnectPlugin plugin, RaveConflictUserInfoListener listener) {
		String raveAuthKey = plugin.getRaveAuthKey();
		if (raveAuthKey != null && raveAuthKey.length() > 0) {
			Map<String, ?> dict = plugin.getRaveAuthDictionary();
			JSONObject body = new JSONObject();
			
			try {
				String appUuid = RaveSettings.get(RaveSettings.General.ApplicationID);
				JSONObject applicationDict = new JSONObject();
				applicationDict.put("uuid", appUuid);
				body.put("app", applicationDict);
				
				JSONObject raveAuthDict = new JSONObject();
				for(String key : dict.keySet()) {
					raveAuthDict.put(key, dict.get(key));
				}
				body.put(raveAuthKey, raveAuthDict);
				
				Request.Builder request = getServerGateway().createJSONPOSTRequest(
						"/users/external_auth", body);
				getServerGateway().queueRequest(request, (response, exception) -> {
					if (exception != null || response == null) {
						listener.onComplete(null, exception);
					} else {
						// parse out the user object
						JSONObject userObject = response.optJSONObject("user");
						if (userObject == null) {
							RaveException e = new RaveException("Error fetching conflict user");
							listener.onComplete(null, e);
						} else {
							RaveMergeUser mergeUser = new RaveJSONBackedMergeUser(userObject);
							listener.onComplete(mergeUser, null);
						}
					}
				});
			} catch(Exception e) {
				e.printStackTrace();
				listener.onComplete(null, new RaveException(e));
			}
			
		} else {
			String message = "Plugin " + plugin.getDisplayName() + " Doesn't support external user info";
			RaveException e = new RaveException(message);
			listener.onComplete(null, e);
		}
	}

	/**
	 * Without a logged-in user the original conflict error is passed back. For an account already
	 * linked to another Rave account: with a merge policy the user decides whether to merge,
	 * otherwise the app setting chooses between the force-connect dialog and the refusal dialog.
	 * Any other conflict type goes to the switch-account dialog.
	 */
	private RaveConflictResolutionPolicy createDefaultConflictResolutionPolicy() {
		return (thirdPartyKey, conflictType, exception, callback) -> {
			// Handle no current user
			if (!MidaLor.isLoggedIn() && callback != null) {
				callback.conflictHandlingComplete(exception);
				return;
			}

			// Handle PluginAccountAlreadyAssociatedWithRaveAccount
			if (conflictType == RaveConflictResolutionPolicy.ConflictType.PluginAccountAlreadyAssociatedWithRaveAccount) {
				// Dismissed before any dialog or merge decision, so the connect flow's progress
				// dialog does not cover it.
				MidaLor.getProgress().dismiss();
				if (mergePolicy != null) {
					fetchConflictUserInfo((RaveConnectPlugin) getConnectPlugin(thirdPartyKey), (mergeUser, e) -> {
						if (mergeUser != null) {
							mergePolicy.makeUserMergeDecision(mergeUser, merge -> {
								if (merge) {
									mergeAccountWith(thirdPartyKey, new RaveCompletionListener() {
										@Override
										public void onComplete(RaveException e) {
											// the error code may indicate that the merge
											// actually occurred so if the error code says the accounts
											// were merged great - if not return the error.
											if (e != null && e.getErrorCode() == 459) {
												if(callback != null) {
													callback.conflictHandlingComplete(null);
												}
											} else {
												if(callback != null) {
													callback.conflictHandlingComplete(e);
												}
											}
										}
									});
								} else {
									if (callback != null) {
										// Declining the merge returns the original conflict
										// exception.
										callback.conflictHandlingComplete(exception);
									}
								}
							});
						} else {
							if (callback != null) {
								callback.conflictHandlingComplete(e);
							}
						}
					});
				} else if (RaveSettings.getAsBoolean(RaveSettings.General.AllowForceDisconnect)) {
				    forceUserConnection(pluginHost.getPlugin(thirdPartyKey), new RaveCompletionListener() {
                        @Override
                        public void onComplete(RaveException e) {
                            if (callback != null) {
                                callback.conflictHandlingComplete(e);
                            }
                        }
                    });
				} else {
					showForceDisconnectIsNotAllowedDialog(pluginHost.getPlugin(thirdPartyKey), new RaveCompletionListener() {
						@Override
						public void onComplete(RaveException e) {
							if (callback != null) {
								callback.conflictHandlingComplete(e);
							}
						}
					});
				}
			} else {
				// offer to disassociate the existing connection
				disassociateRaveConnection(pluginHost.getPlugin(thirdPartyKey), new RaveCompletionListener() {
					@Override
					public void onComplete(RaveException e) {
						if (callback != null) {
							callback.conflictHandlingComplete(e);
						}
					}
				});
			}
		};
	}

	/**
	 * The dialog is posted to the current activity's UI thread. "Change" (button 0) disconnects
	 * without logging the plugin out, then connects again with the same callback; "Cancel" (button
	 * 1) logs the plugin out and reports success. Other button values do nothing.
	 */
	private void disassociateRaveConnection(final RaveConnectPlugin plugin,
			final RaveCompletionListener pCallback) {
		RaveLog.d(TAG, "Showing disassociation conflict dialog");
		MidaLor.getManager().getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MidaLor.getMessageDisplay().showPositiveNegativeMessage(
					getLocalizedString("Account conflict"),
					String.format(getLocalizedString("RSAccountSwitchUser").toString(),
						getLocalizedString(plugin.getDisplayName())),
						new CharSequence[] {getLocalizedString("Change"), getLocalizedString("Cancel")},
					button -> {
						if (button == 0) {
							// Disconnect, then reconnect with this account
							MidaLor.getProgress().show(getLocalizedString("Connecting your account"),
									() -> RaveLog.i(TAG, "Unhandled cancel"));
							
							disconnectFromInternal(plugin.getKeyName(), false, new RaveCompletionListener() {
								@Override
								public void onComplete(RaveException e) {
									if (e != null) {
										RaveLog.e(TAG, "Error - " + e.getMessage(), e);
										MidaLor.getProgress().dismiss();
										pCallback.onComplete(e);
									} else {
									    connectTo(plugin.getKeyName(), pCallback);
									}
								}
							});
						} else if (button == 1) {
							plugin.logOut();
							pCallback.onComplete(null);
						}
					});
			}
		});
	}

	/**
	 * "Change" retries through forceConnectTo with the same callback; "Cancel" logs the plugin out
	 * and reports success with null.
	 */
	private void forceUserConnection(final RaveConnectPlugin plugin,
			final RaveCompletionListener callback) {
		RaveLog.d(TAG, "Showing force conflict dialog");
		MidaLor.getMessageDisplay().showPositiveNegativeMessage(
			getLocalizedString("Account conflict"),
			String.format(getLocalizedString("RSAccountChangeAssociation").toString(),
				getLocalizedString(plugin.getDisplayName())),
				new CharSequence[] {getLocalizedString("Change"), getLocalizedString("Cancel")},
			button -> {
				if (button == 0) {
					forceConnectTo(plugin.getKeyName(), callback);
				} else if (button == 1) {
					plugin.logOut();
					callback.onComplete(null);
				}
			});
	}

	private void showForceDisconnectIsNotAllowedDialog(final RaveConnectPlugin plugin,
			final RaveCompletionListener callback) {

		String pluginName = getLocalizedString(plugin.getDisplayName()).toString();
		String template = getLocalizedString("RSAccountAlreadyConnectedToAnotherRaveAccount").toString();
		// The template receives the localized plugin name three times, one per placeholder.
		String message = String.format(template, pluginName, pluginName, pluginName);
		
		MidaLor.getMessageDisplay().showConfirmationMessage(
				getLocalizedString("Account conflict"),
				message,
				() -> {
					// Confirming only logs the plugin out and ends the connect as canceled.
					plugin.logOut();
					callback.onComplete(
							new RaveCanceledException(
									"Cancelled due to account conflict"));
				});		
	}

	/**
	 * Strings are resolved through the current activity, so an activity must be present when a
	 * dialog is built.
	 */
	private CharSequence getLocalizedString(CharSequence key) {
		RaveAssetsContext assetsContext = RaveAssetsContext.getInstance();
		return assetsContext.getString(MidaLor.getManager().getCurrentActivity(), key);
	}

	private RaveDisconnectPolicy getDisconnectPolicyFor(String pluginName) {
		RaveDisconnectPolicy ret = disconnectPolicies.get(pluginName);
		if (ret == null) {
			ret = defaultDisconnectPolicy;
		}
		return ret;
	}

	private RaveDisconnectPolicy createDefaultDisconnectPolicy() {
		// Approves every disconnect at once with no reason.
		return (thirdPartyKey, callback) -> callback.finishDisconnectHandling(true, null);
	}

	public RaveTokenImportPolicy getTokenImportPolicyFor(String pluginName) {
		RaveTokenImportPolicy ret = tokenImportPolicies.get(pluginName);
		if (ret == null) {
			ret = defaultTokenImportPolicy;
		}
		return ret;
	}

	private RaveTokenImportPolicy createDefaultTokenImportPolicy() {
		return new RaveTokenImportPolicy() {
			@Override
			public boolean shouldImportToken(String pluginName) {
				// Equivalent to importing unless the user is both logged in and authenticated.
				return !MidaLor.isLoggedIn() || 
						(MidaLor.isLoggedIn() && !MidaLor.isAuthenticated());
			}
			
			@Override
			public void performPostImportAction(String pluginName,
					RaveCompletionListener listener) {
				// Signs in when there is no user; otherwise connects with a null conflict policy,
				// so conflicts come back as errors apart from the guest and personalized merge.
				if(!MidaLor.isLoggedIn()) {
					loginWith(pluginName, listener);
				} else {
					connectTo(pluginName, null, listener);
				}
			}
		};
	}

	private static class RaveJSONBackedMergeUser extends RaveJSONBackedUser implements RaveMergeUser {
		RaveJSONBackedMergeUser(JSONObject userData) {
			super(userData);
		}

		@Override
		public String getSelectedAppDataKey() {
			// Reads selected_app_save_key from the wrapped user JSON; optString returns an empty
			// string when the key is missing.
			return userData.optString("selected_app_save_key");
		}
	}

}
