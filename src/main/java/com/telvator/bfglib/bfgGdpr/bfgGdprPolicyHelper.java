package com.telvator.bfglib.bfgGdpr;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgreporting.gdprReporting;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.config.Config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Static helper that keeps GDPR consent state in the private "gdpr" SharedPreferences file. It
 * stores a gdpr_id_<policyId> flag per completed policy, the last shown policy ID, the
 * consent-required flag, and the accepted and declined control lists as JSON array strings.
 */
public class bfgGdprPolicyHelper {
    private static final String TAG = bfgGdprPolicyHelper.class.getSimpleName();

    private static boolean sSettingsLoaded = false;

    private static boolean sModuleIsEnabled = true;
    private static boolean sUseSamplePolicies = false;
    private static boolean sUsingSamplePolicies = false;

    private static final String LAST_SHOWN_KEY = "gdpr_last_shown_policy";
    private static final String COMPLETED_KEY_PREFIX = "gdpr_id_";
    private static final String CONSENT_REQUIRED_KEY = "gdpr_consent_required";

    private static boolean sHasGivenFirstLaunchConsent = false;

    /**
     * Runs once per process. Later calls are no-ops even if the config changes. Until the first
     * call, the flags keep their field defaults: enabled true, sample policies false.
     */
    static void loadSettings()
    {
        if (sSettingsLoaded) {
            return;
        }

        sSettingsLoaded = true;

        // isGdprEnabled always returns true, so the module ends up enabled after loading.
        sModuleIsEnabled = isGdprEnabled();
        sUseSamplePolicies = Config.Companion.getInstance().getGdprConfig().getUseSamplePolicies();
        sUsingSamplePolicies = sUseSamplePolicies;
    }

    private static boolean isGdprEnabled()
    {
        bfgLog.debug(TAG, "Is Gdpr Enabled? true");
        return true;
    }

    static boolean moduleIsEnabled() {
        return sModuleIsEnabled;
    }

    static boolean moduleIsDisabled() { return !sModuleIsEnabled; }

    static boolean useSamplePolicies() { return sUseSamplePolicies; }

    /**
     * Gets the policy controls the user has accepted from the SharedPreferences.
     * If the GDPR module is disabled the default list of policy controls is returned.
     *
     * @return A list of policy controls that the user has accepted
     */
    public static ArrayList<String> getAcceptedPolicyControls() {
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.e(TAG, "Unable to load accepted policy controls - context is null");
            return new ArrayList<>();
        }

        // While disabled, stored choices are ignored and the fixed default list is returned. Every
        // path returns a new list, so callers may modify it.
        if (sModuleIsEnabled) {
            return loadPolicyControlsFromPrefs("gdpr_accepted_policy_controls");
        } else {
            return defaultThirdPartyAdvertisingPolicies();
        }
    }

    /**
     * Gets the policy controls the user has declined from the SharedPreferences.
     * If the GDPR module is disabled an empty list is returned.
     *
     * @return A list of policy controls that the user has declined
     */
    public static ArrayList<String> getDeclinedPolicyControls() {
        if (sModuleIsEnabled) {
            return loadPolicyControlsFromPrefs("gdpr_declined_policy_controls");
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Gets whether a specific policy control has been accepted
     *
     * @param control the policy control to check
     * @return true if the specific policy control has been accepted by the user
     */
    public static boolean didAcceptPolicyControl(String control) {
        return getAcceptedPolicyControls().contains(control);
    }

    /**
     * Gets whether a specific policy control has been declined
     *
     * @param control the policy control to check
     * @return true if the specific policy control has been declined by the user
     */
    public static boolean didDeclinePolicyControl(String control) {
        return getDeclinedPolicyControls().contains(control);
    }

    /**
     * Mark a policy ID represented in the Data Privacy Module as accepted.
     * This calls markPolicyAsAccepted(String policyId, ArrayList<String> policyControls, boolean shouldReport)
     * with reporting enabled.
     * <p>
     *
     * @package_private
     * @param policyId the policy ID
     * @param policyControls a list of policy controls that the user has accepted
     */
    static void markPolicyAsAccepted(String policyId, ArrayList<String> policyControls) {
        // Checks policyId before it becomes part of a preference key.
        if (bfgAssert.nullParameter(policyId, "policyId")) {
            return;
        }

        markPolicyAsAccepted(policyId, policyControls, true);
    }

    /**
     * Mark a policy ID represented in the Data Privacy Module as accepted.
     * This adds a value to the "gdpr" shared preferences using the COMPLETED_KEY_PREFIX prefix.
     * <p>
     *
     * @package_private
     * @param policyId the policy ID
     * @param policyControls a list of policy controls that the user has accepted
     * @param shouldReport determines if this event should be reported
     */
    static void markPolicyAsAccepted(String policyId, ArrayList<String> policyControls, boolean shouldReport) {
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.e(TAG, "Unable to save policy consent - context is null");
            return;
        }

        // Accepting and declining write the same completed flag. hasCompletedPolicy therefore
        // cannot tell the two apart; the control lists hold that difference.
        SharedPreferences.Editor editor = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit();
        editor.putBoolean(COMPLETED_KEY_PREFIX + policyId, true);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // The reads in markPolicyControls below already see this value.
        editor.apply();

        if (policyControls != null && !policyControls.isEmpty()) {
            markPolicyControls(policyControls, true);
        }

        if (shouldReport) {
            // Events for sample policies are never reported.
            if (!sUsingSamplePolicies) {
                gdprReporting.getInstance().reportEvent(policyId, "accepted");
            } else {
                bfgLog.debug(TAG, "Not reporting policy acceptance - using sample policies");
            }
        }
    }

    /**
     * Mark a policy ID represented in the Data Privacy Module as declined.
     * This calls markPolicyAsDeclined(String policyId, ArrayList<String> policyControls, boolean shouldReport)
     * with reporting enabled.
     * <p>
     *
     * @package_private
     * @param policyId the policy ID
     * @param policyControls a list of policy controls that the user has declined
     */
    static void markPolicyAsDeclined(String policyId, ArrayList<String> policyControls) {
        markPolicyAsDeclined(policyId, policyControls, true);
    }

    /**
     * Mark a policy ID represented in the Data Privacy Module as declined.
     * This adds a value to the "gdpr" shared preferences using the COMPLETED_KEY_PREFIX prefix.
     * <p>
     *
     * @package_private
     * @param policyId the policy ID
     * @param policyControls a list of policy controls that the user has declined
     * @param shouldReport determines if this event should be reported
     */
    static void markPolicyAsDeclined(String policyId, ArrayList<String> policyControls, boolean shouldReport) {
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.e(TAG, "Unable to save policy consent - context is null");
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit();
        // Same completed key as acceptance, so a later accept or decline of this ID leaves the
        // flag true.
        editor.putBoolean(COMPLETED_KEY_PREFIX + policyId, true);
        editor.apply();

        if (!policyControls.isEmpty()) {
            markPolicyControls(policyControls, false);
        }

        // Reports only when shouldReport is set and real policies are in use.
        if (shouldReport && !sUsingSamplePolicies) {
            gdprReporting.getInstance().reportEvent(policyId, "declined");
        } else {
            bfgLog.debug(TAG, "Not reporting policy rejection - using sample policies");
        }
    }

    /**
     * Moves a list of policy controls from one list to the other depending on their accepted/declined status
     * <p>
     * @param policyControls a list of policy controls to mark as accepted or declined
     * @param markAsAccepted determines if the list should be marked as accepted
     */
    static void markPolicyControls(ArrayList<String> policyControls, boolean markAsAccepted) {
        // Moves each control into the target list and out of the other one. With accepted [A],
        // declined [B, C] and [C, D] marked accepted, the result is accepted [A, C, D] and
        // declined [B]. A control already in the target list is not added again. Existing order is
        // kept and new controls are appended.
        ArrayList<String> newControls;
        ArrayList<String> oldControls;
        String newKey;
        String oldKey;

        // The lists come from the getters. While the module is disabled those are the default
        // accepted list and an empty declined list, and those are what get written back.
        if (markAsAccepted) {
            newControls = getAcceptedPolicyControls();
            oldControls = getDeclinedPolicyControls();
            newKey = "gdpr_accepted_policy_controls";
            oldKey = "gdpr_declined_policy_controls";
        } else {
            oldControls = getAcceptedPolicyControls();
            newControls = getDeclinedPolicyControls();
            oldKey = "gdpr_accepted_policy_controls";
            newKey = "gdpr_declined_policy_controls";
        }

        for (int i = 0; i < policyControls.size(); i++) {
            String policyControl = policyControls.get(i);

            // remove() is a no-op when the control is absent and drops only its first occurrence.
            oldControls.remove(policyControl);
            if (!newControls.contains(policyControl)) {
                newControls.add(policyControl);
            }
        }

        // Each list is saved with its own apply(), so the two keys are not written as one unit.
        savePolicyControlsToPrefs(newControls, newKey);
        savePolicyControlsToPrefs(oldControls, oldKey);
    }

    /**
     * Serializes the list of policy controls and saves it to the SharedPreferences
     * <p>
     * @param policyControls a list of policy controls to save
     * @param preferenceKey the policy control group to save
     */
    private static void savePolicyControlsToPrefs(ArrayList<String> policyControls, String preferenceKey) {
        // Stored as a JSON array string, for example ["A","B"].
        JSONArray jsonArray = new JSONArray();
        for (String control : policyControls) {
            jsonArray.put(control.toString());
        }

        // With no context nothing is written, and the caller is not told.
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.w(TAG, "Unable to save policy controls - context is null");
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit();
        editor.putString(preferenceKey, jsonArray.toString());
        editor.apply();
    }

    /**
     * Loads a serialized list of policy controls from the SharedPreferences and deserializes them
     * <p>
     * @param preferenceKey the policy control group to load
     * @return a list of deserialized policy controls
     */
    private static ArrayList<String> loadPolicyControlsFromPrefs(String preferenceKey) {
        ArrayList<String> policyControlsList = new ArrayList<>();

        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.e(TAG, "Unable to load policy controls - context is null");
            return policyControlsList;
        }

        // A missing key reads as "[]", so a list never saved comes back empty.
        String serializedList = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).getString(preferenceKey, "[]");

        try {
            JSONArray jsonArray = new JSONArray(serializedList);
            for (int i = 0;  i < jsonArray.length(); i++) {
                policyControlsList.add(jsonArray.getString(i));
            }
        }
        catch (JSONException e) {
            bfgLog.e(TAG, "Unable to parse serialized policy controls");
        }

        return policyControlsList;
    }

    /**
     * Sets the last policy ID represented in the Data Privacy Module as shown.
     * This adds to the "gdpr" shared preferences using the LAST_SHOWN_KEY key.
     * <p>
     *
     * @package_private
     * @param policyId the policy ID
     */
    static void markPolicyAsShown(String policyId) {
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.w(TAG, "Unable to save policy show - context is null");
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit();
        // Only the latest shown ID is kept. hasAnUncompletedPolicy compares against it.
        editor.putString(LAST_SHOWN_KEY, policyId);
        editor.apply();

        if (!sUsingSamplePolicies) {
            gdprReporting.getInstance().reportEvent(policyId, "shown");
        } else {
            bfgLog.debug(TAG, "Not reporting policy shown - using sample policies");
        }
    }

    /**
     * Get the application context, if one exists.
     * <p>
     * @package_private
     * @return Application context
     */
    static Context getApplicationContext() {
        // Returns null when bfgManager has no base context. Every caller here logs and falls back
        // to an empty or false result in that case.
        Context context = bfgManager.getBaseContext();
        Context appcontext = null;
        if (context != null) {
            appcontext = context.getApplicationContext();
        }
        return appcontext;
    }

    /**
     * Gets the last policy ID that was shown to the user.
     * This pulls from the "gdpr" shared preferences using the LAST_SHOWN_KEY key.
     * <p>
     *
     * @return the last policy ID shown.
     */
    static String getLastShownPolicyId() {
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.w(TAG, "Unable to get last shown policy ID - context is null");
            return null;
        }

        SharedPreferences preferences = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);
        // null when no policy has been shown yet.
        return preferences.getString(LAST_SHOWN_KEY, null);
    }

    /**
     * Has last shown ID been completed or not and returns a boolean.
     * <p>
     *
     * @return boolean.
     */
    static boolean hasAnUncompletedPolicy() {
        String lastShownPolicyId = getLastShownPolicyId();
        // Last shown "p1" with no gdpr_id_p1 flag gives true. No last shown ID, or no context,
        // gives false.
        return (lastShownPolicyId != null) && (hasCompletedPolicy(lastShownPolicyId) == false);
    }

    /**
     * Returns a boolean if we should try and grab data privacy information from the server and display if necessary.
     * On the first launch session consent is always required once.
     * <p>
     *
     * @return boolean.
     */
    static boolean isConsentRequired() {
        // On a first launch session this branch fires at most once per process, guarded by the
        // static flag. It also persists consent-required as true, so later calls read the stored
        // value. A disabled module skips straight to the stored flag.
        if (bfgAppUtils.isFirstLaunchSession() && !sHasGivenFirstLaunchConsent && moduleIsEnabled()) {
            sHasGivenFirstLaunchConsent = true;
            setConsentRequired(true);

            return true;
        }

        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.w(TAG, "Unable to check if consent is required - context is null");
            return false;
        }

        SharedPreferences sp = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);
        // Defaults to false when never set.
        return sp.getBoolean(CONSENT_REQUIRED_KEY, false);
    }

    /**
     * Sets whether or not consent from the user is required.
     * <p>
     *
     * @param required true if consent is required
     */
    static void setConsentRequired(boolean required) {
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.w(TAG, "Unable to set consent required - context is null");
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit();
        editor.putBoolean(CONSENT_REQUIRED_KEY, required);
        editor.apply();
    }

    /**
     * Clears all of the data privacy consents from the SharedPreferences.
     * <p>
     *
     */
    static void clearGdprConsents() {
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.w(TAG, "Unable to clear GDPR consents - context is null");
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit();
        // Removes every key in the "gdpr" file. That includes the consent-required flag and both
        // control lists, not only the per-policy flags.
        editor.clear().apply();
    }

    /**
     * Sets completed policies, policy controls and the last shown policy.
     * <p>
     *
     * @param completedIds list of completed policy IDs
     * @param acceptedControls list of accepted policy controls
     * @param declinedControls list of declined policy controls
     * @param lastShownPolicyId the ID of the last shown policy
     */
    static void setGdprConsents(Vector<String> completedIds, Vector<String> acceptedControls, Vector<String> declinedControls, String lastShownPolicyId) {
        // Only adds state. Completed IDs already stored are kept, and null arguments leave their
        // part untouched.
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.w(TAG, "Unable to set GDPR consents - context is null");
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit();

        // Set the policy completed statuses
        if (completedIds != null) {
            for (Iterator<String> iterator = completedIds.iterator(); iterator.hasNext();) {
                String id = iterator.next();
                editor.putBoolean(COMPLETED_KEY_PREFIX + id, true);
            }
        }

        // Set the last shown policy
        if (lastShownPolicyId != null) {
            editor.putString(LAST_SHOWN_KEY, lastShownPolicyId);
        }

        // Completed flags and last shown ID are applied before the control lists are merged
        // through markPolicyControls.
        editor.apply();

        // Accepted and declined policy controls are saved and serialized separately
        if (acceptedControls != null && !acceptedControls.isEmpty()) {
            // Accepted controls are marked before declined ones. A control present in both vectors
            // ends up declined.
            markControlsVector(acceptedControls, true);
        }
        if (declinedControls != null && !declinedControls.isEmpty()) {
            markControlsVector(declinedControls, false);
        }
    }

    /**
     * This marks a vector of accepted or declined policy controls.
     * <p>
     *
     * @param controls a vector of policy controls to mark as accepted or declined
     * @param markAsAccepted determines if the list of controls should be marked as accepted
     */
    private static void markControlsVector(Vector<String> controls, boolean markAsAccepted) {
        // Marking controls also removes them from the opposite list
        if (controls != null && !controls.isEmpty()) {
            // Copies into an ArrayList because markPolicyControls takes one. The vector itself is
            // not changed.
            markPolicyControls(new ArrayList<>(controls), markAsAccepted);
        }
    }

    /**
     * Returns whether the user has completed (accepted or declined) the given policy.
     * <p>
     *
     * @param policyId the policy ID
     * @return boolean.
     */
    private static boolean hasCompletedPolicy(String policyId) {
        // True for a policy that was either accepted or declined. False when no context is
        // available.
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.w(TAG, "Unable to check policy consent - context is null");
            return false;
        }

        return context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).getBoolean(COMPLETED_KEY_PREFIX + policyId, false);
    }

    /**
     * Takes in a list of policies and returns a filtered list of policies that have not been accepted or rejected by the user.
     * <p>
     *
     * @param policyList list of policies to verify if user completed proper data privacy consent
     * @return a list of policies that do not have consents set in the SharedPrefs
     */
    static Vector<bfgGdprConfig.bfgGdprPolicyConfig> getUncompletedPolicyList(ArrayList<bfgGdprConfig.bfgGdprPolicyConfig> policyList) {
        // Keeps input order. With no context every policy counts as uncompleted.
        Vector<bfgGdprConfig.bfgGdprPolicyConfig> outList = new Vector<>();
        for (bfgGdprConfig.bfgGdprPolicyConfig policy : policyList) {
            if (!hasCompletedPolicy(policy.id)) {
                outList.add(policy);
            }
        }

        return outList;
    }

    /**
     * Takes in a list of policies and returns true if any of the policies are optional
     * <p>
     *
     * @param policyList list of policies to check
     * @return true if any of the policies are optional
     */
    static boolean hasOptionalPolicies(ArrayList<bfgGdprConfig.bfgGdprPolicyConfig> policyList) {
        // Stops at the first optional policy. An empty list gives false.
        for (bfgGdprConfig.bfgGdprPolicyConfig policy : policyList) {
            if (policy.config.optional) {
                return true;
            }
        }
        return false;
    }

    /**
     * Default advertising policies used when the GDPR module is disabled
     * <p>
     *
     * @return a list containing THIRDPARTYTARGETEDADVERTISING
     */
    static ArrayList<String> defaultThirdPartyAdvertisingPolicies() {
        // Builds a new list on each call, so callers can modify the result freely.
        ArrayList<String> list = new ArrayList<>();
        list.add("THIRDPARTYTARGETEDADVERTISING");
        return list;
    }
}
