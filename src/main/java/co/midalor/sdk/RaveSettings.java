/*
 * Keeps a process-wide registry of named SDK settings in four static maps with no synchronization.
 * Each entry is a RaveSetting holding a type, a required flag, a default and validators, filled by
 * the static initializer and keyed by the lowercased key string. Writes go through set, which logs
 * once for a fallback key, checks the key exists, checks the text parses as the declared type and
 * runs every validator; only then does it store the value and notify the listeners registered for
 * that key. Reads go through get and the typed getters, which use the default while no value is
 * stored and convert the text on each call. Failures surface as the unchecked
 * RaveSettingException, and checkRequiredSettings and reset act on the whole registry at once.
 */
package co.midalor.sdk;

import android.text.TextUtils;

import co.midalor.sdk.internal.RaveSystemManager;
import co.midalor.util.logger.RaveLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class RaveSettings
{
    /**
     * Maps each lowercased key, primary or fallback, to its RaveSetting. A fallback entry points
     * at the same object as its primary, so a value set through either key is seen through both.
     */
    private static HashMap<String, RaveSetting> settings;
    /**
     * Holds the listener lists, keyed by lowercased key; addSettingListener resolves fallback keys
     * to their primary before storing.
     */
    private static HashMap<String, List<RaveSettingListener>> listeners;
    /**
     * Maps a lowercased fallback key to its primary key as registered. A key's presence here is
     * how legacyWarning decides a key is deprecated and how checkRequiredSettings skips fallback
     * entries.
     */
    private static HashMap<String, String> fallbackToPrimaryKeys;
    /**
     * Records which fallback keys have already logged a deprecation warning, so each warns at most
     * once per process; reset leaves it untouched.
     */
    private static HashMap<String, Boolean> warnedFallback;

    /**
     * Registers a setting under its lowercased key and, when fallbackKey is non-null, also under
     * the lowercased fallback, recording the mapping so that later use of the old name logs a
     * warning. Registering an existing key again replaces its RaveSetting, which drops any stored
     * value.
     */
    public static void addSetting(String key, String fallbackKey, RaveSetting setting)
    {
        settings.put(key.toLowerCase(), setting);
        if (fallbackKey != null)
        {
            settings.put(fallbackKey.toLowerCase(), setting);
            fallbackToPrimaryKeys.put(fallbackKey.toLowerCase(), key);
        }
    }

    /**
     * Aliases an already registered key under another name without lowercasing either one. Both
     * arguments therefore need to be in lowercased form already, because settings.get(key) is a
     * plain map lookup.
     */
    private static void addExtraFallback(String key, String fallbackKey)
    {
        RaveSetting setting = settings.get(key);
        settings.put(fallbackKey, setting);
        fallbackToPrimaryKeys.put(fallbackKey, key);
    }

    /**
     * Logs the first time a fallback key is used. Primary keys and unknown keys have no entry in
     * fallbackToPrimaryKeys, so they pass without output; this runs before checkExistance, so an
     * unknown key only fails afterwards.
     */
    private static void legacyWarning(String key)
    {
        String primaryKey = fallbackToPrimaryKeys.get(key.toLowerCase());
        if (primaryKey != null && !Boolean.TRUE.equals(warnedFallback.get(key.toLowerCase())))
        {
            warnedFallback.put(key.toLowerCase(), true);
            RaveLog.w("RaveSettings", "Found deprecated key " + key + ", please use " + primaryKey + " instead");
        }
    }

    /**
     * Stores a raw string value. For a non-null value, checkType runs before validate, so a
     * validator that parses the text, such as NumericRangeValidator, only ever sees a value of the
     * declared type. If any check throws, nothing is stored and no listener is called.
     */
    public static void set(String key, String value) throws RaveSettingException
    {
        legacyWarning(key);
        checkExistance(key);
        RaveSetting setting = settings.get(key.toLowerCase());
        
        // Null clears the stored value so that reads fall back to the default, and listeners
        // receive that default rather than null. This path skips checkType and every validator, so
        // PostInitValidator and UnsupportedSettingValidator never block clearing an optional
        // setting.
        if (value == null)
        {
            if (setting.isRequired())
            {
                throw createRequiredSettingNullException(key);
            }
            setting._value = null;
            fireSettingChange(key, setting.getDefaultValue());
        }
        else
        {
            checkType(key, value);
            validate(key, value);
            // The value is stored only after both checks pass, so a rejected value leaves the
            // previous one in place.
            setting._value = value;
            fireSettingChange(key, value);
        }
    }

    /**
     * Typed setter for BOOLEAN settings. Boolean.toString only yields "true" or "false", which
     * checkType always accepts, so the value goes straight to the validators and PostInitValidator
     * still applies.
     */
    public static void set(String key, boolean value) throws RaveSettingException
    {
        legacyWarning(key);
        checkExistance(key);
        RaveSetting setting = settings.get(key.toLowerCase());

        if (setting.getType() != SettingType.BOOLEAN)
        {
            throw createInvalidTypeGetException(key, "boolean");
        }

        String stringValue = Boolean.toString(value);
        validate(key, stringValue);
        setting._value = stringValue;
        fireSettingChange(key, stringValue);
    }

    /**
     * Accepts INTEGER settings and also BOOLEAN ones, storing the decimal text, for example -5
     * becomes "-5". On a BOOLEAN setting, 1 and 0 read back through getAsBoolean as true and
     * false, while a value such as 2 is stored and makes getAsBoolean throw.
     */
    public static void set(String key, int value) throws RaveSettingException
    {
        legacyWarning(key);
        checkExistance(key);
        RaveSetting setting = settings.get(key.toLowerCase());

        if (setting.getType() != SettingType.INTEGER && setting.getType() != SettingType.BOOLEAN)
        {
            throw createInvalidTypeGetException(key, "integer");
        }
        
        String stringValue = Integer.toString(value);
        validate(key, stringValue);
        setting._value = stringValue;
        fireSettingChange(key, stringValue);
    }

    /**
     * Returns the stored text or, while nothing is stored, the default. The default may itself be
     * null, for example for General.ThirdPartySource. No type check is made, so this works for
     * every setting type.
     */
    public static String get(String key) throws RaveSettingException
    {
        checkExistance(key);
        RaveSetting setting = settings.get(key.toLowerCase());
        String value = setting._value;

        if (value == null)
        {
            return setting.getDefaultValue();
        }
        else
        {
            return value;
        }
    }

    /**
     * Reads a BOOLEAN setting, accepting true/yes/1 and false/no/0 in any letter case, the same
     * spellings checkType allows on the way in; a stored "YES" returns true. Any other text throws
     * the same type error as a key of the wrong type.
     */
    public static boolean getAsBoolean(String key) throws RaveSettingException
    {
        checkExistance(key);
        RaveSetting setting = settings.get(key.toLowerCase());

        if (setting.getType() != SettingType.BOOLEAN)
        {
            throw createInvalidTypeGetException(key, "boolean");
        }
        
        String value = setting._value;
        if (value == null)
        {
            value = setting.getDefaultValue(); 
        }
        
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("1"))
        {
            return true;
        }
        else if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no") || value.equalsIgnoreCase("0"))
        {
            return false;
        }
        else
        {
            throw createInvalidTypeGetException(key, "boolean");
        }
    }

    /**
     * Reads an INTEGER setting by parsing the stored value, or the default, on every call. BOOLEAN
     * settings are rejected here even though set(String, int) accepts them. For NetworkTimeout
     * with nothing stored, this returns 30000.
     */
    public static int getAsInteger(String key) throws RaveSettingException
    {
        checkExistance(key);
        RaveSetting setting = settings.get(key.toLowerCase());

        if (setting.getType() != SettingType.INTEGER)
        {
            throw createInvalidTypeGetException(key, "integer");
        }

        String value = setting._value;
        if (value == null)
        {
            value = setting.getDefaultValue();
        }

        try
        {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException ex)
        {
            throw createInvalidTypeGetException(key, "integer");
        }
    }

    /**
     * Splits a LIST setting at commas and trims each item, returning a new list on each call.
     * StringTokenizer drops empty tokens, so "a,,b" gives [a, b], but "a, ,b" gives [a, "", b].
     * The Facebook.ContactSyncLists default gives [global._friend, global._follow].
     */
    public static List<String> getAsList(String key) throws RaveSettingException
    {
        checkExistance(key);
        RaveSetting setting = settings.get(key.toLowerCase());

        if (setting.getType() != SettingType.LIST)
        {
            throw createInvalidTypeGetException(key, "list");
        }

        String value = setting._value;
        if (value == null)
        {
            value = setting.getDefaultValue();
        }
        
        // A setting with no stored value and no default, such as the DataMirror lists, returns
        // null rather than an empty list. An empty stored string returns an empty list.
        if (value == null) return null;

        StringTokenizer tokenizer = new StringTokenizer(value, ",");
        List<String> splitItems = new ArrayList<String>();

        while (tokenizer.hasMoreTokens())
        {
            splitItems.add(tokenizer.nextToken().trim());
        }

        return splitItems;
    }

    /**
     * True only when a value was explicitly stored; a setting that is reading its default counts
     * as unset.
     */
    public static boolean isSet(String key) throws RaveSettingException
    {
        checkExistance(key);
        return settings.get(key.toLowerCase())._value != null;
    }
    
    /**
     * Unlike the other accessors, this reports an unknown key as false instead of throwing.
     */
    public static boolean isKnownSetting(String key) throws RaveSettingException
    {
        return settings.containsKey(key.toLowerCase());
    }

    /**
     * Throws for the first required setting, in HashMap iteration order, that has no stored value;
     * defaults do not satisfy the check. As registered, General.ApplicationID and
     * General.ServerURL are required and have no default, so both must be set before this passes.
     */
    public static void checkRequiredSettings() throws RaveSettingException
    {
        // Iterates the lowercased keys. Fallback entries share their primary's RaveSetting, so
        // skipping them loses nothing and keeps the error message on the primary name.
        for (String key : settings.keySet())
        {
            // Skip fallback keys
            if (fallbackToPrimaryKeys.containsKey(key)) continue;
            
            RaveSetting setting = settings.get(key);
            if (setting.isRequired() && setting._value == null)
            {
                throw createRequiredSettingMissingException(key);
            }
        }
    }

    /**
     * Adds a listener that will be called when the setting changes.
     * Warning: The listener will be called in the thread that changed the setting
     */
    public static void addSettingListener(String key, RaveSettingListener listener)
    {
        // Resolves a fallback key to its primary so that listeners added under either name land in
        // the same list.
        String primaryKey = fallbackToPrimaryKeys.get(key.toLowerCase());
        if (primaryKey != null && !primaryKey.isEmpty()) key = primaryKey;
        
        // Lists are created on first use. Adding the same listener twice registers it twice, and
        // it is then called twice per change.
        List<RaveSettingListener> list = listeners.get(key.toLowerCase());
        if (list == null)
        {
            list = new ArrayList<RaveSettingListener>();
            listeners.put(key.toLowerCase(), list);
        }
        list.add(listener);
    }

    public static void removeSettingListener(String key, RaveSettingListener listener)
    {
        String primaryKey = fallbackToPrimaryKeys.get(key.toLowerCase());
        if (primaryKey != null && !primaryKey.isEmpty()) key = primaryKey;

        List<RaveSettingListener> list = listeners.get(key.toLowerCase());
        // Removes one occurrence of the listener; an unknown key or a listener that is not
        // registered is ignored.
        if (list != null) list.remove(listener);
    }

    /**
     * The setters and getters call this first, so an unknown key fails with RaveSettingException
     * rather than a NullPointerException on the missing RaveSetting.
     */
    private static void checkExistance(String key) throws RaveSettingException
    {
        if (!settings.containsKey(key.toLowerCase()))
        {
            throw createUnrecognizedSettingException(key);
        }
    }

    /**
     * Checks that the text parses as the setting's declared type. BOOLEAN accepts the six
     * spellings getAsBoolean understands; INTEGER must pass Integer.parseInt, so "12a" and
     * "3000000000" both fail; STRING and LIST accept any text.
     */
    private static void checkType(String key, String value) throws RaveSettingException
    {
        RaveSetting setting = settings.get(key.toLowerCase());
        switch (setting.getType())
        {
            case BOOLEAN:
            {
                if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false") &&
                    !value.equalsIgnoreCase("yes") && !value.equalsIgnoreCase("no") &&
                    !value.equalsIgnoreCase("1") && !value.equalsIgnoreCase("0"))
                {
                    throw createInvalidTypeException(key, "boolean (true/false/yes/no)");
                }
                break;
            }
            case INTEGER:
            {
                try
                {
                    Integer.parseInt(value);
                }
                catch (NumberFormatException ex)
                {
                    throw createInvalidTypeException(key, "integer");
                }
                break;
            }
            case STRING:
            case LIST:
            {
                break;
            }
        }
    }

    /**
     * Runs the setting's validators in the order they were registered; the first one that throws
     * stops the rest. A setting registered without validators gets an empty varargs array, so the
     * loop does nothing.
     */
    private static void validate(String key, String value) throws RaveSettingException
    {
        RaveSetting setting = settings.get(key.toLowerCase());
        if (setting.getValidators() != null)
        {
            for (RaveSettingValidator validator : setting.getValidators())
            {
                validator.validate(key, value);
            }
        }
    }

    /**
     * These factories return the exception instead of throwing it, so each call site reads as a
     * single throw statement.
     */
    private static RaveSettingException createUnrecognizedSettingException(String key)
    {
        return new RaveSettingException("Unrecognized Setting \"" + key + "\"");
    }

    private static RaveSettingException createAlreadyInitializedException(String key)
    {
        return new RaveSettingException("Rave Setting \"" + key + "\" can only be made before Rave Social is initialized.");
    }
    
    private static RaveSettingException createInvalidTypeException(String key, String type)
    {
        return new RaveSettingException("Rave Setting \"" + key + "\" can only be set as \"" + type + "\"");
    }

    private static RaveSettingException createInvalidTypeGetException(String key, String type)
    {
        return new RaveSettingException("Rave Setting \"" + key + "\" is not of type \"" + type + "\"");
    }

    private static RaveSettingException createRequiredSettingMissingException(String key)
    {
        return new RaveSettingException("Required Rave Setting \"" + key + "\" is not set");
    }

    private static RaveSettingException createRequiredSettingNullException(String key)
    {
        return new RaveSettingException("Required Rave Setting \"" + key + "\" can not set to null");
    }

    /**
     * Produces messages such as: Invalid value "1800" for Rave Setting "..." - it must be between
     * 3600 and 86400 or 0 to disable.
     */
    private static RaveSettingException createValidationException(String key, String invalidValue, String expectedFormat)
    {
        return new RaveSettingException("Invalid value \"" + invalidValue
                + "\" for Rave Setting \"" + key + "\" - it must be " + expectedFormat);
    }

    private static RaveSettingException createUnsupportedSettingException(String key, String invalidValue)
    {
        return new RaveSettingException("Rave Setting \"" + key + "\" is no longer supported. " + invalidValue);
    }

    /**
     * Calls each listener in registration order with the value now in effect. A listener that
     * throws stops the later listeners, and the exception propagates out of set after the value
     * has already been stored.
     */
    private static void fireSettingChange(String key, String value)
    {
        List<RaveSettingListener> list = listeners.get(key.toLowerCase());
        if (list != null)
        {
            for (RaveSettingListener listener : list)
            {
                listener.onSettingChanged(key, value);
            }
        }
    }

    /**
     * Clears every stored value, so all reads fall back to defaults, and removes every listener.
     * The registrations themselves and the record of already-warned fallback keys remain.
     */
    public static void reset()
    {
        RaveLog.d("MidaLor", "Resetting Settings to defaults");
        for (RaveSetting setting : settings.values())
        {
            setting._value = null;
        }
        listeners.clear();
    }

    /**
     * Unchecked, so the throws clauses on the public methods are informational and callers are not
     * forced to catch.
     */
    public static class RaveSettingException extends RuntimeException
    {
        private static final long serialVersionUID = 3210731602089257136L;

        public RaveSettingException(String message)
        {
            super(message);
        }
    }
    
    public interface RaveSettingListener
    {
        void onSettingChanged(String key, String value);
    }

    /**
     * One registry entry: a fixed type, required flag, default and validators, plus the mutable
     * _value that the outer class reads and writes directly. A null _value means not set, which
     * makes reads use defaultValue.
     */
    public static class RaveSetting
    {
        private SettingType type;
        private boolean required;
        private String defaultValue;
        private String _value;
        private RaveSettingValidator[] validators;

        public RaveSetting(SettingType type, boolean required, String defaultValue, RaveSettingValidator ... validators)
        {
            this.type = type;
            this.required = required;
            this.defaultValue = defaultValue;
            this.validators = validators;
            this._value = null;
        }
        
        public SettingType getType()
        {
            return type;
        }

        public boolean isRequired()
        {
            return required;
        }

        public String getDefaultValue()
        {
            return defaultValue;
        }
        
        public RaveSettingValidator[] getValidators()
        {
            return validators;
        }
    }

    public interface RaveSettingValidator
    {
        void validate(String key, String value) throws RaveSettingException;
    }

    /**
     * Accepts integers in the inclusive range from min to max and, with the three-argument
     * constructor, also the single off value. With (0, 3600, 86400), 0 and 7200 pass and 1800
     * fails. Integer.parseInt here is not caught, which relies on checkType having already run.
     */
    public static class NumericRangeValidator implements RaveSettingValidator
    {
        private int min;
        private int max;
        private int off;
        private boolean offDefined;

        /**
         * The two-argument form has no off value; off = -1 is never consulted, because offDefined
         * stays false.
         */
        public NumericRangeValidator(int min, int max)
        {
            off = -1;
            offDefined = false;
            this.min = min;
            this.max = max;
        }

        public NumericRangeValidator(int off, int min, int max)
        {
            offDefined = true;
            this.off = off;
            this.min = min;
            this.max = max;
        }

        @Override
        public void validate(String key, String value) throws RaveSettingException
        {
            int i = Integer.parseInt(value);

            if (offDefined && off == i)
            {
                // This is valid
            }
            else if (i < min || i > max)
            {
                throw createValidationException(key, value, "between " + min + " and " + max + (offDefined ? " or " + off + " to disable " : ""));
            }
        }
    }

    /// Check to make sure this setting was not modified post initialization
    public static class PostInitValidator implements RaveSettingValidator
    {
        @Override
        public void validate(String key, String value) throws RaveSettingException
        {
            // Rejects any write once RaveSystemManager reports initialization, so these settings
            // keep their pre-init values for the rest of the process. Clearing with null skips
            // validators and is not blocked.
            if (RaveSystemManager.isInitializedInternal())
            {
                throw createAlreadyInitializedException(key);
            }
        }
    }

    /**
     * Accepts the value if it equals any allowed value ignoring case, so "WARN" passes for
     * LogLevel; the stored text keeps the caller's letter case.
     */
    public static class StringArrayValidator implements RaveSettingValidator
    {
        private String[] _validValues;

        public StringArrayValidator(String ... validValues)
        {
            _validValues = validValues;
        }

        @Override
        public void validate(String key, String value) throws RaveSettingException
        {
            // Check values case-insensitively
            for (String validValue : _validValues)
            {
                if (validValue.equalsIgnoreCase(value)) return;
            }

            // Builds the allowed list for the message, comma-separated, for example quiet, error,
            // warn, info, verbose, debug.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < _validValues.length; i++)
            {
                if (i > 0) sb.append(", ");
                sb.append(_validValues[i]);
            }

            throw createValidationException(key, value, sb.toString());
        }
    }

    public static class RaveServerDomainValidator implements RaveSettingValidator
    {
        @Override
        public void validate(String key, String value) throws RaveSettingException
        {
            URL url;

            try
            {
                url = new URL(value);
            }
            catch (MalformedURLException e)
            {
                throw createValidationException(key, value, "a valid URL");
            }

            String host = url.getHost();
            if (!host.endsWith("rave-eng.com") &&
                !host.endsWith("rave-api.com") &&
                !host.endsWith("localhost") &&
                !host.equals("127.0.0.1"))
            {
                RaveLog.e("MidaLor", "The Rave Server URL [" + value + "] is not using a recognized server domain");
            }
        }
    }

    public static class URLValidator implements RaveSettingValidator
    {
        private boolean requireSSL;
        private boolean allowEndingSlash;
        public URLValidator(boolean requireSSL, boolean allowEndingSlash)
        {
            this.requireSSL = requireSSL;
            this.allowEndingSlash = allowEndingSlash;
        }

        @Override
        public void validate(String key, String value) throws RaveSettingException
        {
            URL url;
            try
            {
                url = new URL(value);
            }
            catch (MalformedURLException e)
            {
                throw createValidationException(key, value, "a valid URL");
            }

            String host = url.getHost();
            if (this.requireSSL && !value.toLowerCase(Locale.US).startsWith("https") && !host.equals("127.0.0.1"))
            {
                throw createValidationException(key, value, "a valid URL starting with https");
            }

            if (value!=null && value.length()>0) {
                if ((!this.allowEndingSlash) && value.charAt(value.length()-1)=='/') {
                    throw createValidationException(key, value, "a valid URL not ending in /");
                }
            }
        }
    }

    /**
     * Accepts exactly 32 lowercase hexadecimal characters, a UUID without hyphens. The
     * 36-character hyphenated form fails the length check, and uppercase A to F fails the pattern.
     */
    public static class UUIDValidator implements RaveSettingValidator
    {
        @Override
        public void validate(String key, String value) throws RaveSettingException
        {
            if (value.length() != 32)
            {
                throw createValidationException(key, value, "a valid UUID length");
            }
            else if (!value.matches("[0-9a-f]*"))
            {
                throw createValidationException(key, value, "hexadecimal");
            }
        }
    }
    
    /**
     * The declared type controls which text checkType accepts and which typed getter may read the
     * setting.
     */
    public enum SettingType
    {
        STRING,
        BOOLEAN,
        INTEGER,
        LIST
    }

    /**
     * Builds keys as "RaveSettings.<simple class name>.<name>", for example
     * RaveSettings.General.ServerURL. Lookups lowercase the key, so callers may pass it in any
     * letter case.
     */
    private static class KeyGenerator
    {
        public static String keyPath(Class<?> cls, String name)
        {
            return "RaveSettings." + cls.getSimpleName() + "." + name;
        }
    }

    /**
     * Key constants, each built through keyPath when this class initializes. The registry's static
     * block reads these fields, which triggers that initialization before registration.
     */
    public static final class General
    {
        public static final String ApplicationID = keyPath("ApplicationID");
        public static final String ServerURL = keyPath("ServerURL");
        public static final String AutoSyncInterval = keyPath("AutoSyncInterval");
        public static final String AutoGuestLogin = keyPath("AutoGuestLogin");
        public static final String AutoCrossAppLogin = keyPath("AutoCrossAppLogin");
        public static final String LogLevel = keyPath("LogLevel");
        public static final String AllowForceDisconnect = keyPath("AllowForceDisconnect");
        public static final String AutoInstallConfigUpdates = keyPath("AutoInstallConfigUpdates");
        public static final String NetworkTimeout = keyPath("NetworkTimeout");
        public static final String ConfigUpdateInterval = keyPath("ConfigUpdateInterval");
        public static final String ThirdPartySource = keyPath("ThirdPartySource");
        public static final String DefaultResourcesPath = keyPath("DefaultResourcesPath");
        public static final String AutoSendGiftOnGrantedRequest = keyPath("AutoSendGiftOnGrantedRequest");
        public static final String SceneServerHost = keyPath("SceneServerHost");
        public static final String AutoSyncFriends = keyPath("AutoSyncFriends");
        public static final String ContactsUpdateInterval = keyPath("ContactsUpdateInterval");
        public static final String CALMode = keyPath("CALMode");

        protected static String keyPath(String name)
        {
            return KeyGenerator.keyPath(General.class, name);
        }
    }

    public static final class WelcomeBackToast
    {
        public static final String ShowOnAppStartup = keyPath("ShowOnAppStartup");
        public static final String ShowOnAuthentication = keyPath("ShowOnAuthentication");
        public static final String ShowOnPersonalization = keyPath("ShowOnPersonalization");

        protected static String keyPath(String name)
        {
            return KeyGenerator.keyPath(WelcomeBackToast.class, name);
        }
    }

    public static final class UI
    {
        public static final String HidesRaveElements = keyPath("HidesRaveElements");

        protected static String keyPath(String name)
        {
            return KeyGenerator.keyPath(UI.class, name);
        }
    }

    /**
     * ApplicationId here differs from General.ApplicationID in its group segment, so the two full
     * paths stay distinct even after lowercasing.
     */
    public static final class Facebook
    {
        public static final String AppEventsEnabled = keyPath("AppEventsEnabled");
        public static final String ApplicationId = keyPath("ApplicationId");
        public static final String ReadPermissions = keyPath("ReadPermissions");
        public static final String AlwaysUseLiveContacts = keyPath("AlwaysUseLiveContacts");
        public static final String AppInviteURL = keyPath("AppInviteURL");
        public static final String ContactSyncLists = keyPath("ContactSyncLists");

        protected static String keyPath(String name)
        {
            return KeyGenerator.keyPath(Facebook.class, name);
        }
    }

    public static final class Google
    {
        public static final String ClientID = keyPath("ClientID");
        public static final String BackendClientID = keyPath("BackendClientID");
        public static final String ReadPermissions = keyPath("ReadPermissions");
        public static final String ContactSyncLists = keyPath("ContactSyncLists");

        protected static String keyPath(String name)
        {
            return KeyGenerator.keyPath(Google.class, name);
        }
    }

    public static final class Phonebook
    {
        public static final String ContactSyncLists = keyPath("ContactSyncLists");

        protected static final String keyPath(String name)
        {
            return KeyGenerator.keyPath(Phonebook.class, name);
        }
    }

    public static final class IOS
    {
        public static final String BundleName = keyPath("BundleName");
        public static final String InitGameCenterOnStartUp = keyPath("InitGameCenterOnStartUp");
        public static final String UseIDFAForDeviceID = keyPath("UseIDFAForDeviceID");

        protected static String keyPath(String name)
        {
            return KeyGenerator.keyPath(IOS.class, name);
        }
    }

    public static final class Android
    {
        public static final String UseDialogOverlay = keyPath("UseDialogOverlay");
        public static final String MergeAnonOnDeferredCAL = keyPath("MergeAnonOnDeferredCAL");
        public static final String SkipPermissionChecks = keyPath("SkipPermissionChecks");

        protected static String keyPath(String name)
        {
            return KeyGenerator.keyPath(Android.class, name);
        }
    }

    /**
     * Both keys are LIST settings registered with no default, so getAsList returns null until a
     * value is set.
     */
    public static final class DataMirror
    {
        public static final String Achievements = keyPath("Achievements");
        public static final String Leaderboards = keyPath("Leaderboards");

        protected static String keyPath(String name)
        {
            return KeyGenerator.keyPath(DataMirror.class, name);
        }
    }

    /**
     * Requires an exact, case-sensitive match with subscription or default, unlike
     * StringArrayValidator, so "Default" fails. The format text is appended after "it must be " in
     * the message.
     */
    public static class RaveCALTypeValidator implements RaveSettingValidator
    {
        public RaveCALTypeValidator()
        {
        }

        @Override
        public void validate(String key, String value) throws RaveSettingException
        {
            if(!value.equals("subscription") && !value.equals("default"))
            {
                throw createValidationException(key, value, "must be either 'subscription' or 'default'");
            }
        }
    }

    /**
     * Rejects every non-null write and puts the stored explanation in the message; set with null
     * skips validators and still clears the value.
     */
    public static class UnsupportedSettingValidator implements RaveSettingValidator
    {
        private String errorText;

        public UnsupportedSettingValidator(String errorText)
        {
            this.errorText = errorText;
        }

        @Override
        public void validate(String key, String value) throws RaveSettingException
        {
            throw createUnsupportedSettingException(key, errorText);
        }
    }

    /**
     * Only allows writing the value the setting already reads, stored or default, compared
     * ignoring case. A set that changes nothing passes; any change throws.
     */
    static class ReadOnlyValidator implements RaveSettingValidator
    {
        @Override
        public void validate(String key, String value) throws RaveSettingException
        {
            if (!RaveSettings.get(key).equalsIgnoreCase(value))
            {
                throw new RaveSettingException("RaveSetting " + key + " may not be modified");
            }
        }
    }

    /**
     * Creates the maps before any registration, because addSetting writes into them; that order
     * within this block is what makes the registrations below work.
     */
    static
    {
        settings = new HashMap<String, RaveSetting>();
        listeners = new HashMap<String, List<RaveSettingListener>>();
        fallbackToPrimaryKeys = new HashMap<String, String>();
        warnedFallback = new HashMap<String, Boolean>();

        //Init the base settings.
        addSetting(General.ApplicationID, null, new RaveSetting(SettingType.STRING, true, null, new UUIDValidator()));
        addSetting(General.ServerURL, null, new RaveSetting(SettingType.STRING, true, null, new URLValidator(true, true), new RaveServerDomainValidator()));
        // Accepts 0 in addition to 3600 through 86400; the default of 21600 lies inside that
        // range.
        addSetting(General.AutoSyncInterval, null, new RaveSetting(SettingType.INTEGER, false, "21600", new NumericRangeValidator(0, 3600, 86400)));
        addSetting(General.AutoGuestLogin, null, new RaveSetting(SettingType.BOOLEAN, false, "true", new PostInitValidator()));
        addSetting(General.AutoCrossAppLogin, null, new RaveSetting(SettingType.BOOLEAN, false, "true", new PostInitValidator()));
        addSetting(General.AutoInstallConfigUpdates, null, new RaveSetting(SettingType.BOOLEAN, false, "true"));
        addSetting(General.LogLevel, null, new RaveSetting(SettingType.STRING, false, "error", new StringArrayValidator("quiet", "error", "warn", "info", "verbose", "debug")));
        addSetting(General.AllowForceDisconnect, null, new RaveSetting(SettingType.BOOLEAN, false, "false"));
        // Two-argument range with no off value: any timeout from 0 to 60000 is accepted, with
        // 30000 as the default.
        addSetting(General.NetworkTimeout, null, new RaveSetting(SettingType.INTEGER, false, "30000", new NumericRangeValidator(0, 60000)));
        addSetting(General.ConfigUpdateInterval, null, new RaveSetting(SettingType.INTEGER, false, "21600", new NumericRangeValidator(0, 3600, 86400)));
        addSetting(General.ThirdPartySource, null, new RaveSetting(SettingType.STRING, false, null));
        addSetting(General.DefaultResourcesPath, null, new RaveSetting(SettingType.STRING, false, null));
        addSetting(General.AutoSendGiftOnGrantedRequest, null, new RaveSetting(SettingType.BOOLEAN, false, "true"));
        addSetting(General.SceneServerHost, null, new RaveSetting(SettingType.STRING, false, null));
        // LIST defaults are stored as comma-joined text, the same form that getAsList later
        // splits.
        addSetting(General.AutoSyncFriends, null, new RaveSetting(SettingType.LIST, false, TextUtils.join(",", Arrays.asList("Facebook", "Google", "Phonebook"))));

        addSetting(WelcomeBackToast.ShowOnAppStartup, null, new RaveSetting(SettingType.BOOLEAN, false, "true"));
        addSetting(WelcomeBackToast.ShowOnAuthentication, null, new RaveSetting(SettingType.BOOLEAN, false, "true"));
        addSetting(WelcomeBackToast.ShowOnPersonalization, null, new RaveSetting(SettingType.BOOLEAN, false, "true"));

        addSetting(UI.HidesRaveElements, null, new RaveSetting(SettingType.BOOLEAN, false, "false"));

        addSetting(Facebook.ApplicationId, null, new RaveSetting(SettingType.STRING, false, null));
        addSetting(Facebook.ReadPermissions, null, new RaveSetting(SettingType.STRING, false, "public_profile,email,user_friends"));
        addSetting(Facebook.AlwaysUseLiveContacts, null, new RaveSetting(SettingType.BOOLEAN, false, "false", new PostInitValidator()));
        addSetting(Facebook.AppInviteURL, null, new RaveSetting(SettingType.STRING, false, null));
        addSetting(Facebook.AppEventsEnabled, null, new RaveSetting(SettingType.BOOLEAN, false, "false", new PostInitValidator()));
        addSetting(Facebook.ContactSyncLists,null, new RaveSetting(SettingType.LIST, false, "global._friend,global._follow"));

        addSetting(Google.ClientID, null, new RaveSetting(SettingType.STRING, false, null));
        addSetting(Google.BackendClientID, null, new RaveSetting(SettingType.STRING, false, null));
        addSetting(Google.ReadPermissions, null, new RaveSetting(SettingType.LIST, false, TextUtils.join(",", Arrays.asList("contacts", "email"))));
        addSetting(Google.ContactSyncLists, null, new RaveSetting(SettingType.LIST, false, "global._friend,global._follow"));

        addSetting(Phonebook.ContactSyncLists, null, new RaveSetting(SettingType.LIST, false, "global._follow"));

        addSetting(IOS.InitGameCenterOnStartUp, null, new RaveSetting(SettingType.BOOLEAN, false, "false", new PostInitValidator()));
        addSetting(IOS.BundleName, null, new RaveSetting(SettingType.STRING, false, null));
        addSetting(IOS.UseIDFAForDeviceID, null, new RaveSetting(SettingType.BOOLEAN, false, "false"));

        addSetting(Android.UseDialogOverlay, null, new RaveSetting(SettingType.BOOLEAN, false, "true"));
        addSetting(Android.MergeAnonOnDeferredCAL, null, new RaveSetting(SettingType.BOOLEAN, false, "true"));
        addSetting(Android.SkipPermissionChecks, null, new RaveSetting(SettingType.BOOLEAN, false, "false"));

        addSetting(DataMirror.Achievements, null, new RaveSetting(SettingType.LIST, false, null));
        addSetting(DataMirror.Leaderboards, null, new RaveSetting(SettingType.LIST, false, null));

        addSetting(General.ContactsUpdateInterval, null, new RaveSetting(SettingType.INTEGER, false, "21600", new NumericRangeValidator(0, 3600, 86400)));
        addSetting(General.CALMode, null, new RaveSetting(SettingType.STRING, false, "default", new RaveCALTypeValidator()));
        
        // Seeds false for each fallback key. Every registration above passes a null fallback, so
        // the map is empty here and this adds nothing.
        for(String key : fallbackToPrimaryKeys.keySet())
        {
            warnedFallback.put(key, Boolean.FALSE);
        }
    }
}
