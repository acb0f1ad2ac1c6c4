/*
 * Shared base for the core managers. It holds the Android context, builds operation callbacks that
 * report success or a RaveException to a listener, converts dates and source names between client
 * and server forms, and validates input by reporting failures through listeners. On the user path,
 * parseUser copies the fields present in a server JSON object onto a User and collects the
 * client-side names of the fields that changed. saveToCurrentUser then caches that user, tells the
 * authentication manager, and fires a data-changed event when any key changed. Most helpers reach
 * global state through MidaLor.getManager(), so the system must be set up before they run.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;
import android.text.format.Time;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.RaveSafeCallbackExecutor;
import co.midalor.sdk.internal.RaveSystemManager;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;
import co.midalor.sdk.internal.dao.DaoSession;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.sdk.internal.net.action.v2.enums.UserKind;
import co.midalor.util.logger.RaveLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RaveCoreSupport implements RaveCoreManager {

	/**
	 * Pairs a parsed user with the client-side key names that changed during parsing. The class is
	 * an inner, non-static class with a protected constructor, so instances come from parseUser in
	 * this class or its subclasses.
	 */
	public class UserParseResult {
		protected UserParseResult() { }
		
		public User user;
		public Collection<String> changeSet;
	}
	
	private static final String TAG = "RaveCoreSupport";

	/**
	 * The two maps are inverses of each other and hold two source names each. Lookups of any other
	 * name, including a differently cased one, return null.
	 */
	private static final HashMap<String, String> clientToServerSources = new HashMap<String, String>();
	static {
		clientToServerSources.put("Facebook", "facebook");
		clientToServerSources.put("Google", "google");
	}
	private static final HashMap<String, String> serverToClientSources = new HashMap<String, String>();
	static {
		serverToClientSources.put("facebook", "Facebook");
		serverToClientSources.put("google", "Google");
	}

	/**
	 * The context is replaced whenever setContext is called, so getContext returns the most recent
	 * one.
	 */
	private Context context;
	
	public RaveCoreSupport(Context context) {
		this.context = context;
	}
	
	@Override
	public void setContext(Context context) {
		this.context = context;
	}
	
	protected Context getContext() {
		return context;
	}
	
	protected DaoSession getDaoSession() {
		return MidaLor.getManager().getMediator().getDaoSession();
	}
	
	/**
	 * The listener is wrapped before use, so both callback paths call the wrapped one. An error
	 * becomes a RaveException built from the response code and message. publishResult ignores its
	 * result and completes with null, which means success.
	 */
	protected IOperationManager.IOperationCallback createCompletionCallback(String name, RaveCompletionListener listener) {
		final RaveCompletionListener finalListener = RaveSafeCallbackExecutor.safeExecuteOnSameThread(name, listener);
		return new IOperationManager.IOperationCallback() {
			@Override
			public void error(int responseCode, String error) {
				finalListener.onComplete(RaveException.exception(responseCode, error));
			}

			@Override
			public void publishResult(int responseCode, Object result) {
				finalListener.onComplete(null);
			}
		};
	}
	
	protected static String toServerSource(String source) {
		return clientToServerSources.get(source);
	}
	
	protected static String fromServerSource(String source) {
		return serverToClientSources.get(source);
	}
	
	protected static RaveServerGateway getServerGateway() {
		return MidaLor.getManager().getServerGateway();
	}
	
	/**
	 * Returns the error instead of throwing it, and returns null when the string passes or is
	 * null. Both bounds are inclusive: with min 3 and max 5, "abcd" passes and "ab" yields the
	 * too-short message. The first argument is only the label used in the message.
	 */
	protected static RaveException validateStringLength(String value,
			String stringValue, int minLength, int maxLength) {
		if (stringValue != null) {
			if (stringValue .length() < minLength) {
				return new RaveException(value + " is too short - must be between " + minLength + " and " + maxLength);
			}
            else if (stringValue.length() > maxLength) {
            	return new RaveException(value + " is too long - must be between " + minLength + " and " + maxLength);
            }
		}
		return null;
	}
	
	/**
	 * The instant is moved to UTC before formatting. Passing false to format3339 includes the time
	 * of day rather than only the date.
	 */
	public static String toServerDate(Date date) {
		Time time = new Time();
		time.set(date.getTime());
		time.switchTimezone("UTC");
		return time.format3339(false);
	}
	
	/**
	 * Null input and the unset sentinel both yield null. The result is always built from the
	 * parsed Time's millis.
	 */
	public static Date fromServerDate(String string) {
		if (string == null) {
			return null;
		}
		else if (string.equals("1900-01-01")) {		//	sentinel for unset date
			return null;
		}
		else {
			Time time = new Time();
			// Only a successful parse moves the time into the device's default zone before it is
			// turned into millis.
			if (time.parse3339(string)) {
				time.switchTimezone(TimeZone.getDefault().getID());
			}
			return new Date(time.toMillis(false));
		}
	}
	
	/**
	 * The user must have a non-null uuid, because it is compared against the current user's id.
	 */
	protected void saveToCurrentUser(User user, Collection<String> changeSet, boolean saveThirdPartyId) {
		RaveCoreAuthentication authManager = (RaveCoreAuthentication) MidaLor.authenticationManager;
		RaveMetaUser meta = authManager.getMetaUser();
		String myUuid = null;
		if (meta != null) {
			myUuid = meta.getRaveId();
		}
		// Keys are recomputed when no change set is given or when the user is not the current one.
		// With no meta user, myUuid stays null, the equals check fails, and the keys are
		// recomputed against a null old user.
		if ((changeSet == null) || (!user.getUuid().equals(myUuid))) {
        	User oldUser = null;
        	if (myUuid != null) {
        		oldUser = MidaLor.getManager().getMeManager().getCache().loadUserByUuid(myUuid);
        		if (oldUser != null) {
        			// Refreshes the cached entity before its fields are compared with the new
        			// user.
        			oldUser.refresh();
        		}
        	}
        	changeSet = getChangedUserKeys(oldUser, user, saveThirdPartyId);
		}
		
		MidaLor.getManager().getMeManager().getCache().saveUser(UserKind.ACTIVE, user);
		authManager.onUserUpdated(user, null);
		// Listeners hear about the change only when at least one key differs. The user is saved
		// and the auth manager is notified either way.
		if (!changeSet.isEmpty()) {
			RaveCoreUsers usersManager = (RaveCoreUsers) MidaLor.usersManager;
			usersManager.fireUserDataChanged(changeSet);
		}
	}

	/**
	 * With no old user, every non-null field of the new user is reported. isGuest compares two
	 * booleans, so in that case it is reported only when the new state is "anonymous".
	 * thirdPartyId is compared only when saveThirdPartyId is set.
	 */
	private Collection<String> getChangedUserKeys(User oldUser, User newUser, boolean saveThirdPartyId) {
		HashSet<String> changeSet = new HashSet<String>();
		addKeyIfNotEqual("username", changeSet, oldUser != null ? oldUser.getUsername() : null, newUser.getUsername());
		addKeyIfNotEqual("displayName", changeSet, oldUser != null ? oldUser.getDisplayName() : null, newUser.getDisplayName());
		addKeyIfNotEqual("email", changeSet, oldUser != null ? oldUser.getEmail() : null, newUser.getEmail());
		addKeyIfNotEqual("raveId", changeSet, oldUser != null ? oldUser.getUuid() : null, newUser.getUuid());
		addKeyIfNotEqual("realName", changeSet, oldUser != null ? oldUser.getName(): null, newUser.getName());
		addKeyIfNotEqual("twoFactorEnabled", changeSet, oldUser != null ? oldUser.getTwoFactorEnabled() : null, newUser.getTwoFactorEnabled());
		addKeyIfNotEqual("facebookId", changeSet, oldUser != null ? oldUser.getFbUid() : null, newUser.getFbUid());
		addKeyIfNotEqual("googleId", changeSet, oldUser != null ? oldUser.getGoogleUid() : null, newUser.getGoogleUid());
		if (saveThirdPartyId) {
			addKeyIfNotEqual("thirdPartyId", changeSet, oldUser != null ? oldUser.getThirdPartyId() : null, newUser.getThirdPartyId());
		}
		addKeyIfNotEqual("accountState", changeSet, oldUser != null ? oldUser.getState() : null, newUser.getState());
		addKeyIfNotEqual("gender", changeSet, oldUser != null ? oldUser.getGender() : null, newUser.getGender());
		addKeyIfNotEqual("pictureURL", changeSet, oldUser != null ? oldUser.getPImageUrl() : null, newUser.getPImageUrl());
		addKeyIfNotEqual("isGuest", changeSet, oldUser != null && "anonymous".equals(oldUser.getState()), "anonymous".equals(newUser.getState()));
		addKeyIfNotEqual("birthdate", changeSet, oldUser != null ? oldUser.getBirthdate() : (Date) null, newUser.getBirthdate());
		return changeSet;
	}
	
	protected static void assertInitialized() {
		// Throws when there is no manager, or when a manager exists but the system reports it is
		// not initialized.
		if ((MidaLor.getManager() == null) || (MidaLor.getManager() != null && !RaveSystemManager.isInitializedInternal())) {
			throw new RuntimeException("Rave is not initialized.  You must call MidaLor.initializeRave() first.  Check for errors if you already attempted initialization.");
		}
	}
	
	/**
	 * Relies on getManager throwing a RuntimeException before startup and rethrows with a clearer
	 * message. The returned manager is not used.
	 */
	protected static void assertSystemStarted() {
		try {
			MidaLor.getManager();
		}
		catch (RuntimeException e) {
			throw new RuntimeException("Rave has not yet been started.  You must call MidaLor.initializeRave() first.  Check for errors if you already attempted initialization.");
		}
	}
	
	/**
	 * isNull is true both for a missing key and for a JSON null, so both give null here. Other
	 * values go through getString.
	 */
	protected String getJSONString(JSONObject json, String key) throws JSONException {
		if (json.isNull(key)) {
			return null;
		}
		return json.getString(key);
	}
	
	/**
	 * Missing and JSON-null values give null. A value that cannot be read as a boolean makes
	 * getBoolean throw JSONException.
	 */
	protected Boolean getJSONBoolean(JSONObject json, String key) throws JSONException {
		if (json.isNull(key)) {
			return null;
		}
		return json.getBoolean(key);
	}
	
	/**
	 * Encodes as UTF-8 form data, so a space becomes "+". If the charset is unavailable, the error
	 * is logged and the input is returned unchanged.
	 */
	protected String urlEncode(String string) {
		try {
			string = URLEncoder.encode(string, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			RaveLog.e(TAG, "UnsupportedEncodingException", e);
		}
		return string;
	}
	
    /**
     * The no-network code maps to a dedicated subclass so callers can tell it apart. Every other
     * code goes through the shared factory.
     */
    public static RaveException createException(int responseCode, String error) {
		//	3 signals a missing network connection
		if (responseCode == RaveException.ERROR_CODE_NO_NETWORK) {
			return new RaveNoNetworkException(error);
		}
		else {
			return RaveException.exception(responseCode, error);
		}
    }	

    /**
     * optString gives an empty string for a missing uuid, and then a fresh User is used. A uuid
     * that is not in the cache is logged and also starts from a fresh User. Changes are therefore
     * measured against cached values only when the uuid is known.
     */
    protected UserParseResult parseIntoCurrentUser(JSONObject result) throws JSONException {
		//	check for UUID match
		String uuid = result.optString("uuid");
		User user;
		if (!uuid.isEmpty()) {
			user  = MidaLor.getManager().getMeManager().getCache().loadUserByUuid(uuid);
			if (user == null) {
				RaveLog.w(TAG, "Unexpected UUID to parse: " + uuid);
				user = new User();
			}
		} else {
			user = new User();
		}
		
		return parseUser(user, result);
    }

	private String parseUserStringWithCompare(String oldValue, JSONObject json, String serverKey, String clientKey, Collection<String> changeSet) throws JSONException {
		String newValue = getJSONString(json, serverKey);
		addKeyIfNotEqual(clientKey, changeSet, oldValue, newValue);
		return newValue;		
	}

	private Boolean parseUserBooleanWithCompare(Boolean oldValue, JSONObject json, String serverKey, String clientKey, Collection<String> changeSet) throws JSONException {
		Boolean newValue = getJSONBoolean(json, serverKey);
		addKeyIfNotEqual(clientKey, changeSet, oldValue, newValue);
		return newValue;		
	}

    /**
     * Only keys present in the JSON are applied. A key present with a JSON null sets that field to
     * null. Example: a user with display name "Ann" and JSON display_name "Bob" ends with "Bob"
     * and "displayName" in the change set. created_at, is_confirmed, source_game_id,
     * source_publisher_id, updated_at, tw_uid and username_state are stored without being recorded
     * as changes.
     */
    protected UserParseResult parseUser(User user, JSONObject result) throws JSONException {
		Collection<String> changeSet = new HashSet<String>();
		// A birthdate of "1900-01-01" parses to null, so a user whose stored birthdate is set
		// would report a "birthdate" change here.
		if (result.has("birthdate")) {
			Date newDate = fromServerDate(getJSONString(result, "birthdate"));
			addKeyIfNotEqual("birthdate", changeSet, user.getBirthdate(), newDate);
			user.setBirthdate(newDate);
		}
		if (result.has("created_at")) {
			user.setCreateAt(fromServerDate(getJSONString(result, "created_at")));
		}
		if (result.has("display_name")) {
			user.setDisplayName(parseUserStringWithCompare(user.getDisplayName(), result, "display_name", "displayName", changeSet));
		}
		if (result.has("email")) {
			user.setEmail(parseUserStringWithCompare(user.getEmail(), result, "email", "email", changeSet));
		}
		if (result.has("fb_uid")) {
			user.setFbUid(parseUserStringWithCompare(user.getFbUid(), result, "fb_uid", "facebookId", changeSet));
		}
		if (result.has("gender")) {
			user.setGender(parseUserStringWithCompare(user.getGender(), result, "gender", "gender", changeSet));
		}
		if (result.has("google_uid")) {
			user.setGoogleUid(parseUserStringWithCompare(user.getGoogleUid(), result, "google_uid", "googleId", changeSet));
		}
		if (result.has("is_confirmed")) {
			user.setIsConfirmed(getJSONBoolean(result, "is_confirmed"));
		}
		if (result.has("has_otp")) {
			user.setTwoFactorEnabled(parseUserBooleanWithCompare(user.getTwoFactorEnabled(), result, "has_otp", "twoFactorEnabled", changeSet));
		}
		if (result.has("name")) {
			user.setName(parseUserStringWithCompare(user.getName(), result, "name", "realName", changeSet));
		}
		if (result.has("profile_image_url")) {
			user.setPImageUrl(parseUserStringWithCompare(user.getPImageUrl(), result, "profile_image_url", "pictureURL", changeSet));
		}
		if (result.has("source_game_id")) {
			user.setSourceGameId(getJSONString(result, "source_game_id"));
		}
		if (result.has("source_publisher_id")) {
			user.setSourcePublisherId(getJSONString(result, "source_publisher_id"));
		}
		if (result.has("state")) {
			String newState = parseUserStringWithCompare(user.getState(), result, "state", "accountState", changeSet);
			// State is read here before setState below, so both checks compare against the old
			// value. isGuest is reported when state goes from unset to any value, or when it moves
			// into or out of "anonymous".
			if (user.getState() == null && newState != null) {
				changeSet.add("isGuest");
			}
			else if ("anonymous".equals(user.getState()) != "anonymous".equals(newState)) {
				changeSet.add("isGuest");				
			}
			user.setState(newState);
		}
		if (result.has("updated_at")) {
			user.setUpdateAt(fromServerDate(getJSONString(result, "updated_at")));
		}
		if (result.has("third_party_id")) {
			user.setThirdPartyId(parseUserStringWithCompare(user.getThirdPartyId(), result, "third_party_id", "thirdPartyId", changeSet));
		}
		if (result.has("tw_uid")) {
			user.setTwUid(getJSONString(result, "tw_uid"));
		}
		if (result.has("username")) {
			user.setUsername(parseUserStringWithCompare(user.getUsername(), result, "username", "username", changeSet));
		}
		if (result.has("username_state")) {
			user.setUsernameState(getJSONString(result, "username_state"));
		}
		// Starting from a fresh User, a uuid in the JSON always adds "raveId", because the old
		// value is null.
		if (result.has("uuid")) {
			user.setUuid(parseUserStringWithCompare(user.getUuid(), result, "uuid", "raveId", changeSet));
		}
		
		UserParseResult upr = new UserParseResult();
		upr.user = user;
		upr.changeSet = changeSet;
		
		return upr;
    }
	
	/**
	 * Values are compared with equals, so Boolean and Date fields compare by value. Example: old
	 * "a" and new null adds the key, and old "a" and new "a" adds nothing. A HashSet keeps each
	 * key at most once.
	 */
	protected void addKeyIfNotEqual(String key, Collection<String> collection, Object oldValue, Object newValue) {
		//	If same but null, nothing to report
		if ((oldValue == null) && (newValue == null)) {
			return;
		}
		//	If one changes from null but not the other, report
		else if ((newValue == null) || (oldValue == null)) {
			collection.add(key);
		}
		//	Otherwise if both are filled and not the same, report
		else if (!oldValue.equals(newValue)) {
			collection.add(key);
		}
	}

	@Override
	public void onRaveInit(RaveCompletionListener listener) {
		//	Placeholder
	}
	
	/**
	 * On failure the listener receives a code 700 error and false is returned, so the caller
	 * should stop. On success the listener is not called.
	 */
	protected boolean validateRaveId(String startingValue, String value, RaveCompletionListener listener) {
		if (value == null) {
			return true;
		}
		// The value is lowercased first, so upper case passes. It needs exactly 32 characters from
		// a-f and 0-9. Null passes this check.
		if (!value.toLowerCase().matches("[a-f0-9]{32}")) {
			listener.onComplete(new RaveException(700, startingValue + " must be 32 character hex"));
			return false;
		}
		return true;
	}

	/**
	 * Returns false after the first failed check, which has already reported a code 700 error to
	 * the listener. When every check passes, the listener is untouched.
	 */
	protected boolean validateNotNullOrEmpty(String startingValue, String logComment, RaveCompletionListener listener) {
		if (!validateNotNull(startingValue, logComment, listener)) {
			return false;
		}
		if ("".equals(logComment)) {
			listener.onComplete(new RaveException(700, startingValue + " may not be empty"));
			return false;
		}
		return true;
	}
    
    /**
     * startingValue names the field in the error message, and only value is tested for null.
     */
    protected boolean validateNotNull(String startingValue, Object value, RaveCompletionListener listener) {
    	if (value == null) {
			listener.onComplete(new RaveException(700, startingValue + " may not be null"));
			return false;
    	}
    	return true;
    }
	
    /**
     * Nested maps become nested JSON objects through recursion, and every other value is put
     * as-is. Nested maps must have String keys, or the loop's cast fails. The finished object
     * replaces any existing value under key in result.
     */
    protected void addDeepJSON(JSONObject result, String key, Map<String, ?> properties) throws JSONException {
    	JSONObject mapResult = new JSONObject();
		for (String submapKey : properties.keySet()) {
			Object value = properties.get(submapKey);
			if (value instanceof Map) {
				addDeepJSON(mapResult, submapKey, (Map<String, ?>) value);
			}
			else {
				mapResult.put(submapKey, value);
			}
			
		}
		result.put(key, mapResult);
    }
}
