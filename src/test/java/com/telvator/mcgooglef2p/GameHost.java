package com.telvator.mcgooglef2p;

import android.app.Activity;
import android.os.Environment;

import co.midalor.bigfishscenepack.susi.SusiServer;

import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgGdpr.bfgGdprManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.config.Config;
import com.telvator.bfglib.config.InternalSDKDebuggingConfig;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Timer;

import standin.CoreRoutes;
import standin.ServicesRoutes;
import standin.SocialApi;
import standin.StandInServer;

/**
 * What the host gives the program here before and while it starts: the stand-in server with every
 * area's routes, the settings that point the program's services at it, and 1 GB of free space.
 */
public final class GameHost {
    private static StandInServer server;
    public static SocialApi social;

    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = StandInServer.get();
            ServicesRoutes.install(server);
            CoreRoutes.install(server);
            social = SocialApi.get();
            // The consent service has no policies for this game (so none to accept).
            HttpURLConnection put = (HttpURLConnection) new URL(server.url()
                    + "/consent-service/mobile/v2/appstore/google/bundleids/com.telvator.mcgooglef2p/languages/en/countries/US/policies").openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            put.getOutputStream().write("[]".getBytes(StandardCharsets.UTF_8));
            put.getResponseCode();
        }
        return server;
    }

    /** Before onCreate: the device's free space and the SDK settings read while it initialises. */
    static void prepare() throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 18, 1 << 18);
        prepareSettings();
    }

    public static void prepareSettings() throws Exception {
        String url = server().url();
        bfgSettings.setTestOverrideSettings(new JSONObject()
                .put("gdpr_serverdomain", url)
                .put("bfg_game_token_service", url)
                .put("bfg_interstitial_service", url + "/scenario/v2/scenario")
                .put("bfg_active_placements_service_url", url + "/scenario/v1/scenario/gametoken/{GAME_TOKEN}/placements")
                .toString());
    }

    /** After onCreate has loaded bfg_config: reporting and the social API go to the stand-in server. */
    static void configure() throws Exception {
        String url = server().url();
        Config config = Config.Companion.getInstance();
        config.getInternalSDKDebuggingConfig().applyOverrideValues(new InternalSDKDebuggingConfig(null, url, null, null));
        config.getRaveConfigSettings().put("RaveSettings.General.ServerURL", url + "/");
        // The login screens' sign-in server is a constant of SusiServer: its one instance reads mHost.
        Field host = SusiServer.class.getDeclaredField("mHost");
        host.setAccessible(true);
        host.set(SusiServer.getInstance(), url);
    }

    /**
     * Runs the main looper (the SDK's background work posts to it) until the program has logged
     * the given line under the tag, or the time is up; says whether it did.
     */
    public static boolean awaitLog(String tag, String message, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.equals(message)) {
                    return true;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /**
     * Runs the main looper for a while: the SDK's network replies (consent, session, social) come back
     * on it, and one left pending when a test ends is lost, leaving the SDK waiting for it.
     */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Starts the activity as the launcher does, with the settings above. */
    public static <T extends Activity> T start(ActivityController<T> controller) throws Exception {
        prepare();
        // A device runs one application per process; here each test has a new one in the same
        // process, so connectivity is watched on the current application.
        Field receiver = bfgConnectivity.class.getDeclaredField("sReceiver");
        receiver.setAccessible(true);
        receiver.set(null, null);
        bfgConnectivity.startMonitoringConnectivity(RuntimeEnvironment.getApplication());
        restConsentManager();
        controller.create();
        configure();
        T activity = controller.start().postCreate(null).resume().visible().get();
        settle(1000);
        return activity;
    }

    /**
     * Likewise an earlier test's game may have left the consent manager waiting for a fetch whose
     * answer went with that test's main looper, or a progress timeout still to fire: it is put
     * back to rest.
     */
    private static void restConsentManager() throws Exception {
        Field instance = bfgGdprManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        bfgGdprManager manager = (bfgGdprManager) instance.get(null);
        if (manager != null) {
            for (String name : new String[] {"mInFlight", "mIsShowing", "mCurrentPhase", "mShowProgressExpirationTimer"}) {
                Field field = bfgGdprManager.class.getDeclaredField(name);
                field.setAccessible(true);
                if (name.equals("mShowProgressExpirationTimer") && field.get(manager) != null) {
                    ((Timer) field.get(manager)).cancel();
                } else if (field.getType() == boolean.class) {
                    field.setBoolean(manager, false);
                } else if (field.getType() == int.class) {
                    field.setInt(manager, 0);
                }
            }
        }
    }
}
