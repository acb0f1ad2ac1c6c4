/*
 * Wraps SDK listener and observer interfaces so that their callbacks run back on the Looper of the
 * thread that created the wrapper, and so that exceptions thrown by the wrapped code are logged
 * instead of propagating. Each overload captures Looper.myLooper() at wrap time and returns an
 * implementation of the same interface whose methods forward their arguments to the private call
 * method as a CallbackExecution lambda. call skips null delegates, posts to a Handler on the
 * original looper when the current looper differs, and otherwise runs inline; safeExecute does the
 * catching and logging under the caller-supplied tag. Wrapping therefore has to happen on the
 * thread that should receive the callback.
 */
package co.midalor.sdk.internal;

import android.os.Handler;
import android.os.Looper;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.core.AccessTokenListener;
import co.midalor.sdk.core.RaveAppDataKeysManager;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveFriendsManager;
import co.midalor.sdk.core.RaveGiftsManager;
import co.midalor.sdk.core.RaveGroupsManager;
import co.midalor.sdk.core.RaveSharingManager;
import co.midalor.sdk.core.RaveTwoFactorAuthenticationManager;
import co.midalor.sdk.core.RaveTwoFactorAuthenticationPolicy;
import co.midalor.sdk.core.RaveTwoFactorAuthenticationURLHandler;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.util.Testing;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.util.logger.RaveLog;

public class RaveSafeCallbackExecutor {
	/**
	 * Every overload follows this pattern; if wrapped on a thread with no looper, originLooper is
	 * null and callbacks later run inline on whatever thread fires them.
	 */
	public static RaveCompletionListener safeExecuteOnSameThread(final String tag, final RaveCompletionListener delegate) {
		// Captured when the wrapper is built, not when it is invoked; that is what lets a later
		// call from another thread be sent back here.
		final Looper originLooper = Looper.myLooper();
		// A null delegate still produces a non-null wrapper, which then does nothing when invoked.
		return error -> call(tag, originLooper, delegate, target -> target.onComplete(error));
	}

	public static AccessTokenListener safeExecuteOnSameThread(final String tag, final AccessTokenListener delegate) {
		final Looper originLooper = Looper.myLooper();
		return (raveAuthToken, raveException) -> call(tag, originLooper, delegate, target -> target.onComplete(raveAuthToken, raveException));
	}

	public static RaveUsersManager.RaveUserListener safeExecuteOnSameThread(final String tag, final RaveUsersManager.RaveUserListener delegate) {
		final Looper originLooper = Looper.myLooper();
		return (raveUser, raveException) -> call(tag, originLooper, delegate, target -> target.onComplete(raveUser, raveException));
	}

	public static RaveAccessTokenManager.RaveAccessTokenValidationListener safeExecuteOnSameThread(final String tag, final RaveAccessTokenManager.RaveAccessTokenValidationListener delegate) {
		final Looper originLooper = Looper.myLooper();
		return (valid, expiration, raveException) -> call(tag, originLooper, delegate, target -> target.onComplete(valid, expiration, raveException));
	}

	public static RaveAppDataKeysManager.RaveAppDataKeysStateListener safeExecuteOnSameThread(final String tag, final RaveAppDataKeysManager.RaveAppDataKeysStateListener delegate) {
		final Looper originLooper = Looper.myLooper();
		return (appDataKey, raveUserKeys, raveFriendKeys, raveException) -> call(tag, originLooper, delegate, target -> target.onComplete(appDataKey, raveUserKeys, raveFriendKeys, raveException));
	}

	public static RaveAppDataKeysManager.AppDataKeyListListener safeExecuteOnSameThread(final String tag, final RaveAppDataKeysManager.AppDataKeyListListener delegate) {
		final Looper originLooper = Looper.myLooper();
		return (raveAppDataKeyList, raveException) -> call(tag, originLooper, delegate, target -> target.onComplete(raveAppDataKeyList, raveException));
	}

	public static RaveAuthenticationManager.RaveConnectStateListener safeExecuteOnSameThread(final String tag, final RaveAuthenticationManager.RaveConnectStateListener delegate) {
		final Looper originLooper = Looper.myLooper();
		return (raveCallbackState, uri, raveException) -> call(tag, originLooper, delegate, target -> target.onComplete(raveCallbackState, uri, raveException));
	}

	public static RaveAuthenticationManager.RaveReadinessListener safeExecuteOnSameThread(final String tag, final RaveAuthenticationManager.RaveReadinessListener delegate) {
		final Looper originLooper = Looper.myLooper();
		return (aBoolean, raveException) -> call(tag, originLooper, delegate, target -> target.onComplete(aBoolean, raveException));
	}

	public static RaveContactsManager.RaveContactsListener safeExecuteOnSameThread(final String tag, final RaveContactsManager.RaveContactsListener delegate) {
		final Looper originLooper = Looper.myLooper();
		return (raveContactsList, raveException) -> call(tag, originLooper, delegate, target -> target.onComplete(raveContactsList, raveException));
	}

	public static RaveAppDataKeysManager.AppDataKeyListener safeExecuteOnSameThread(final String tag, final RaveAppDataKeysManager.AppDataKeyListener delegate) {
		final Looper originLooper = Looper.myLooper();
		return (raveAppDataKey, raveException) -> call(tag, originLooper, delegate, target -> target.onComplete(raveAppDataKey, raveException));
	}

	public static RaveAppDataKeysManager.AppDataKeySetListener safeExecuteOnSameThread(final String tag, final RaveAppDataKeysManager.AppDataKeySetListener delegate) {
		final Looper originLooper = Looper.myLooper();
		return (appDataKeys, raveException) -> call(tag, originLooper, delegate, target -> target.onComplete(appDataKeys, raveException));
	}

	public static RaveSharingManager.RaveShareRequestsListener safeExecuteOnSameThread(final String tag, final RaveSharingManager.RaveShareRequestsListener delegate) {
		final Looper originLooper = Looper.myLooper();
		return (raveShareRequests, raveException) -> call(tag, originLooper, delegate, target -> target.onComplete(raveShareRequests, raveException));
	}

	public static RaveGroupsManager.RaveUserInGroupListener safeExecuteOnSameThread(final String tag, final RaveGroupsManager.RaveUserInGroupListener delegate) {
		final Looper originLooper = Looper.myLooper();
		return (role, raveException) -> call(tag, originLooper, delegate, target -> target.onComplete(role, raveException));
	}

	public static RaveFriendsManager.RaveFriendsRequestListener safeExecuteOnSameThread(final String tag, final RaveFriendsManager.RaveFriendsRequestListener delegate) {
		final Looper originLooper = Looper.myLooper();
		return (raveUsers, raveException) -> call(tag, originLooper, delegate, target -> target.onComplete(raveUsers, raveException));
	}

	public static RaveFriendsManager.RaveFriendTokenListener safeExecuteOnSameThread(final String tag, final RaveFriendsManager.RaveFriendTokenListener delegate) {
		final Looper originLooper = Looper.myLooper();
		return (raveFriendToken, raveException) -> call(tag, originLooper, delegate, target -> target.onComplete(raveFriendToken, raveException));
	}

	public static RaveGiftsManager.RaveGiftResultListener safeExecuteOnSameThread(final String tag, final RaveGiftsManager.RaveGiftResultListener delegate) {
		final Looper originLooper = Looper.myLooper();
		// The lambda captures the argument references at invocation time; when the call is posted,
		// the delegate receives those same objects later, so changes made to them in between are
		// visible to it.
		return (succeeded, failed, failureReasons, raveException) -> call(tag, originLooper, delegate, target -> target.onComplete(succeeded, failed, failureReasons, raveException));
	}

	public static RaveGiftsManager.RaveGiftContentListener safeExecuteOnSameThread(final String tag, final RaveGiftsManager.RaveGiftContentListener delegate) {
		final Looper originLooper = Looper.myLooper();
		return (giftKey, externalId, raveException) -> call(tag, originLooper, delegate, target -> target.onComplete(giftKey, externalId, raveException));
	}

	public static RaveGiftsManager.RaveContactsGiftResultListener safeExecuteOnSameThread(final String tag, final RaveGiftsManager.RaveContactsGiftResultListener delegate) {
		final Looper originLooper = Looper.myLooper();
		return (strings, raveException) -> call(tag, originLooper, delegate, target -> target.onComplete(strings, raveException));
	}

	public static RaveGiftsManager.RaveGiftAndShareResultListener safeExecuteOnSameThread(final String tag, final RaveGiftsManager.RaveGiftAndShareResultListener delegate) {
		final Looper originLooper = Looper.myLooper();
		return (shareRequests, results, raveException) -> call(tag, originLooper, delegate, target -> target.onComplete(shareRequests, results, raveException));
	}

	public static RaveTwoFactorAuthenticationManager.RaveActivationListener safeExecuteOnSameThread(final String tag, final RaveTwoFactorAuthenticationManager.RaveActivationListener delegate) {
		final Looper originLooper = Looper.myLooper();
		return (code, raveException) -> call(tag, originLooper, delegate, target -> target.onComplete(code, raveException));
	}

	/**
	 * Same pattern for presenting a challenge; here the wrapped object is named listener rather
	 * than delegate.
	 */
	public static RaveTwoFactorAuthenticationPolicy safeExecuteOnSameThread(final String tag, final RaveTwoFactorAuthenticationPolicy listener) {
		final Looper originLooper = Looper.myLooper();
		return challenge -> call(tag, originLooper, listener, target -> target.onPresentChallenge(challenge));
	}

	public static RaveTwoFactorAuthenticationURLHandler safeExecuteOnSameThread(final String tag, final RaveTwoFactorAuthenticationURLHandler listener) {
		final Looper originLooper = Looper.myLooper();
		// An anonymous class is used because this interface has two methods and cannot be written
		// as a lambda.
		return new RaveTwoFactorAuthenticationURLHandler() {
			@Override
			public boolean canHandleURL(String url) {
				// Runs synchronously on the caller's thread because the boolean answer must be
				// returned immediately, and a posted runnable cannot return a value; it bypasses
				// the null check and exception logging that call applies.
				return listener.canHandleURL(url);
			}

			@Override
			public void handleUrl(String url) {
				// Returning void, handleUrl can go through call and be moved to the origin looper
				// like the other callbacks.
				call(tag, originLooper, listener, target -> target.handleUrl(url));
			}
		};
	}

	public static RaveUsersManager.RaveUserUpdateListener safeExecuteOnSameThread(final String tag, final RaveUsersManager.RaveUserUpdateListener delegate) {
		final Looper originLooper = Looper.myLooper();
		return (raveUserTokens, raveException) -> call(tag, originLooper, delegate, target -> target.onComplete(raveUserTokens, raveException));
	}

	public static RaveUsersManager.RaveUsersListener safeExecuteOnSameThread(final String tag, final RaveUsersManager.RaveUsersListener delegate) {
		final Looper originLooper = Looper.myLooper();
		return (raveUsers, raveException) -> call(tag, originLooper, delegate, target -> target.onComplete(raveUsers, raveException));
	}

	public static RaveUsersManager.RaveIdentitiesListener safeExecuteOnSameThread(final String tag, final RaveUsersManager.RaveIdentitiesListener delegate) {
		final Looper originLooper = Looper.myLooper();
		return (raveIdentityTokens, raveException) -> call(tag, originLooper, delegate, target -> target.onComplete(raveIdentityTokens, raveException));
	}

	public static RaveUsersManager.RaveAccountExistsListener safeExecuteOnSameThread(final String tag, final RaveUsersManager.RaveAccountExistsListener delegate) {
		final Looper originLooper = Looper.myLooper();
		return (accountExists, hasPassword, raveException) -> call(tag, originLooper, delegate, target -> target.onComplete(accountExists, hasPassword, raveException));
	}

	public static RaveUsersManager.RaveCustomMetadataListener safeExecuteOnSameThread(final String tag, final RaveUsersManager.RaveCustomMetadataListener delegate) {
		final Looper originLooper = Looper.myLooper();
		return (stringObjectMap, raveException) -> call(tag, originLooper, delegate, target -> target.onComplete(stringObjectMap, raveException));
	}

	public static RaveLoginStatusListener safeExecuteOnSameThread(final String tag, final RaveLoginStatusListener delegate) {
		final Looper originLooper = Looper.myLooper();
		return (raveLoginStatus, error) -> call(tag, originLooper, delegate, target -> target.onLoginStatusChanged(raveLoginStatus, error));
	}

	/**
	 * Observers are wrapped the same way as one-shot listeners, so each change notification is
	 * dispatched separately and may be posted.
	 */
	public static RaveAppDataKeysManager.RaveAppDataKeysStateObserver safeExecuteOnSameThread(final String tag, final RaveAppDataKeysManager.RaveAppDataKeysStateObserver delegate) {
		final Looper originLooper = Looper.myLooper();
		return (s, set) -> call(tag, originLooper, delegate, target -> target.appDataKeyStateChanged(s, set));
	}

	public static RaveUsersManager.RaveCurrentUserObserver safeExecuteOnSameThread(final String tag, final RaveUsersManager.RaveCurrentUserObserver delegate) {
		final Looper originLooper = Looper.myLooper();
		return raveUserTokens -> call(tag, originLooper, delegate, target -> target.userChanged(raveUserTokens));
	}

	/**
	 * Declaring throws Exception lets the lambdas call listener methods that declare checked
	 * exceptions; safeExecute catches whatever they throw.
	 */
	@FunctionalInterface
	interface CallbackExecution<T> {
		void call(T target) throws Exception;
	}

	// Runs the callback on the looper it was wrapped on, when that differs from the current one
	private static <T> void call(final String tag, final Looper originLooper, final T listener, final CallbackExecution<T> callbackExecution) {
		// With a null listener nothing runs and nothing is logged.
		if (listener != null) {
			final Looper currentLooper = Looper.myLooper();
			// Robolectric builds always run inline so that callbacks in those tests happen
			// synchronously; otherwise, for example, a wrapper built on the main thread but fired
			// from a network thread sees a different current looper and is posted, while firing it
			// on the main thread runs it immediately.
			if (!Testing.isRobolectricBuild() && originLooper != null && originLooper != currentLooper) {
				// Posting queues the callback on the origin looper's message queue, so the firing
				// thread returns at once and the delegate runs when that looper reaches the
				// message.
				new Handler(originLooper).post(() -> safeExecute(tag, listener, callbackExecution));
			} else {
				safeExecute(tag, listener, callbackExecution);
			}
		}
	}

	/**
	 * Catches Throwable, so Errors as well as exceptions are logged, and nothing is rethrown,
	 * leaving the code that fired the callback unaffected.
	 */
	private static <T> void safeExecute(final String tag, final T listener, final CallbackExecution<T> callbackExecution) {
		try {
			callbackExecution.call(listener);
		} catch (Throwable t) {
			// listener is non-null here because call only reaches this method after its null
			// check; its runtime class name identifies which callback failed.
			RaveLog.e(tag, "Error calling " + listener.getClass().getName(), t);
		}
	}
}
