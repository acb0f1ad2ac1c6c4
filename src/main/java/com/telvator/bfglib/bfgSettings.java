package com.telvator.bfglib;

import android.content.Context;

import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgReadWriteLock;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple key-value store for per-user settings that persist across
 * sessions of the library. This is only intended for simple,
 * infrequently-written key-value pairs.
 * <p>
 * The values in this map are serialized to a file in the
 * application's private storage space after they are updated.
 * Changed values are also immediately available in a thread-safe manner.
 * <p>
 * Note that these values are intended to be stored locally. They aren't
 * synced to the cloud in any way.
 */
public class bfgSettings {
	/** Name of the tag */
	private static final String TAG = "bfgSettings";
	
	//Settings Keys
	
	/** Notification posted when a setting changes. See {@link NSNotificationCenter}. */
	public static final String NOTIFICATION_BFGSETTING_CHANGED = "NOTIFICATION_BFGSETTING_CHANGED";
	/** Environment setting key */
	public static final String BFG_SETTING_MESSAGE_ENV = "message_env";
	/** White list setting key */
	public static final String BFG_SETTING_WHITE_LIST = "whiteList";
	/** The store app id setting key. */
	public static final String BFG_SETTING_APP_ID = "app_store_id";
	/** The session_id value setting key. */
	public static final String BFG_SETTING_SESSION_ID = "session_id";
	/** The session_starttime value setting key. */
	public static final String BFG_SETTING_SESSION_STARTTIME = "session_starttime";
	/** The session_endtime value setting key. */
	public static final String BFG_SETTING_SESSION_ENDTIME = "session_endtime";
	/** The session_playtime value setting key. */
	public static final String BFG_SETTING_SESSION_PLAYTIME = "game_playtime";
	/** The session_duration value setting key. */
	public static final String BFG_SETTING_LAST_KNOWN_SESSION_DURATION = "session_duration";
	/** The whiteListUpdatedDtm setting key. **/
	public static final String BFG_SETTING_WHITE_LIST_UPDATED_DTM = "whiteListUpdatedDtm";
	/** The bfg_toast_enabled setting key.  */
	@Deprecated
	public static final String BFG_TOAST_ENABLED = "bfg_toast_enabled";
	/** The default IAP product id setting key */
	@Deprecated
	public static final String BFG_SETTING_DEFAULT_IAP_APPID = "iap_default_product_id";
	/** The bfgUDID setting key */
	public static final String BFG_SETTING_BFGUDID = "BFGUDID";
	/** The UID setting key */
	public static final String BFG_SETTING_UID = "UID";
	/** The configured Game Play Token */
	public static final String BFG_SETTING_GAME_SERVICE_TOKEN = "game_service_token";
	/** The configured Game Play Token's environment */
	public static final String BFG_SETTING_GAME_SERVICE_TOKEN_ENVIRONMENT = "game_service_token_environment";
	/** The time delta between network time and device time */
	public static final String BFG_SETTING_TIME_MANAGER_DELTA_IN_MILLISECONDS = "time_manager_delta"; 
	/** Setting to enable perf mon */
	public static final String BFG_SETTING_ENABLE_PERFMON = "enablePerfMon";
	/** Advertising enabled setting key */
	public static final String BFG_SETTING_GOOGLE_ADVERTISING_ENABLED = "googleAdvertisingEnabled";
	/** Advertising id setting key */
	public static final String BFG_SETTING_GOOGLE_ADVERTISING_ID = "googleAdvertisingId";
	/** Advertising enabled setting key */
	public static final String BFG_SETTING_AMAZON_ADVERTISING_ENABLED = "amazonAdvertisingEnabled";
	/** Advertising id setting key */
	public static final String BFG_SETTING_AMAZON_ADVERTISING_ID = "amazonAdvertisingId";
	/** Setting to put placement manager in debug mode */
	public static final String BFG_SETTING_PLACEMENT_DEBUG_MODE = "placementDebugMode";
	/** Amazon IAP setting key */
	public static final String BFGSETTING_AMZN_USERID = "iap_amzn_user_id";
    /** Store Key Setting Name */
	public static final String BFG_SETTING_STORE_KEY = "android_store_key";
	/** V Mode Auth Setting */
	public static final String BFG_SETTING_VMODE = "vmode";
	/** The GDPR URL domain override for debug */
	public static final String BFG_SETTING_GDPR_URL_DOMAIN_DBG = "gdpr_serverdomain";
	/** Jailed Skus */
	public static final String BFG_SETTING_JAILED_SKUS = "jailed_skus";
	/** Deep link setting key */
	public static final String BFG_DEEP_LINK = "bfg_deep_link";
	/** Deferred deep link setting key */
	public static final String BFG_DEFERRED_DEEP_LINK = "bfg_deferred_deep_link";

	// Pending local notifications settings
	/** Last local notification ID setting key */
	public static final String BFG_SETTING_LOCAL_NOTIFICATION_SEQUENCE_ID = "local_notification_sequence_id";
	/** Last set of pending local notification setting key */
	public static final String BFG_SETTING_LOCAL_NOTIFICATION_SET = "local_notification_set";

	// Mock volley values
	/** The path of JSON to return */
	public static final String BFG_SETTING_MOCK_VOLLEY_PATH = "mock_volley_path";
	/** The number of milliseconds to sleep before returning value */
	public static final String BFG_SETTING_MOCK_VOLLEY_SLEEP = "mock_volley_sleep";
	
	// Override Settings Path for Testing
	/** Override Settings Path for Testing */
	private static final String BFG_SETTING_OVERRIDE_SETTINGS_PATH = "override_settings_path";

	/** Name of the file the settings are persisted to */
	private static final String BFGLIB_PREFERENCES = "bfglib_settings";
	/** Name for persisting override settings */
	private static final String BFGLIB_OVERRIDE_PREFERENCES = "bfglib_settings_override";
	
	private static Context mContext;
	
	private static bfgSettings sSharedInstance;
	private static Hashtable<String, Object> sSettings = new Hashtable<String, Object>();
	private static Hashtable<String, Object> sOverrideSettings = new Hashtable<String, Object>();
	private static final Gateway sGateway = new Gateway(TAG, false);
	
	private static boolean initialized = false;
	
	private static final bfgReadWriteLock sReadWriteLock = new bfgReadWriteLock();
    private static String sTestOverrideSettings = null;
    
    private static volatile AtomicInteger sPendingChangeCount = new AtomicInteger(0);
    
    /**
     * Initialize the class and read in all the settings from the disk.
     * Falls back to the Context from {@link bfgManager#getWorkingContext()}
     * if none was given.
     */
    static synchronized void initialize() {
        bfgLog.debug(TAG, "STARTUP: initialize called");
    	// The disk is read only on the first call. Later calls still reopen the gateway and
    	// register the observer.
    	if (!initialized) {
    		// The instance is created before the gateway opens, so callers blocked in getInstance
    		// never receive a null instance from this path.
    		sSharedInstance = new bfgSettings();
    		sSharedInstance.loadFromDisk();
    	}
    	bfgLog.debug(TAG, "STARTUP: initialize completed");
    	sGateway.open();
    	// This is set only after loading and opening the gateway, so isInitialized reports true
    	// only once settings can be read.
    	initialized = true;
        // Every settings change posts this notification, which is what schedules a write of the
        // settings to disk.
        NSNotificationCenter.defaultCenter().addObserver(sSharedInstance, "notificationSettingChanged", 
                bfgSettings.NOTIFICATION_BFGSETTING_CHANGED, null);
    }

    /** Trigger writing settings to disk after they change.
     * @param notification The posted notification
     */
    public void notificationSettingChanged(final NSNotification notification) {
        // This goes through getInstance, which waits for the gateway to open before the save is
        // scheduled.
        bfgSettings.getInstance().saveToDisk();
    }
    
    /**
     * This is intended to provide child/mock versions of bfgSettings
     * @return Child version of bfgSettings
     */
    public static bfgSettings getInstance() {
    	// This blocks until initialize or setInstance has opened the gateway.
    	sGateway.waitUntilOpen();
    	return sSharedInstance;
    }
    
    /**
     * This is intended to provide child/mock versions of bfgSettings
     * @param sharedInstance Sets Child version of bfgSettings
     */
    public static void setInstance(bfgSettings sharedInstance) {
    	// The gateway is opened here without loading from disk or registering the change observer.
    	bfgSettings.sSharedInstance = sharedInstance;
    	sGateway.open();
    }
    
    public static boolean isInitialized() {
        return initialized;
    }
    
    /**
     * A null context is rejected, and initialization does not run.
     */
    public static void initializeWithContext(Context context) {
        if (!bfgAssert.isNotNull(context, "Context param cannot be null in initializeWithContext"))
            return;
        
        mContext = context;
        initialize();
    }

	/**A convenience method for calling {@link #set(String, Serializable)} from a non
	 * static context.
	 * @param key Hash key that the value will be stored with
	 * @param value The value to store
	 */
	public void setNonStatic(String key, Serializable value) {
		set(key, value);
	}
    
	/**
	 * Stores a free-form value in the settings and posts a change
	 * notification that triggers writing the settings to disk in the
	 * application's private storage. The value must be {@link Serializable}.
	 * A null value removes the key.
	 * @param key Hash key that the value will be stored with
	 * @param value The value to store
	 */
	@SuppressWarnings("unchecked")
	public static void set(String key, Serializable value) {
		if (!bfgAssert.isNotNull(key, "key param cannot be null in set"))
			return;
		try {
			sReadWriteLock.lockWrite();
			// Hashtable rejects null values, which is why a null value is stored as a removal of
			// the key.
			if (value != null)
				sSettings.put(key, value);
			else
				sSettings.remove(key);
			// This count is what saveToDisk checks. While it is zero, no write is scheduled.
			sPendingChangeCount.incrementAndGet();
		} finally {
			sReadWriteLock.unlockWrite();
		}
		
		// The notification is built after the write lock is released, so observers that read
		// settings do not run under the write lock.
		Hashtable<String, Object> userInfo = new Hashtable<String, Object>();
		userInfo.put("key", key);
		// Hashtable rejects null values, so a removal is signalled by the absence of "value"
		// rather than by a null entry.
		if (value != null)
			userInfo.put("value", value);
		NSNotification notification = NSNotification.notificationWithName(NOTIFICATION_BFGSETTING_CHANGED, userInfo);

		NSNotificationCenter.defaultCenter().postNotification(notification, 0);
	}
	
	/** A convenience method for calling {@link #get(String)} from a non static context.
	 * @param key Key return from the storage hash table
	 * @return The value stored with the key
	 */
	public Object getNonStatic(String key) {
		return get(key);
	}
	
	
	/**
	 * Retrieves a value previously stored with the specified key, or null
	 * if the key doesn't exist.
	 * @param key Key return from the storage hash table
	 * @return The value stored with the key, or null if it doesn't exist
	 */
	public static Object get(String key) { 
		if (!bfgAssert.isNotNull(key, "key param cannot be null in get"))
			return null;
		
		try {
			sReadWriteLock.lockRead();

			// Override values win over stored ones. Because Hashtable holds no null values, a null
			// here always means the key is absent from that table, so an override can mask a
			// stored value but never hide it as null.
			return (sOverrideSettings.get(key) == null) ? sSettings.get(key) : sOverrideSettings.get(key); // allows testing/debugging
		} finally {
			sReadWriteLock.unlockRead();
		}
	}
	
	/**
	 * Similar to get(String) but also takes a default value so that the caller
	 * doesn't have to check for null.
	 * @param key Key to look up in the storage hash table
	 * @param defaultValue The value to return if the key doesn't exist or the
	 * value for the key is null
	 * @return The object if it exists else the default value
	 */
	public static Object get(String key, Object defaultValue) {
		Object result = get(key);
		
		return (result == null) ? defaultValue : result;
	}
	
	/** Method to call getInteger from a non static context
	 * @param key Key to lookup in the storage hash table
	 * @param defaultValue Default value to return if key doesn't exist
	 * @return Object returned from the key else the default value
	 */
	public int getIntegerNonStatic(String key, int defaultValue) {
		return getInteger(key, defaultValue);
	}
	
	/**
	 * Same as get(String, Object) but specifies an integer return value.
	 * @param key Key to lookup in the storage hash table
	 * @param defaultValue Default value to return if key doesn't exist
	 * @return Object returned from the key else the default value
	 */
	public static int getInteger(String key, int defaultValue) {
        Object intObj = get(key);
        if (intObj instanceof String) {
        	try {
        		// A numeric String is parsed. A String such as "3.9" throws, and the default is
        		// returned.
        		return Integer.valueOf((String)intObj);
        	} catch (NumberFormatException e) {
        		bfgLog.w(TAG, String.format(Locale.US,
        				"Invalid Integer value of '%s'. Using default value of %d instead",
        				intObj, defaultValue));
        	}
        } else if (intObj instanceof Number) {
        	// A Number is narrowed with intValue: 3.9 becomes 3, and the Long 4294967301 keeps
        	// only its low 32 bits and becomes 5.
        	return ((Number)intObj).intValue();
        }
		return defaultValue;
	}
	
	/**
	 * Gets a long value if it exists, else returns the default value
	 * @param key Key to lookup in the storage hash table
	 * @param defaultValue Default value to return if key doesn't exist
	 * @return Object returned from the key else the default value
	 */
	public long getLongNonStatic(String key, long defaultValue) {
		return getLong(key, defaultValue);
	}
	
	/**
	 * Gets a long value if it exists, else returns the default value
	 * @param key Key to lookup in the storage hash table
	 * @param defaultValue Default value to return if key doesn't exist
	 * @return Long Object returned from the key else the default value
	 */
	public static long getLong(String key, long defaultValue) {
        Object longObj = get(key);
        if (longObj instanceof String) {
        	try {
        		// A String such as "12.5" fails to parse as a Long, and the default is returned.
        		return Long.valueOf((String)longObj);
        	} catch (NumberFormatException e) {
        		bfgLog.w(TAG, String.format(Locale.US, 
        				"Invalid Long value of '%s'. Using default value of %d instead",
        				longObj, defaultValue));
        	}
        } else if (longObj instanceof Number) {
        	return  ((Number)longObj).longValue();
        }
		return defaultValue;
	}
	
	
	/**
	 * Method to call getString from a non static context
	 * @param key Key to lookup in the storage hash table
	 * @param defaultValue Default value to return if key doesn't exist
	 * @return Object returned from the key else the default value
	 */
	public String getStringNonStatic(String key, String defaultValue) {
		return getString(key, defaultValue);
	}
	
	/**
	 *  Same as get(String, default) but specifies a String return value.
	 * @param key Key to lookup in the storage hash table
	 * @param defaultValue Default value to return if key doesn't exist
	 * @return Object returned from the key else the default value
	 */
	public static String getString(String key, String defaultValue) {
		Object strObj = get(key);
		// Values that are not Strings, such as numbers, are not converted. The default is returned
		// for them.
		if (strObj instanceof String) {
			return strObj.toString();
		}
		return defaultValue;
	}
	
	/**
	 * Same as get(String, Object) but specifies a boolean return value.
	 * @param key Key to lookup in the storage hash table
	 * @param defaultValue Default value to return if key doesn't exist
	 * @return Object returned from the key else the default value
	 */
	public boolean getBooleanNonStatic(String key, boolean defaultValue) {
		return getBoolean(key, defaultValue);
	}
	
	/**
	 * Same as get(String, Object) but specifies a boolean return value.
	 * @param key Key to lookup in the storage hash table
	 * @param defaultValue Default value to return if key doesn't exist
	 * @return Object returned from the key else the default value
	 */
	public static boolean getBoolean(String key, boolean defaultValue) {
		Object boolObj = get(key);
		if (boolObj instanceof Boolean) {
			return (Boolean)boolObj;
		} else if (boolObj instanceof Integer) {
			// Only Boolean and Integer are accepted. Any non-zero Integer is true. A Long 1 or the
			// String "true" yields the default.
			return ((Integer)boolObj != 0);
		} 
		return defaultValue;
	}
	
	/**
	 * Can be used to pull non-whole numbers from settings via JSON
	 * @param key Key to lookup in the storage hash table
	 * @param defaultValue Default value to return if key does not exist
	 * @return Object if is valid else the default value
	 */
	public static double getDouble(String key, double defaultValue) {
        Object doubleObj = get(key);
        if (doubleObj instanceof String) {
        	try {
        		return Double.valueOf((String)doubleObj);
        	} catch (NumberFormatException e) {
        		bfgLog.w(TAG, String.format(Locale.US,
        				"Invalid Double value of '%s'. Using default value of %f instead",
        				doubleObj, defaultValue));
        	}
        } else if (doubleObj instanceof Number) {
    		return ((Number)doubleObj).doubleValue();
    	}
		return defaultValue;
	}
	
	/**
	 * This is convenience method which gets an object from the table using the key,
	 * of type Vector<String>, and returns it.  If a previous result isn't set 
	 * properly, it returns the default value.
	 * @param key Key to lookup in the storage hash table
	 * @param defaultValue Default value to return if key does not exist
	 * @return Object if is valid else the default value
	 */
	@SuppressWarnings("unchecked")
    public static Vector<String> getStringVector(String key, Vector<String> defaultValue) {
        Object result = get(key);
        if (result == null)
            return defaultValue;
        // Only the container type is checked here. Element types are not inspected.
        if (!(result instanceof Vector<?>)) {
            bfgLog.w(TAG, String.format(Locale.US, "Invalid Vector<String> value of '%s'. Using default value instead", result));
            return defaultValue;
        }
        return (Vector<String>)result;
    }
	
	/**
     * This is convenience method which gets an object from the table using the key,
     * of type Vector, and returns it.  If a previous result isn't set 
     * properly, it returns the default value.
     * @param key Key to lookup in the storage hash table
     * @param defaultValue Default value to return if key does not exist
     * @return Object if is valid else the default value
	 */
	@SuppressWarnings("unchecked")
    public static Vector<Hashtable<String, Object>> getDictionaryArray(String key, Vector<Hashtable<String, Object>> defaultValue) {
        Object result = get(key);
        // An empty Vector yields the default because its element type cannot be told, and only the
        // first element's type is checked.
        if (result != null && result instanceof Vector<?> && ((Vector<?>)result).size() > 0 && ((Vector<?>)result).elementAt(0) instanceof Hashtable)
            return (Vector<Hashtable<String, Object>>)result;
        return defaultValue;
    }
	
	
	/** The method responsible for parsing JSON into a hash table
     * @param jsonRoot JSON to parse into a hash table
     * @param table Table to populate
     * @return The table parsed from the JSON
     */
    private static Hashtable<String, Object> parseJSONObject(JSONObject jsonRoot, Hashtable<String, Object> table) {
        // When a table is passed in, it is filled in place, and keys already present are
        // overwritten by keys from the JSON.
        if (table == null)
            table = new Hashtable<String, Object>();
        if (!bfgAssert.isNotNull(jsonRoot, "jsonRoot param cannot be null in parseJSONObject"))
            return table;
        try {
            @SuppressWarnings("unchecked")
            Iterator<String> iterator = jsonRoot.keys();
            while (iterator.hasNext()) {
                Object iteratorObj = iterator.next();
                if (iteratorObj == null)
                    continue;
                String key = (String)iteratorObj;
                // org.json returns JSONObject.NULL for a JSON null. It falls through to the last
                // branch and is stored as-is, so get() returns that non-null marker rather than
                // null.
                Object jsonObj = jsonRoot.get(key);
                if (jsonObj instanceof JSONArray) {
                    JSONArray array = (JSONArray)jsonObj;
                    int count = array.length();  
                    Vector<Object> vector = new Vector<Object>();
                    if (count > 0) {
                        // The type of the first element decides how the array is read
                        Object zeroObj = array.get(0);
                        if (zeroObj instanceof String) {
                            for (int i = 0; i < count; i++) {
                                vector.add(array.get(i).toString());
                            }
                        } else if (zeroObj instanceof JSONObject) {
                            // Every element is cast to JSONObject. A later non-object element
                            // throws, the outer catch ends parsing, and keys already put into the
                            // table are kept.
                            for (int i = 0; i < count; i++) {
                                Hashtable<String, Object> tmpTable = parseJSONObject((JSONObject)array.get(i), null);
                                vector.add(tmpTable);
                            }
                        }
                    }
                    // An empty JSON array is stored as an empty Vector.
                    table.put(key, vector);
                } else if (jsonObj instanceof JSONObject) {
                    Hashtable<String, Object> tmpTable = parseJSONObject((JSONObject)jsonObj, null);
                    if (tmpTable != null && tmpTable instanceof Hashtable)
                        table.put(key, tmpTable);
                } else
                    table.put(key, jsonObj);
            }
        } catch (Exception e) {
            bfgLog.debug(TAG, "parseJSONObject: Exception encountered parsing JSON object", e);
        }
        return table;
    }
    
    /** Reads from a JSON representation of a Hashtable into a Hashtable
     * @param json JSON representation of a Hashtable to be read from
     * @param existing A pre-existing Hashtable to read the JSON data into
     * @return Parsed Hashtable
     */
    public static Hashtable<String, Object> readFromJSON(String json, Hashtable<String, Object> existing) {
        // A null string leaves existing untouched, and existing may itself be null.
        if (json != null) {
            JSONObject jobj = null;
            try {
                jobj = new JSONObject(json);
                existing = parseJSONObject(jobj, existing);
            } catch (Exception e) {
                bfgLog.debug(TAG, "Failed to read JSON string as object, trying array. JSON is: " + jobj);
            }
            // jobj stays null only when the text could not be parsed as an object. A JSON array is
            // then wrapped under the key "unnamed-array": ["a","b"] becomes {"unnamed-array":
            // ["a","b"]}.
            if (jobj == null) {
                try {
                    JSONArray jarr = new JSONArray(json);
                    jobj = new JSONObject();
                    jobj.put("unnamed-array", jarr);
                    existing = parseJSONObject(jobj, existing);
                } catch (Exception e) {
                    bfgLog.debug(TAG, "Failed to read JSON string as array. JSON array is: " + jobj, e);
                }
            }
        }
        return existing;
    }
    
    /**Method responsible for writing settings into a JSON object
     * @param table Table to be written into a JSON object
     * @return JSONObject populated with the values from the given table
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static JSONObject writeJSONObject(Map<String, Object> table) {
        // A null table yields an empty JSONObject.
        JSONObject jsonObject = new JSONObject();
        if (!bfgAssert.isNotNull(table, "table param cannot be null in writeJSONObject"))
            return jsonObject;
        try {
            for (String key : table.keySet()) {
                Object rootValue = table.get(key);
                JSONArray tmpArray = new JSONArray();
                // This mirrors parseJSONObject: a non-empty Vector whose first element is neither
                // a String nor a Hashtable is left out of the JSON entirely, while an empty Vector
                // is written as [].
                if (rootValue instanceof Hashtable)
                    jsonObject.put(key, writeJSONObject((Hashtable) rootValue));
                else if (rootValue instanceof Vector<?>) {
                    if (((Vector<?>) rootValue).size() > 0) {
                        Object singleValue = ((Vector<?>) rootValue).elementAt(0);
                        if (singleValue instanceof String) {
                            for (int i = 0; i < ((Vector<?>) rootValue).size(); i++) {
                                tmpArray.put(((Vector<?>) rootValue).elementAt(i));
                            }
                            jsonObject.put(key, tmpArray);
                        } else if (singleValue instanceof Hashtable<?, ?>) {
                            for (int i = 0; i < ((Vector<?>) rootValue).size(); i++) {
                                tmpArray.put(writeJSONObject((Hashtable) ((Vector<?>) rootValue).elementAt(i)));
                            }
                            jsonObject.put(key, tmpArray);
                        }
                    } else 
                        jsonObject.put(key, tmpArray);
                } else 
                    jsonObject.put(key, rootValue);
            }
        } catch (Exception e) {
            bfgLog.debug(TAG, "writeJSONObject: failed to convert Hashtable to JSONObject", e);
        }
        return jsonObject;
    }
    
    /**Method for writing table data into a JSON String
     * @param table Table to write into a JSON String
     * @return JSON representation of the table in string form
     */
    @Deprecated
    public static String writeToJSON(Map<String, Object> table) {
        JSONObject jsonObject = writeJSONObject(table);
        String jsonString = null;
        // If conversion fails, null is returned rather than a partial string.
        try {
            jsonString = jsonObject.toString();
        } catch (Exception e) {
            bfgLog.e(TAG, e.getLocalizedMessage());
        }
        return jsonString;
    }
    
    /**
     * Sets override settings for testing.
     * @param jsonSettings - a json hashtable in string form.
     */
    public static void setTestOverrideSettings(String jsonSettings) {
        sTestOverrideSettings = jsonSettings;
    }
    
	/**
	 * Loads local overrides that won't be written to disk.
	 * This is mostly used for testing.
	 */
	static void loadOverrideSettings() {
	    try {
	        String overrideJsonString = getTestOverrideSettings();
            sReadWriteLock.lockWrite();
            Hashtable<String,Object> overrideSettings = null;
            // With no JSON string, the overrides come from the "bfg_override_settings" resource.
            if (overrideJsonString == null)
                overrideSettings = bfgUtils.getJSONObjectFromRes("bfg_override_settings");
            else
                overrideSettings = readFromJSON(overrideJsonString, null);
            // Overrides replace the previous set wholesale or are cleared. They live only in
            // sOverrideSettings, which saveToDisk never writes.
            if (overrideSettings != null)
                sOverrideSettings = overrideSettings;
            else
                sOverrideSettings.clear();
	    } finally {
	        sReadWriteLock.unlockWrite();
	    }
	}
    
    /**
     * Loads the settings from disk.
     */
    private void loadFromDisk() {
        if (mContext == null) {
            //fall back to the working context
            mContext  = bfgManager.getWorkingContext();
            //if it's null, log and don't continue
            if (mContext == null) {
                bfgLog.e(TAG, "Unable to read settings from disk: working context is null");
                return;
            }
        }

        try {
            sReadWriteLock.lockWrite();
            // The read is done under the write lock so that no reader sees sSettings while it is
            // being replaced.
            sSettings = bfgUtils.readFromDisk(mContext, BFGLIB_PREFERENCES, sSettings);
       } finally {
           sReadWriteLock.unlockWrite();
       }
    }
    
	/**
	 * Writes the internal representation of the settings to a JSON file
	 * on disk.
	 */
	private void saveToDisk() {
        /* Avoid Locking up the main thread on file operations.
         * Copy the data we want to write to disk and schedule writing on background thread for asynchronous operation.
         */
	    
		final Context context = bfgManager.getWorkingContext();
		if (context == null) {
            bfgLog.e(TAG, "Unable to save settings to file: working context is null");
		}
		//if no changes have been made, don't do anything
		if (sPendingChangeCount.intValue() == 0) {
		    return;
		}
		bfgUtils.runTaskSequentiallyOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
			    Hashtable<String,Object> copiedSettings = null;
	            try {
	                sReadWriteLock.lockRead();
	                // The snapshot is taken when the task runs, not when it is scheduled, so each
	                // queued write stores the latest state. The copy is made under the read lock
	                // so that writeToFile runs without holding it and callers of set() never wait
	                // on file I/O.
	                copiedSettings = bfgSettings.cloneSettings(sSettings);
	            } finally {
                    sReadWriteLock.unlockRead();
	            }
				bfgUtils.writeToFile(context, BFGLIB_PREFERENCES, copiedSettings);
			}
		});
	}

	public static Hashtable<String, Object> cloneSettings(Hashtable<String, Object> sSettings){
		final Hashtable<String,Object> copiedSettings;
		// The copy is shallow. Nested Vectors and Hashtables are still shared with the live
		// settings.
		copiedSettings = new Hashtable<>(sSettings);
		return copiedSettings;
	}

	public static void write(){

	}

	private static String getTestOverrideSettings(){
		return sTestOverrideSettings;
	}
}
