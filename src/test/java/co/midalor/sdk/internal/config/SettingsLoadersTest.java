/*
 * Checks that the JSON and manifest settings loaders feed values into the static RaveSettings
 * store. Each loader is built around the test application's context and fills the store when
 * loadSettings() is called. Results are read back with RaveSettings' typed getters. Because the
 * store is static, tearDown resets it after every test.
 */
package co.midalor.sdk.internal.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import co.midalor.sdk.RaveSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsLoadersTest {
    /**
     * A fixed application id used as the ApplicationID value in both the JSON and the manifest
     * tests.
     */
    private static final String APP_ID = "0123456789abcdef0123456789abcdef";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * RaveSettings keeps its values in static state, so without this reset one test's values would
     * leak into the next.
     */
    @After
    public void tearDown() {
        RaveSettings.reset();
    }

    /**
     * Gives the loader UTF-8 bytes in the same way a settings file read from disk would.
     */
    private static InputStream json(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void flatJsonSetsKnownSettingsAsText() {
        // Top-level keys are setting names; the unknown key must be ignored, and booleans, numbers
        // and arrays must all be accepted.
        new JsonSettingsLoader(context, json("{\"RaveSettings.General.ServerURL\": \"http://127.0.0.1:8080\","
                + " \"RaveSettings.General.ApplicationID\": \"" + APP_ID + "\","
                + " \"RaveSettings.General.AutoGuestLogin\": false,"
                + " \"RaveSettings.General.NetworkTimeout\": 5000,"
                + " \"RaveSettings.General.AutoSyncFriends\": [\"Facebook\", \"Phonebook\"],"
                + " \"Unknown.Setting\": 1}")).loadSettings();

        assertEquals("http://127.0.0.1:8080", RaveSettings.get(RaveSettings.General.ServerURL));
        assertEquals(APP_ID, RaveSettings.get(RaveSettings.General.ApplicationID));
        // The JSON false is read back through the boolean getter.
        assertFalse(RaveSettings.getAsBoolean(RaveSettings.General.AutoGuestLogin));
        assertEquals(5000, RaveSettings.getAsInteger(RaveSettings.General.NetworkTimeout));
        // A JSON array becomes a list with its order kept.
        assertEquals(Arrays.asList("Facebook", "Phonebook"), RaveSettings.getAsList(RaveSettings.General.AutoSyncFriends));
        // Does not throw, because the loaded values include the ones checkRequiredSettings needs.
        RaveSettings.checkRequiredSettings();
    }

    @Test
    public void settingsUnderRaveAreLoadedAndEarlierValuesKept() {
        // Set before loading, so the loader must not overwrite it.
        RaveSettings.set(RaveSettings.General.LogLevel, "debug");
        // Only the object under "rave" is read; the "bfg" object next to it is skipped.
        new JsonSettingsLoader(context, json("{\"bfg\": {}, \"rave\": {\"RaveSettings.General.ServerURL\": \"https://api.example.org\","
                + " \"RaveSettings.General.LogLevel\": \"warn\"}}")).loadSettings();

        assertEquals("https://api.example.org", RaveSettings.get(RaveSettings.General.ServerURL));
        // The earlier "debug" wins over the file's "warn", while ServerURL, which had no earlier
        // value, is taken from the file.
        assertEquals("debug", RaveSettings.get(RaveSettings.General.LogLevel));
    }

    @Test
    public void manifestMetaDataIsLoaded() {
        Bundle metaData = new Bundle();
        metaData.putString(RaveSettings.General.ApplicationID, APP_ID);
        metaData.putBoolean(RaveSettings.General.AutoCrossAppLogin, false);
        // Places the bundle in the package manager's record for this app, where the loader reads
        // its meta-data.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;

        new ManifestSettingsLoader(context).loadSettings();

        assertEquals(APP_ID, RaveSettings.get(RaveSettings.General.ApplicationID));
        assertFalse(RaveSettings.getAsBoolean(RaveSettings.General.AutoCrossAppLogin));
    }
}
