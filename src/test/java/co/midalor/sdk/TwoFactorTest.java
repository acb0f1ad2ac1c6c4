/*
 * Runs the two-factor cycle for an email account: enabling it, signing in with a code, and
 * disabling it with a backup code. The URL handler captures the secret from the provisioning link,
 * and SocialApi.otpCode turns that secret into a current code. The activation, challenge and
 * deactivation policies are each answered with such a code or with a backup code.
 */
package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import co.midalor.sdk.core.RaveTwoFactorAuthenticationPolicy;
import co.midalor.sdk.core.RaveTwoFactorAuthenticationURLHandler;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SocialApi;

@RunWith(RobolectricTestRunner.class)
public class TwoFactorTest extends SocialTestSupport {

    /**
     * Enabling shows the provisioning link and takes the authenticator's code; sign-in then
     * asks for a code; a backup code disables it again.
     */
    @Test
    public void enableSignInWithCodeAndDisable() throws Exception {
        String email = startSignedIn("ola");
        String[] secret = new String[1];
        MidaLor.twoFactorAuthenticationManager.setUrlHandler(new RaveTwoFactorAuthenticationURLHandler() {
            @Override
            public boolean canHandleURL(String url) {
                // Only otpauth links are taken; their secret query parameter is all the code
                // generator needs.
                return url.startsWith("otpauth:");
            }

            @Override
            public void handleUrl(String url) {
                secret[0] = Uri.parse(url).getQueryParameter("secret");
            }
        });
        RaveTwoFactorAuthenticationPolicy.ChallengeCallback[] challenge = new RaveTwoFactorAuthenticationPolicy.ChallengeCallback[1];
        // The activation callback is stored, not answered, because the secret may not have arrived
        // yet; the test answers it once both are set.
        MidaLor.twoFactorAuthenticationManager.setActivationPolicy(callback -> challenge[0] = callback);
        Outcome<List<String>> enabled = new Outcome<>();
        MidaLor.twoFactorAuthenticationManager.enableTwoFactorAuthentication(enabled::set);
        waitFor(() -> secret[0] != null && challenge[0] != null);
        challenge[0].onChallengeResponse(SocialApi.otpCode(secret[0]));
        List<String> backupCodes = enabled.ok();
        assertTrue(MidaLor.isTwoFactorAuthenticationEnabled());

        ok(l -> MidaLor.logOut(l));
        int[] asked = new int[1];
        MidaLor.twoFactorAuthenticationManager.setChallengePolicy(callback -> {
            asked[0]++;
            callback.onChallengeResponse(SocialApi.otpCode(secret[0]));
        });
        ok(l -> MidaLor.authenticationManager.signInWithEmail(email, "secret1", l));
        // One sign-in is expected to raise exactly one challenge.
        assertEquals(1, asked[0]);

        // A backup code returned when enabling, not a generated code, is used to disable.
        MidaLor.twoFactorAuthenticationManager.setDeactivationPolicy(callback -> callback.onChallengeResponse(backupCodes.get(0)));
        ok(MidaLor.twoFactorAuthenticationManager::disableTwoFactorAuthentication);
        assertFalse(MidaLor.isTwoFactorAuthenticationEnabled());
    }
}
