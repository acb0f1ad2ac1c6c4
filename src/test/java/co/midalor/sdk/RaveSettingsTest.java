/*
 * Checks how RaveSettings validates values: set refuses some values at once, and
 * checkRequiredSettings reports a missing required setting by name. Settings are static, so each
 * test resets them when it ends.
 */
package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RaveSettingsTest {
    @After
    public void tearDown() {
        // Without the reset, values set here would carry into later tests in the same process.
        RaveSettings.reset();
    }

    @Test
    public void missingRequiredSettingIsRefused() {
        RaveSettings.set(RaveSettings.General.ServerURL, "https://api.example.org");
        // Only the server URL is set, so the check is expected to fail with a message that names
        // the application id.
        RaveSettings.RaveSettingException e = assertThrows(RaveSettings.RaveSettingException.class, RaveSettings::checkRequiredSettings);
        assertTrue(e.getMessage().toLowerCase().contains("applicationid"));
        assertThrows(RaveSettings.RaveSettingException.class, () -> RaveSettings.set(RaveSettings.General.ServerURL, (String) null));
    }

    @Test
    public void invalidValuesAreRefused() {
        // The expectations: plain http to a named host, an upper-case application id and a timeout
        // of "fast" are refused, while plain http to a loopback address is kept exactly as given.
        assertThrows(RaveSettings.RaveSettingException.class,
                () -> RaveSettings.set(RaveSettings.General.ServerURL, "http://api.example.org"));
        assertThrows(RaveSettings.RaveSettingException.class,
                () -> RaveSettings.set(RaveSettings.General.ApplicationID, "0123456789ABCDEF0123456789ABCDEF"));
        assertThrows(RaveSettings.RaveSettingException.class,
                () -> RaveSettings.set(RaveSettings.General.NetworkTimeout, "fast"));
        RaveSettings.set(RaveSettings.General.ServerURL, "http://127.0.0.1:8080/");
        assertEquals("http://127.0.0.1:8080/", RaveSettings.get(RaveSettings.General.ServerURL));
    }
}
