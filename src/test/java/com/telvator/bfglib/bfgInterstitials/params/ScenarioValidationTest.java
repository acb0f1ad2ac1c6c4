/*
 * Parses scenario JSON with Gson into bfgInterstitialScenarioParam and checks jsonIsValid and
 * allAssets. SCENARIO is a valid base, and each rejection case changes one part of it by string
 * replacement.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScenarioValidationTest {

    /**
     * o1 has HDL and HDP assets, and its HDL button triggers close; o2 reuses o1's HDP image; the
     * three transitions are start, next from o1 to o2, and close from o1.
     */
    private static final String SCENARIO = "{\"language\":\"en\",\"id\":\"s1\",\"payload\":\"coins\","
            + "\"overlays\":[{\"id\":\"o1\",\"assets\":{"
            + "\"HDL\":{\"url\":\"http://h/l.png\",\"buttons\":[{\"transitionId\":\"close\",\"x\":0,\"y\":0,\"width\":10,\"height\":10}]},"
            + "\"HDP\":{\"url\":\"http://h/p.png\"}}},"
            + "{\"id\":\"o2\",\"assets\":{\"HDP\":{\"url\":\"http://h/p.png\"}}}],"
            + "\"transitions\":[{\"type\":\"SCENARIO_START\",\"id\":\"start\",\"immutableId\":\"i0\",\"toOverlayId\":\"o1\"},"
            + "{\"type\":\"TRIGGER_OVERLAY\",\"id\":\"next\",\"immutableId\":\"i1\",\"fromOverlayId\":\"o1\",\"toOverlayId\":\"o2\"},"
            + "{\"type\":\"HARD_CLOSE\",\"id\":\"close\",\"immutableId\":\"i2\",\"fromOverlayId\":\"o1\"}]}";

    private static bfgInterstitialScenarioParam scenario(String json) {
        return new Gson().fromJson(json, bfgInterstitialScenarioParam.class);
    }

    @Test
    public void aScenarioOfOverlaysJoinedByTransitionsIsValidAndListsEachImageOnce() {
        bfgInterstitialScenarioParam scenario = scenario(SCENARIO);
        assertTrue(scenario.jsonIsValid());
        // Two URLs, not three: the HDP image used by both overlays appears once, after the HDL
        // one.
        assertEquals(new ArrayList<>(Arrays.asList("http://h/l.png", "http://h/p.png")), new ArrayList<>(scenario.allAssets()));
    }

    @Test
    public void referencesToMissingOverlaysOrTransitionsAndBadPartsAreRejected() {
        // next now leads to o9, which no overlay has.
        assertFalse(scenario(SCENARIO.replace("\"toOverlayId\":\"o2\"", "\"toOverlayId\":\"o9\"")).jsonIsValid());
        // The button now names a transition id that does not exist.
        assertFalse(scenario(SCENARIO.replace("\"transitionId\":\"close\"", "\"transitionId\":\"gone\"")).jsonIsValid());
        // Transition types are matched as written, so lower case is rejected.
        assertFalse(scenario(SCENARIO.replace("HARD_CLOSE", "hard_close")).jsonIsValid());
        // Two transitions share the id start.
        assertFalse(scenario(SCENARIO.replace("\"id\":\"next\"", "\"id\":\"start\"")).jsonIsValid());
        // A button of zero width is rejected.
        assertFalse(scenario(SCENARIO.replace("\"width\":10", "\"width\":0")).jsonIsValid());
        // Only o2's assets match (o1's HDP follows a comma, not a brace), so o2 is left with no
        // assets.
        assertFalse(scenario(SCENARIO.replace("{\"HDP\":{\"url\":\"http://h/p.png\"}}", "{}")).jsonIsValid());
        // The scenario without its id.
        assertFalse(scenario(SCENARIO.replace("\"id\":\"s1\",", "")).jsonIsValid());
    }
}
