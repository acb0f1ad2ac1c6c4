/*
 * Runs the consent flow end to end against GameHost's server. It publishes the sample policies for
 * the Google store, English and US, marks consent as required in the "gdpr" preferences, starts
 * the game and builds the consent host activity. Through the host's views it accepts the mandatory
 * Terms of Service after checking its box, then declines the advertising policy after choosing a
 * birth year too recent to allow accepting. It then checks the game's log line, the stored
 * answers, the declined control and the shown, accepted and declined reports the server received.
 * Finally it publishes an empty policy list at the same path, so later tests find no policies
 * there.
 */
package com.telvator.bfglib.bfgGdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvator.bfglib.R;
import com.telvator.mcgooglef2p.GameHost;
import com.telvator.mcgooglef2p.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import standin.StandInServer;

/** Same Robolectric config as MainActivityTest: it starts MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConsentFlowTest {

    /**
     * Sends the body as a PUT and fails the test unless the server answers 204.
     */
    static void put(String url, String body) throws Exception {
        HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(204, put.getResponseCode());
    }

    /**
     * Polls up to 500 times, running the main looper before each call so posted UI work lands, and
     * sleeps 20 ms between calls: about 10 s plus looper time. The first non-null value is
     * returned.
     */
    private static <T> T await(java.util.concurrent.Callable<T> found) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            T value = found.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(20);
        }
        // Null on every one of the 500 tries fails the test.
        throw new AssertionError("not reached");
    }

    @Test
    public void thePoliciesAreShownAnsweredStoredAndReported() throws Exception {
        StandInServer server = GameHost.server();
        String policies;
        // The same raw resource GdprPolicyRulesTest parses as a valid two-policy list.
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.sample_policies)) {
            policies = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Path segments: app store google, bundle id game, language en, country US.
        put(server.url() + "/consent-service/mobile/v2/appstore/google/bundleids/game/languages/en/countries/US/policies", policies);
        SharedPreferences gdpr = RuntimeEnvironment.getApplication().getSharedPreferences("gdpr", 0);
        // A session after new policies were found: consent is required.
        gdpr.edit().putBoolean("gdpr_consent_required", true).commit();
        // Earlier consent reports are dropped so the count awaited below holds only this run's
        // events.
        server.received("consent").clear();

        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class);
        GameHost.start(game);
        // The consent host the manager starts (or, in a later run, believes is up) as the system creates it.
        ActivityController<bfgGdprDialogHost> hostController = Robolectric.buildActivity(bfgGdprDialogHost.class,
                new Intent(RuntimeEnvironment.getApplication(), bfgGdprDialogHost.class)).setup();
        bfgGdprDialogHost host = hostController.get();

        // The mandatory policy: accept once its box is checked.
        TextView title = await(() -> host.findViewById(R.id.gdpr_title));
        // The mandatory policy is shown first.
        assertEquals("Terms of Service", title.getText().toString());
        Button accept = host.findViewById(R.id.gdpr_accept_button);
        // Accept stays disabled until the policy's checkbox is checked.
        assertFalse(accept.isEnabled());
        ((CheckBox) ((LinearLayout) host.findViewById(R.id.gdpr_checkbox_container)).getChildAt(0)).setChecked(true);
        assertTrue(accept.isEnabled());
        accept.performClick();

        // The optional one asks for a birth year: 10 years ago is too young, then it is declined.
        await(() -> "Personalised Advertising".equals(((TextView) host.findViewById(R.id.gdpr_title)).getText().toString()) ? true : null);
        Button year = host.findViewById(R.id.gdpr_year_button);
        year.performClick();
        // Item 10 of the year list, which the comment above calls ten years ago: too young, so
        // accept must stay disabled.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(10);
        assertFalse(((Button) host.findViewById(R.id.gdpr_accept_button)).isEnabled());
        ((Button) host.findViewById(R.id.gdpr_decline_button)).performClick();

        // The game logs this line once targeted ads are turned off, within 5 s.
        assertTrue(GameHost.awaitLog("MainActivity", "3rd Party Targeted Ads are Disabled", 5000));
        assertTrue(host.isFinishing());
        // Both keys, "gdpr_id_" plus the policy id, are true, one for the accepted policy and one
        // for the declined one.
        assertTrue(gdpr.getBoolean("gdpr_id_sample-terms-of-service", false));
        assertTrue(gdpr.getBoolean("gdpr_id_sample-targeted-advertising", false));
        // Declining the advertising policy recorded its control as declined.
        assertTrue(bfgGdprPolicyHelper.didDeclinePolicyControl("THIRDPARTYTARGETEDADVERTISING"));
        List<Object> reported = server.received("consent");
        // Reports may still be in flight after the host finishes; four are expected, a shown and
        // an answer for each policy.
        await(() -> reported.size() >= 4 ? true : null);
        String all = reported.toString();
        for (String event : new String[] {"sample-terms-of-service\",\"action\":\"shown", "sample-terms-of-service\",\"action\":\"accepted",
                "sample-targeted-advertising\",\"action\":\"shown", "sample-targeted-advertising\",\"action\":\"declined"}) {
            // Each report is matched on policyId immediately followed by its action; on failure
            // the message shows every report received.
            assertTrue(all, all.contains("\"policyId\":\"" + event));
        }
        // Tears down the host and the game, then empties the published policies for later tests.
        hostController.pause().stop().destroy();
        game.pause().stop();
        put(server.url() + "/consent-service/mobile/v2/appstore/google/bundleids/game/languages/en/countries/US/policies", "[]");
    }
}
