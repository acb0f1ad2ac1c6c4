/*
 * Parses a JSON array of consent-policy objects into bfgGdprPolicyConfig instances with Jackson,
 * validates each one, and keeps the accepted ones in array order. Parsing stops at the first
 * failure: an exception gives INVALID, while a failed validation, a missing "optional" key or a
 * repeated policy id gives UNCONFORMING. Policies accepted before the stop stay in mPolicyConfigs,
 * but mIsValid is true only when every entry was accepted. Policy objects serialize through custom
 * writeObject/readObject, which rebuild the transient linkified text on read.
 */
package com.telvator.bfglib.bfgGdpr;

import android.text.Spanned;
import android.text.util.Linkify;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.bfgutils.bfgViewUtils.bfgViewUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class bfgGdprConfig implements JsonValidator
{
    private static final String TAG = "bfgGdprConfig";

    static final int OK = 1;
    static final int INVALID = 2;
    static final int UNCONFORMING = 3;

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class bfgGdprPolicyConfig implements Serializable, JsonValidator {
        /**
         * Set by jsonIsValid. Field initializers do not run on deserialization, so a deserialized
         * instance holds 0 here until validated again.
         */
        public  transient
                int parseResultCode = INVALID;
        public  String id;
        public  String title;
        public  String languageCode;
        public  String policyText;
        public  transient
                Spanned spannedPolicyText;
        public  String instructionText;
        public  ArrayList<String> optInText;
        public  String acceptButtonText;
        public  String declineButtonText;
        public  String minimalAgeVerificationText;
        public  bfgGdprDialogConfig config;
        public  ArrayList<String> controls;

        /**
         * Writes the fields in a fixed order that readObject must read back in exactly the same
         * order. The transient parse code and spanned text are not written.
         */
        private void writeObject(ObjectOutputStream o) throws IOException
        {
            o.writeObject(id);
            o.writeObject(title);
            o.writeObject(languageCode);
            o.writeObject(policyText);
            o.writeObject(instructionText);
            o.writeObject(optInText);
            o.writeObject(acceptButtonText);
            o.writeObject(declineButtonText);
            o.writeObject(minimalAgeVerificationText);
            o.writeObject(config);
            o.writeObject(controls);
        }

        private void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException
        {
            id = (String)o.readObject();
            title = (String)o.readObject();
            languageCode = (String)o.readObject();
            policyText = (String)o.readObject();
            instructionText = (String)o.readObject();
            //noinspection unchecked
            optInText = (ArrayList<String>)o.readObject();
            acceptButtonText = (String)o.readObject();
            declineButtonText = (String)o.readObject();
            minimalAgeVerificationText = (String)o.readObject();
            config = (bfgGdprDialogConfig)o.readObject();
            //noinspection unchecked
            controls = (ArrayList<String>)o.readObject();

            // The spanned text is not serialized, so it is rebuilt from policyText here, just as
            // setValuesFromJson does after parsing.
            spannedPolicyText = bfgViewUtil.linkifyHtml(policyText, Linkify.WEB_URLS);
        }

        /**
         * Every failure sets parseResultCode to UNCONFORMING, and only a fully accepted policy
         * sets it to OK. The nested config is checked here too, so its minimalAge rule counts.
         */
        @Override
        public boolean jsonIsValid()
        {
            boolean valid = true;

            // Validate the bfgGdprPolicyConfig itself
            if (bfgTextUtils.isEmpty(id)
                || bfgTextUtils.isEmpty(title)
                || bfgTextUtils.isEmpty(policyText)
                || bfgTextUtils.isEmpty(acceptButtonText)
                || bfgTextUtils.isEmpty(instructionText)
                || optInText == null
                || controls == null
                || config == null
                || config.jsonIsValid() == false)
            {
                valid = false;
            }

            if (!valid) {
                parseResultCode = UNCONFORMING;
                return false;
            }

            // Every opt-in text must be non-empty
            for (String text : optInText)
            {
                if (bfgTextUtils.isEmpty(text))
                {
                    parseResultCode = UNCONFORMING;
                    return false;
                }
            }

            // Rules for optional policies: a decline button text and at least one non-empty
            // control are needed. For example, controls ["", "x"] pass, while ["", ""] end with
            // valid false and UNCONFORMING.
            if (config.optional)
            {
                if (!bfgTextUtils.isEmpty(declineButtonText) && !controls.isEmpty())
                {
                    parseResultCode = UNCONFORMING;
                    valid = false;
                    for (String controlStr : controls)
                    {
                        if (!bfgTextUtils.isEmpty(controlStr))
                        {
                            valid = true;
                            parseResultCode = OK;
                            break;
                        }
                    }
                }
                else
                {
                    parseResultCode = UNCONFORMING;
                    return false;
                }
            }
            else if (!bfgTextUtils.isEmpty(declineButtonText) || !controls.isEmpty())
            {
                parseResultCode = UNCONFORMING;
                return false;
            }

            // Age verification needs both a positive minimalAge (checked in the nested config) and
            // the text shown for it.
            if (config.ageVerification && bfgTextUtils.isEmpty(minimalAgeVerificationText))
            {
                parseResultCode = UNCONFORMING;
                return false;
            }

            parseResultCode = valid ? OK : UNCONFORMING;
            return valid;
        }

        int getLastParseResultCode() {
            return parseResultCode;
        }
    }

    /**
     * The optional flag is read by bfgGdprPolicyConfig.jsonIsValid to choose which rule set the
     * policy must meet.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class bfgGdprDialogConfig implements Serializable, JsonValidator
    {
        public  boolean ageVerification;
        public  int minimalAge;
        public  boolean optional;
        public  String placementEvent;
        public  String userGroup;

        public  transient
                int parseResultCode = OK;

        /**
         * The only rule is that age verification needs a minimalAge of at least 1. Other fields
         * may be absent.
         */
        @Override
        public boolean jsonIsValid()
        {
            if (ageVerification && minimalAge <= 0) {
                parseResultCode = UNCONFORMING;
                return false;
            }

            return true;
        }

        int getLastParseResultCode() {
            return parseResultCode;
        }
    }

    private boolean mIsValid = false;
    /**
     * Not reset at the start of setValuesFromJson, so it keeps the last duplicate found until
     * getDuplicatePolicyId is called with clear set.
     */
    private String mDuplicatePolicyId = null;
    final ArrayList<bfgGdprPolicyConfig> mPolicyConfigs = new ArrayList<>();

    /**
     * Leaves the instance invalid and empty until setValuesFromJson is called.
     */
    public bfgGdprConfig() {}

    public bfgGdprConfig(final JSONArray configJsonArray)
    {
        setValuesFromJson(configJsonArray);
    }

    /**
     * A malformed string leaves the instance invalid with no policies. The result code is dropped,
     * so only isValid tells the outcome.
     */
    public bfgGdprConfig(String configJson)
    {
        fromJson(configJson);
    }

    boolean isValid() { return mIsValid; }

    ArrayList<bfgGdprPolicyConfig> getPolicyConfigs() { return mPolicyConfigs; }

    @Override
    public boolean jsonIsValid() { return isValid(); }

    /**
     *
     * @param configJsonArray array of GDPR policy configs
     * @return integer result code:
     *  OK: if the config parsed without any errors and no warnings
     *  INVALID: if a policy could not be parsed; parsing stops there
     *  UNCONFORMING: if the parsed config doesn't meet the requirements.
     */
    int setValuesFromJson(final JSONArray configJsonArray)
    {
        // Cleared so repeated calls do not add to earlier results. An empty array leaves the list
        // empty and returns OK with mIsValid true.
        mPolicyConfigs.clear();
        int resultCode = OK;
        boolean parsedAll = true;

        ArrayList<String> knownPolicyIds = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();
        for (int i = 0; i < configJsonArray.length(); ++i)
        {
            try
            {
                JSONObject gdprPolicyConfigJson = configJsonArray.getJSONObject(i);
                bfgGdprPolicyConfig config = mapper.readValue(
                        gdprPolicyConfigJson.toString(),
                        bfgGdprPolicyConfig.class);

                // Jackson leaves an absent boolean as false, so only the raw JSON can tell a
                // missing "optional" key from false. If "config" is absent, jsonIsValid already
                // failed and this lookup is never reached.
                if (config.jsonIsValid()
                        && gdprPolicyConfigJson.getJSONObject("config")
                                               .has("optional"))
                {
                    String id = config.id;
                    // The first policy with an id is kept. A later one with the same id stops
                    // parsing and records that id.
                    if (!knownPolicyIds.contains(id))
                    {
                        knownPolicyIds.add(id);
                        config.spannedPolicyText = bfgViewUtil.linkifyHtml(config.policyText, Linkify.WEB_URLS);
                        mPolicyConfigs.add(config);
                    }
                    else
                    {
                        bfgLog.e(TAG, "Received multiple GDPR policies with the same policy ID. Failed policy requirements.");
                        mDuplicatePolicyId = id;
                        resultCode = UNCONFORMING;
                        parsedAll = false;
                        break;
                    }
                }
                else
                {
                    bfgLog.e(TAG, String.format(Locale.US, "Unable to parse GDPR policy #%d - aborting", i));
                    resultCode = UNCONFORMING;
                    parsedAll = false;
                    break;
                }
            }
            catch (Exception ex)
            {
                // Covers a non-object array element, Jackson mapping errors and any runtime error
                // in validation or linkifying. All of them count as INVALID rather than
                // UNCONFORMING.
                bfgLog.e(TAG, String.format(Locale.US, "Unable to parse GDPR policy #%d - aborting", i));
                resultCode = INVALID;
                parsedAll = false;
                break;
            }
        }

        // Valid only when every policy was accepted
        mIsValid = parsedAll;

        return resultCode;
    }

    private boolean fromJson(String json)
    {
        try
        {
            setValuesFromJson(new JSONArray(json));
        }
        catch (JSONException ex)
        {
            bfgLog.e(TAG, "Unable to parse GDPR config");
            mIsValid = false;
        }

        return mIsValid;
    }

    /**
     * Returns the id recorded by the last duplicate. When clear is set, it also forgets it, so the
     * next call returns null until another duplicate is parsed.
     */
    protected String getDuplicatePolicyId(boolean clear)
    {
        String curDpId = mDuplicatePolicyId;
        if (clear)
        {
            mDuplicatePolicyId = null;
        }
        return curDpId;
    }
}
