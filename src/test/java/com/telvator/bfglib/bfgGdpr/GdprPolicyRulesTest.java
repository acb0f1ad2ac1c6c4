/*
 * Tests bfgGdprConfig's parsing of policy JSON and bfgGdprPolicyHelper's record of answers. policy
 * builds one policy object with every field these tests feed the parser, and parse passes a list
 * of them to setValuesFromJson, whose result code (OK, UNCONFORMING or INVALID) each test checks,
 * often alongside isValid. The rules checked are: optional policies need decline text and a
 * control while mandatory ones have neither; "optional" must be stated; age verification needs a
 * minimal age above zero and its text; ids must be unique; controls must be an array. The last
 * test marks answers through the helper and expects only unanswered policies back, in input order.
 */
package com.telvator.bfglib.bfgGdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GdprPolicyRulesTest {

    /**
     * Age verification is off and minimalAge is 0 unless a test changes them; controls becomes a
     * JSON array of the given strings, empty when none are given.
     */
    private static JSONObject policy(String id, boolean optional, String decline, String... controls) throws Exception {
        JSONObject config = new JSONObject().put("ageVerification", false).put("minimalAge", 0).put("optional", optional);
        return new JSONObject().put("id", id).put("title", "Title").put("policyText", "<b>Text</b>")
                .put("instructionText", "Read it").put("optInText", new JSONArray()).put("acceptButtonText", "Accept")
                .put("declineButtonText", decline).put("controls", new JSONArray(controls)).put("config", config);
    }

    /**
     * A config is reused across calls within a test; the asserts show isValid follows the latest
     * parse, not any earlier one.
     */
    private static int parse(bfgGdprConfig config, JSONObject... policies) {
        return config.setValuesFromJson(new JSONArray(java.util.Arrays.asList(policies)));
    }

    @Test
    public void theSamplePoliciesParseAsAValidList() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.sample_policies)) {
            bfgGdprConfig config = new bfgGdprConfig(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(config.isValid());
            assertEquals(2, config.getPolicyConfigs().size());
            // The second sample policy is the one with age verification on.
            assertTrue(config.getPolicyConfigs().get(1).config.ageVerification);
        }
    }

    @Test
    public void optionalPoliciesNeedDeclineTextAndAControlWhileMandatoryOnesHaveNeither() throws Exception {
        bfgGdprConfig config = new bfgGdprConfig();
        // A mandatory policy with empty decline text and no controls, and an optional one with
        // "No" and the ADS control: both conform.
        assertEquals(bfgGdprConfig.OK, parse(config, policy("mandatory", false, ""), policy("optional", true, "No", "ADS")));
        assertTrue(config.isValid());

        // Optional without decline text.
        assertEquals(bfgGdprConfig.UNCONFORMING, parse(config, policy("p", true, "", "ADS")));
        // Optional whose only control is the empty string: that counts as no control.
        assertEquals(bfgGdprConfig.UNCONFORMING, parse(config, policy("p", true, "No", "")));
        // Mandatory with decline text.
        assertEquals(bfgGdprConfig.UNCONFORMING, parse(config, policy("p", false, "No")));
        // Mandatory with a control.
        assertEquals(bfgGdprConfig.UNCONFORMING, parse(config, policy("p", false, "", "ADS")));
        // A failed parse leaves the config invalid even though an earlier parse on it returned OK.
        assertFalse(config.isValid());

        // "optional" must be stated: a policy without it stops the parse as failing the requirements.
        JSONObject unstated = policy("unstated", false, "");
        unstated.getJSONObject("config").remove("optional");
        // The first policy conforms; the second, lacking "optional", makes the whole parse
        // UNCONFORMING.
        assertEquals(bfgGdprConfig.UNCONFORMING, parse(config, policy("first", false, ""), unstated));
        assertFalse(config.isValid());
    }

    @Test
    public void ageVerificationNeedsAMinimalAgeAndItsText() throws Exception {
        bfgGdprConfig config = new bfgGdprConfig();
        JSONObject aged = policy("aged", true, "No", "ADS");
        aged.getJSONObject("config").put("ageVerification", true).put("minimalAge", 16);
        // Minimal age 16 but no minimalAgeVerificationText.
        assertEquals(bfgGdprConfig.UNCONFORMING, parse(config, aged));

        aged.put("minimalAgeVerificationText", "Pick your birth year");
        // With the text present, the same policy conforms.
        assertEquals(bfgGdprConfig.OK, parse(config, aged));

        aged.getJSONObject("config").put("minimalAge", 0);
        // Text present but minimal age 0: rejected again.
        assertEquals(bfgGdprConfig.UNCONFORMING, parse(config, aged));
    }

    @Test
    public void repeatedIdsFailTheRequirementsAndWrongTypesAreInvalid() throws Exception {
        bfgGdprConfig config = new bfgGdprConfig();
        assertEquals(bfgGdprConfig.UNCONFORMING, parse(config, policy("same", false, ""), policy("same", false, "")));
        // The repeated id is reported, and only one policy of that id is kept.
        assertEquals("same", config.getDuplicatePolicyId(true));
        assertEquals(1, config.getPolicyConfigs().size());

        // controls as a string instead of an array is a type error: INVALID, a separate code from
        // UNCONFORMING.
        assertEquals(bfgGdprConfig.INVALID, parse(config, policy("typed", false, "").put("controls", "ADS")));
        assertFalse(config.isValid());
    }

    @Test
    public void onlyPoliciesNeitherAcceptedNorDeclinedRemainInTheirOrder() throws Exception {
        // The helper's answers are recorded only after the shared manager is initialized on a
        // started activity and the main looper has run what that posted.
        Activity game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        bfgManager.initializeWithActivity(game, null);
        ShadowLooper.idleMainLooper();
        bfgGdprConfig config = new bfgGdprConfig();
        parse(config, policy("first", false, ""), policy("accepted", false, ""), policy("declined", true, "No", "ADS"), policy("last", false, ""));
        bfgGdprPolicyHelper.markPolicyAsAccepted("accepted", new ArrayList<String>(), false);
        // The declined policy carries the ADS control, checked by didDeclinePolicyControl below.
        bfgGdprPolicyHelper.markPolicyAsDeclined("declined", new ArrayList<>(Arrays.asList("ADS")), false);

        List<String> ids = new ArrayList<>();
        for (bfgGdprConfig.bfgGdprPolicyConfig policy : bfgGdprPolicyHelper.getUncompletedPolicyList(config.getPolicyConfigs())) {
            ids.add(policy.id);
        }
        // The accepted and the declined policy are both dropped; the remaining two keep their
        // input order.
        assertEquals(Arrays.asList("first", "last"), ids);
        assertTrue(bfgGdprPolicyHelper.didDeclinePolicyControl("ADS"));
    }
}
