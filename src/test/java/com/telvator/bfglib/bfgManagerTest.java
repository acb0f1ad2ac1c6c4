/*
 * Tests the SDK manager as the sample game drives it: config loading and session start and stop,
 * start types and the 30-second play-session rule, game-token caching, startup settings from the
 * server, the server time delta, local notifications, the terms browser, override settings, the
 * welcome toast and deep links received while paused. start resets process-wide state through
 * newProcess, registers the shared Observer for session notifications and starts MainActivity
 * through GameHost. finish pauses a still-resumed game, lets late server answers land unless a
 * browser was shown, and resets again, so each test begins and ends with no manager. await polls a
 * condition while running the main looper.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import co.midalor.sdk.MidaLor;

import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.config.Config;
import com.telvator.bfglib.deeplinking.bfgDeepLinkHolder;
import com.telvator.bfglib.deeplinking.bfgDeepLinkTracker;
import com.telvator.bfglib.startupsetting.StartupSettings;
import com.telvator.mcgooglef2p.GameHost;
import com.telvator.mcgooglef2p.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import standin.SocialApi;


/**
 * The game SDK's core as MainActivity drives it: each test starts the game as a fresh process
 * would (a new bfgManager), through GameHost. Same Robolectric config as MainActivityTest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class bfgManagerTest {
    /** Observes notifications by name, as the game's own observers do. */
    public static class Observer {
        /**
         * Synchronized, so recording and the tests' contains checks cannot corrupt the list
         * whatever thread a notification is posted on.
         */
        final List<String> names = Collections.synchronizedList(new ArrayList<>());

        /**
         * Registered by the selector name "record".
         */
        public void record(NSNotification notification) {
            names.add(notification.getName());
        }
    }

    /**
     * JUnit makes a new test instance per test, so each test has its own observer; finish removes
     * it from the notification center.
     */
    private final Observer observer = new Observer();
    /**
     * Set by start; null when a test never starts the game.
     */
    private ActivityController<MainActivity> controller;
    /** A browser's loading text pulses without end here: the looper would never be idle again. */
    private boolean browserShown;

    /** As a new process finds it: no manager yet, no launch pending. Each test leaves it so too. */
    private static void newProcess() throws Exception {
        if (bfgManager.sSharedInstance != null) {
            // Unregistering the old manager before dropping it keeps it from handling
            // notifications in the next test.
            NSNotificationCenter.defaultCenter().removeObserver(bfgManager.sSharedInstance);
            bfgManager.setInstance(null);
        }
        // sActivitiesWaitingToLaunch is private and static, so it is reached by reflection and
        // cleared so no launch left pending carries over.
        Field pending = bfgManagerInternal.class.getDeclaredField("sActivitiesWaitingToLaunch");
        pending.setAccessible(true);
        ((Map<?, ?>) pending.get(null)).clear();
    }

    private MainActivity start() throws Exception {
        newProcess();
        // Registering before the game starts catches the notifications posted while it starts.
        for (String name : new String[] {"bfg_session_start", "bfg_new_play_session", "BFG_NOTIFICATION_COLD_START", "bfg_app_pause"}) {
            NSNotificationCenter.defaultCenter().addObserver(observer, "record", name, null);
        }
        controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = GameHost.start(controller);
        // Runs what the start posted before the test continues.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static bfgManagerInternal internal() {
        // Casts the shared manager to read the session fields the tests check; meant for use after
        // start.
        return (bfgManagerInternal) bfgManager.sharedInstance();
    }

    @After
    public void finish() throws Exception {
        NSNotificationCenter.defaultCenter().removeObserver(observer);
        // Only a game still resumed is paused and stopped; tests that stopped it themselves skip
        // this.
        if (controller != null && bfgManager.activitiesStateResumed()) {
            controller.pause().stop();
        }
        // Answers from the stand-in still on their way land now, not in the next test's looper.
        if (!browserShown) {
            // The condition is never true, so this just runs the looper for 500 ms and returns
            // false.
            await(() -> false, 500);
        }
        newProcess();
    }

    private static boolean await(Callable<Boolean> condition) throws Exception {
        // Ten seconds by default.
        return await(condition, 10000);
    }

    private static boolean await(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // A condition already true returns at once without idling the looper.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // Timing out returns false rather than failing, so callers assert on the result.
                return false;
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return true;
    }

    @Test
    public void startLoadsConfigAndStartsASessionThatStopEnds() throws Exception {
        MainActivity activity = start();
        assertEquals("google", Config.Companion.getInstance().getCoreConfig().getAppStore());
        String sessionId = bfgSettings.getString("session_id", null);
        assertNotNull(sessionId);
        // A first start counts as a launch.
        assertEquals("launch", internal().sessionStartType);
        assertTrue(observer.names.containsAll(List.of("BFG_NOTIFICATION_COLD_START", "bfg_new_play_session", "bfg_session_start")));
        // The settings are saved to disk as they change.
        assertTrue(await(() -> sessionId.equals(bfgUtils.readFromDisk(activity, "bfglib_settings", new Hashtable<>()).get("session_id"))));

        controller.pause().stop();
        ShadowLooper.idleMainLooper();
        assertTrue(observer.names.contains("bfg_app_pause"));
        long start = bfgSettings.getLong("session_starttime", 0);
        long end = bfgSettings.getLong("session_endtime", 0);
        // Both are server-adjusted times: a delta fetched in between may shift them apart.
        assertTrue(start > 0 && end > 0);
        // Duration is end minus start as stored, e.g. a start of 1000 and an end of 4000 give
        // 3000.
        assertEquals(end - start, bfgSettings.getLong("session_duration", -1));
    }

    @Test
    public void sessionStartTypesAndThe30SecondPlaySessionRule() throws Exception {
        MainActivity activity = start();
        String playSession = internal().playSessionId;

        // Back within 30 s: a resumed session in the same play session.
        controller.pause().stop();
        // The last session ended 29 s ago, under the 30 s limit: a resume in the same play
        // session.
        bfgSettings.set("session_endtime", System.currentTimeMillis() - 29000);
        controller.restart().resume();
        assertEquals("resume", internal().sessionStartType);
        assertEquals(playSession, internal().playSessionId);

        // Back after 31 s from a local notification: a new play session.
        controller.pause().stop();
        // 31 s ago is over the limit, so a new play session begins, and the openedFromLocal extra
        // makes the start type local_notification.
        bfgSettings.set("session_endtime", System.currentTimeMillis() - 31000);
        activity.setIntent(new Intent(activity, MainActivity.class).putExtra("openedFromLocal", true));
        controller.restart().resume();
        assertEquals("local_notification", internal().sessionStartType);
        assertNotEquals(playSession, internal().playSessionId);

        controller.pause().stop();
        // The pushMessage extra makes the start type push_notification; the play session is not
        // checked here.
        activity.setIntent(new Intent(activity, MainActivity.class).putExtra("pushMessage", true));
        controller.restart().resume();
        assertEquals("push_notification", internal().sessionStartType);
    }

    @Test
    public void gameTokenIsFetchedOnceAndCached() throws Exception {
        start();
        // An array, so the anonymous listener can write the result the test reads.
        String[] token = new String[1];
        bfgGameTokenManager.TokenListener listener = new bfgGameTokenManager.TokenListener() {
            @Override
            public void onCompletion(String t) {
                token[0] = t;
            }

            @Override
            public void onError(Exception ex) {
                token[0] = "error: " + ex.getMessage();
            }
        };
        bfgGameTokenManager.waitForToken(listener);
        assertTrue(await(() -> token[0] != null));
        assertEquals(bfgSettings.getString("game_service_token", null), token[0]);
        // The number of token requests after the first fetch.
        int requests = GameHost.server().received("gameTokens").size();

        token[0] = null;
        bfgGameTokenManager.waitForToken(listener);
        // The cached token is delivered right away: no await, and no new request below.
        assertEquals(bfgSettings.getString("game_service_token", null), token[0]);
        assertEquals(requests, GameHost.server().received("gameTokens").size());
        // The last request named the game by its external id.
        assertTrue(GameHost.server().received("gameTokens").get(requests - 1).toString().contains("\"gameExternalId\":\"mcgooglef2p\""));
    }

    @Test
    public void startupSettingsFromTheServerAreApplied() throws Exception {
        // All custom events reported, or none, whichever the config does not say.
        boolean configured = Config.Companion.getInstance().getCoreConfig().getCustomEventsEnabled();
        // reporting_percentage is 0 when the config enables custom events and 100 when it does
        // not, so the server's value flips the setting.
        publishStartupSettings("{\"reporting_percentage\":" + (configured ? 0 : 100) + ",\"vendors\":[],\"notifications\":[]}");
        start();
        assertTrue(await(() -> Config.Companion.getInstance().getCoreConfig().getCustomEventsEnabled() != configured));
        // Puts the config's own setting back and then publishes settings without a percentage, so
        // later tests keep the config's value.
        Config.Companion.getInstance().applyStartupSettings(new StartupSettings(List.of(), configured ? 100 : 0, List.of(), null));
        publishStartupSettings("{\"vendors\":[],\"notifications\":[]}");
    }

    /** Publishes the startup settings for this language, bundle and version at the stand-in. */
    private static void publishStartupSettings(String json) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // Path segments: the user's preferred language, the bundle id and the versionName, empty
        // when it is null.
        HttpURLConnection put = (HttpURLConnection) new URL(GameHost.server().url() + "/startup/settings/v1/"
                + bfgUtils.userPreferredLanguage() + "/com.telvator.mcgooglef2p/" + (version == null ? "" : version)).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(json.getBytes());
        assertEquals(204, put.getResponseCode());
    }

    @Test
    public void serverTimeGivesTheDeviceClocksDelta() throws Exception {
        // Registered before start, since the time update can arrive during start-up.
        NSNotificationCenter.defaultCenter().addObserver(observer, "record", bfgTimeManager.NOTIFICATION_DID_UPDATE, null);
        start();
        assertTrue(await(() -> bfgTimeManager.sharedInstance().getDidUpdateThisSession()
                && observer.names.contains(bfgTimeManager.NOTIFICATION_DID_UPDATE)));
        // The stand-in's Date header is this machine's clock to the second.
        assertTrue(Math.abs(bfgSettings.getLong("time_manager_delta", Long.MAX_VALUE)) < 2000);
    }

    @Test
    public void sdkLocalNotificationIsScheduledFiredAndCancelled() throws Exception {
        MainActivity activity = start();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Earlier alarms are cleared, so the next scheduled alarm is this test's.
        alarms.getScheduledAlarms().clear();
        bfgLocalNotificationManager notifications = bfgLocalNotificationManager.sharedInstance();
        // Scheduled a minute ahead; the returned id is also the id the notification is shown
        // under.
        long id = notifications.scheduleNotification("Castle", "Your gift is ready", 0,
                new Intent(activity, MainActivity.class), System.currentTimeMillis() + 60000, true);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm's pending intent targets NotificationAlarmBroadcastReceiver.
        assertEquals(NotificationAlarmBroadcastReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // The alarm fires: the receiver shows it on the SDK's channel and forgets it.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the schedule id cast to int.
        Notification shown = shadowOf(manager).getNotification((int) id);
        assertEquals("general", shown.getChannelId());
        assertEquals("Your gift is ready", shadowOf(shown).getContentText());
        // The fired notification is no longer kept in local_notification_set.
        assertTrue(bfgSettings.getDictionaryArray("local_notification_set", new Vector<>()).isEmpty());

        long next = notifications.scheduleNotification("Castle", "Energy full", 0, null, System.currentTimeMillis() + 60000, true);
        // Each scheduled notification gets a new id.
        assertNotEquals(id, next);
        notifications.cancelNotification(next);
        // getNextScheduledAlarm took the first alarm off the shadow's list, so empty here means
        // cancelling removed the second one.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(bfgSettings.getDictionaryArray("local_notification_set", new Vector<>()).isEmpty());
    }

    @Test
    public void termsOpenInTheBrowserWhichPausesTheGameUntilClosed() throws Exception {
        MainActivity activity = start();
        bfgManager.sharedInstance().showTerms();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // showTerms starts an activity with the terms URL in its startURL extra.
        assertEquals("https://www.publisher.example/terms-of-use.html", intent.getStringExtra("startURL"));

        // Set before the browser is created, so finish skips its idle wait, which would never end.
        browserShown = true;
        ActivityController<bfgWebBrowser> browser = Robolectric.buildActivity(bfgWebBrowser.class, intent).create();
        // The browser's WebView has view id 5001.
        WebView page = browser.get().findViewById(5001);
        assertEquals("https://www.publisher.example/terms-of-use.html", shadowOf(page).getLastLoadedUrl());
        // The game counts as paused while the browser is up, and no longer once it is destroyed.
        assertTrue(bfgManager.isPaused());
        browser.get().finish();
        browser.destroy();
        assertFalse(bfgManager.isPaused());
    }

    @Test
    public void overridesWinOverStoredSettings() throws Exception {
        start();
        bfgSettings.set("message_env", "stored");
        bfgSettings.set("app_store_id", "kept");
        bfgSettings.setTestOverrideSettings("{\"message_env\":\"override\"}");
        bfgSettings.loadOverrideSettings();
        bfgSettings.set("message_env", "newer");
        // The override wins even over a value set after it was loaded, while keys it does not name
        // keep their stored values.
        assertEquals("override", bfgSettings.getString("message_env", null));
        assertEquals("kept", bfgSettings.getString("app_store_id", null));

        // Without a test override the raw bfg_override_settings (empty) applies.
        bfgSettings.setTestOverrideSettings(null);
        bfgSettings.loadOverrideSettings();
        assertEquals("newer", bfgSettings.getString("message_env", null));
        // Restores GameHost's prepared settings and reloads overrides so later tests start from
        // them.
        GameHost.prepareSettings();
        bfgSettings.loadOverrideSettings();
    }

    @Test
    public void aSignedInPlayerIsWelcomedWhenTheGameStarts() throws Exception {
        SocialApi.get();
        start();
        // A new address each run, so sign-up never meets an account from an earlier run.
        String email = "player" + System.nanoTime() + "@example.com";
        Object[] result = new Object[1];
        // Any answer ends the wait, "up" or the error, so sign-up failing does not stop the test;
        // sign-in below must succeed.
        MidaLor.authenticationManager.signUpWithEmail(email, "secret1", e -> result[0] = e == null ? "up" : e);
        assertTrue(await(() -> result[0] != null));
        MidaLor.authenticationManager.signInWithEmail(email, "secret1", e -> result[0] = e == null ? "in" : e);
        assertTrue(await(() -> "in".equals(result[0])));
        // The signed-in player carries over to the next start, which begins as a new process
        // would.
        controller.pause().stop();

        // The next start: after two idle seconds on the game's screen, the toast names the player.
        start();
        // Waits up to 8 s for a dialog holding the welcome name view.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.af_welcome_user_name) != null, 8000));
        TextView name = ShadowDialog.getLatestDialog().findViewById(R.id.af_welcome_user_name);
        // The toast shows the current user's display name.
        assertEquals(MidaLor.getCurrentUser().getDisplayName(), name.getText().toString());
        TextView welcome = ShadowDialog.getLatestDialog().findViewById(R.id.af_welcome_welcome_label);
        assertEquals("Welcome", welcome.getText().toString());
    }

    @Test
    public void deepLinksReceivedWhilePausedWaitAndOnlyTheLatestIsDelivered() throws Exception {
        start();
        controller.pause().stop();
        // Two links arrive while the game is stopped.
        bfgDeepLinkTracker.getInstance().handleDeepLinkReceived(new bfgDeepLinkHolder("mcgame://castle/old", new HashMap<>(), "", 1));
        bfgDeepLinkTracker.getInstance().handleDeepLinkReceived(new bfgDeepLinkHolder("mcgame://castle/new", new HashMap<>(), "", 1));
        controller.restart().resume();
        // On resume only the newer link is logged; the older one is not seen within 100 ms.
        assertTrue(GameHost.awaitLog("MainActivity", "Deep link received: \nmcgame://castle/new", 5000));
        assertFalse(GameHost.awaitLog("MainActivity", "Deep link received: \nmcgame://castle/old", 100));
        // The stored bfg_deep_link is cleared once the link is delivered.
        assertEquals(null, bfgSettings.get("bfg_deep_link"));
    }
}
