/*
 * Exercises MainActivity's static engine-facing methods after starting it through GameHost.
 * Results are checked by what was logged, through Robolectric shadows of system services, and by
 * the events GameHost's server received. The controller field holds the running activity, so
 * finish can stop it and then idle the looper for half a second. engine() gathers the messages
 * logged under the engine tag, while awaitEvent and awaitEngine poll, idling the looper, until a
 * text appears or time runs out.
 */
package com.telvator.mcgooglef2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.telvator.bfgunityandroid.CrashlyticsWrapper;
import com.telvator.bfgunityandroid.bfgUtilsUnityWrapper;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.UDIDManager;
import com.telvator.bfglib.bfgWebBrowser;
import com.telvator.bfglib.deeplinking.bfgDeepLinkHolder;
import com.telvator.bfglib.deeplinking.bfgDeepLinkTracker;
import com.telvator.bfglib.zendesk.ZendeskLandingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The game shell's jobs, each from the program's start (GameHost), then the static method the
 * engine calls; what reached the engine is what the engine stand-in logged under "engine".
 * Same Robolectric config as Start, so the native libraries load in one sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Set by start, or directly by a test that builds the activity itself; it stays null when no
     * activity was built, which finish checks.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class);
        return GameHost.start(controller);
    }

    @After
    public void finish() throws InterruptedException {
        if (controller != null) {
            controller.pause().stop();
            // Half a second of looper idling lets network replies still in flight be delivered,
            // instead of lost when this test ends.
            GameHost.settle(500);
        }
    }

    /**
     * Does not idle the looper, so it sees only calls that were already logged synchronously.
     */
    private static List<String> engine() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** Waits for the reporting (MTS) stand-in to have received an event containing the text. */
    private static boolean awaitEvent(String text) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        do {
            ShadowLooper.idleMainLooper();
            // Matches against the string form of the whole events list, so the text can hit any
            // field of any event.
            if (GameHost.server().received("events").toString().contains(text)) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    private static boolean awaitEngine(String call) throws InterruptedException {
        return GameHost.awaitLog("engine", call, 10000);
    }

    @Test
    public void startInitialisesTheGameAndItsServices() throws Exception {
        start();
        assertTrue(MainActivity.isGameInited());
        // Consent done with, the social SDK ready (Rave id) and the ad SDK started on both.
        assertTrue(GameHost.awaitLog("MainActivity", "Policies have been completed", 10000));
        assertTrue(GameHost.awaitLog("MainActivity", "LevelPlay:onAdLoaded", 30000));
        // An empty string means no id yet; any other value passes.
        assertNotEquals("", MainActivity.getAuthBfgUDID());
    }

    @Test
    public void lowSpaceShowsADialogThatRetriesUntilThereIsRoom() throws Exception {
        // 700 MB less one 4 KB block: not enough.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 179199, 179199);
        // Prepares settings without GameHost.start, because start would overwrite the space
        // registered above with 1 GB.
        GameHost.prepareSettings();
        // setup runs onCreate through resume; the space check shows the dialog instead of
        // initialising the game.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(MainActivity.isGameInited());

        // The negative button retries the check; while space is still short, the dialog comes back
        // and the game stays uninitialised.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(MainActivity.isGameInited());
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());

        // Exactly 700 MB is enough.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 179200, 179200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(MainActivity.isGameInited());
        // Free space is available blocks times 4096-byte blocks: 179200 × 4096 = 734,003,200
        // bytes.
        assertEquals(179200L * 4096, MainActivity.hasFreeSpace());
    }

    @Test
    public void screenOffPausesTheEngineAndLowMemoryCleansIt() throws Exception {
        MainActivity activity = start();
        // The broadcasts reach the activity's screen receiver, and the resulting setPause calls
        // show up in the engine log.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(awaitEngine("setPause(true)"));
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(awaitEngine("setPause(false)"));

        // RUNNING_MODERATE is below the cleanup level; RUNNING_LOW cleans synchronously, which is
        // why engine() is read without waiting.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        assertFalse(engine().contains("cleanResource()"));
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertTrue(engine().contains("cleanResource()"));
    }

    @Test
    public void localNotificationsAreScheduledShownAndCancelled() throws Exception {
        MainActivity activity = start();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadowAlarms = shadowOf(alarms);
        MainActivity.addLocalNotification("Your energy is full", 3600);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowAlarms.getNextScheduledAlarm();
        // The delay is in seconds, so 3600 puts the trigger more than 3590 s ahead; the 10 s
        // margin covers time spent since the call.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 3590 * 1000L);

        // The alarm fires: AlarmReceiver shows the notification.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("channel_01", shown.getChannelId());
        assertEquals("Your energy is full", shadowOf(shown).getContentText());

        // Cancelling removes both the scheduled alarms and the notifications already shown.
        MainActivity.cancelAllLocalNotifications();
        assertTrue(shadowAlarms.getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void notificationIdsCountFromOneAndRestartAfterClearing() throws Exception {
        MainActivity activity = start();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Clears whatever start left, so the ids below count from one.
        MainActivity.cancelAllLocalNotifications();
        MainActivity.addLocalNotification("first", 60);
        MainActivity.addLocalNotification("second", 120);
        List<Integer> ids = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Each alarm's pending-intent request code is the notification id.
            ids.add(shadowOf(alarm.operation).getRequestCode());
        }
        // Sorted so the check does not depend on the order the alarm list is returned in.
        ids.sort(null);
        assertEquals(List.of(1, 2), ids);

        // Focus coming back clears them and restarts the count.
        activity.onWindowFocusChanged(true);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        MainActivity.addLocalNotification("third", 60);
        assertEquals(1, shadowOf(alarms.getNextScheduledAlarm().operation).getRequestCode());
    }

    @Test
    public void purchasesPricesAndRestoreFromTheGame() throws Exception {
        start();
        // No store key: billing does not start, prices fail and a purchase fails at once.
        MainActivity.loadPrices();
        // Without a store key, the price request fails with this log line.
        assertTrue(GameHost.awaitLog("MCPurchaseController", "notification_productinformation_failed.", 10000));
        MainActivity.startPurchase("pileofcoins");
        assertTrue(awaitEngine("purchaseResult(false)"));

        // With a store key (a test's) billing connects; once prices have come, the game's start
        // restores its purchases.
        NSNotificationCenter.postNotificationWithParameter("NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED", "test-store-key");
        assertTrue(GameHost.awaitLog("MCPurchaseController", "onProductInformationAcquired: set info received", 10000));
        // Clears the log so the reject line found next comes from onGameStart and not from
        // earlier.
        ShadowLog.clear();
        MainActivity.onGameStart();
        // onGameStart asks for product information again; it has already arrived, so the
        // controller logs that it rejects the repeat.
        assertTrue(GameHost.awaitLog("MCPurchaseController", "onProductInformationAcquired: reject (already received)", 1000));
    }

    @Test
    public void rewardedVideoShowsAndClosesToTheEngine() throws Exception {
        start();
        assertTrue(GameHost.awaitLog("MainActivity", "LevelPlay:onAdLoaded", 30000));
        // Availability is checked only after the load log line has appeared.
        assertTrue(MainActivity.isRewardedVideoAvailable());
        MainActivity.showRewardedVideo();
        assertTrue(awaitEngine("onRewardedVideoAdClosed(true)"));
        assertFalse(MainActivity.isRewardedVideoAvailable());
    }

    @Test
    public void facebookLoginFriendsAndLogoutReachTheEngine() throws Exception {
        MainActivity activity = start();
        MainActivity.facebookLogin();
        // The login screen answers for its local account.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        FacebookActivity screen = Robolectric.buildActivity(FacebookActivity.class, login.intent).setup().get();
        activity.onActivityResult(login.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(awaitEngine("facebookResult(true)"));
        ShadowLooper.idleMainLooper();
        assertEquals("player@localhost", MainActivity.getFacebookEmail());
        assertEquals("Local Player", MainActivity.getFacebookName());
        assertEquals(AccessToken.getCurrentAccessToken().getUserId(), MainActivity.getFacebookId());

        MainActivity.friendRequest();
        assertTrue(awaitEngine("friendCompletedResult(true)"));
        // The local account has no friends, so the request succeeds with a count of 0.
        assertEquals(0, MainActivity.friendsCount());

        MainActivity.facebookLogout();
        // Logging out also clears the cached profile name to an empty string.
        assertFalse(MainActivity.facebookIsLogged());
        assertEquals("", MainActivity.getFacebookName());
    }

    @Test
    public void customEventsGoToReportingAndANonNumberIsDropped() throws Exception {
        start();
        // The second argument must parse as a number; the last argument's JSON ends up in the
        // event, as the stars check shows.
        MainActivity.logCustomEvent("levelComplete", "5", "12", "castle", "won", "won", "{\"stars\":3}");
        assertTrue(awaitEvent("\"name\":\"levelComplete\""));
        assertTrue(awaitEvent("\"stars\":3"));
        MainActivity.logCustomEvent("levelFailed", "five", "12", "castle", "lost", "", "{}");
        // A non-numeric second argument throws a NumberFormatException whose message is logged,
        // and no event is posted.
        assertTrue(GameHost.awaitLog("NE", "logCustomEvent: For input string: \"five\"", 1000));
        // awaitEvent returns false only after its full 5 seconds, so this check makes the test
        // wait that long.
        assertFalse(awaitEvent("levelFailed"));
    }

    @Test
    public void browserStoreAndHomeOpenTheirScreens() throws Exception {
        MainActivity activity = start();
        MainActivity.openURL("https://example.com/news");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(bfgWebBrowser.class.getName(), browser.getComponent().getClassName());
        MainActivity.showPrivacy();
        assertEquals(bfgWebBrowser.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        MainActivity.openAppStore();
        // openAppStore starts its activity from the application context, so its intent is read
        // from the application's shadow, not the activity's.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.telvator.mcgooglef2p", store.getDataString());
        MainActivity.goHome();
        // goHome starts an intent with the HOME category, sending the player to the launcher.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        MainActivity.showSupport();
        assertEquals(ZendeskLandingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushOptInIsAskedUntilAccepted() throws Exception {
        start();
        MainActivity.tryRegisterPushNotifications("Get notified when your energy is full?");
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Get notified when your energy is full?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Acceptance is stored as 1 under this preference key, and the second request below finds
        // it.
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("MidnightCastlePreferences", 0).getInt("isPlayhavenPushNotificationsRegistered", 0));

        // Clears the recorded dialogs, so a null below means no new dialog was shown.
        ShadowDialog.reset();
        MainActivity.tryRegisterPushNotifications("again?");
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void texturesPadToPowersOfTwoUnlessTheirSizeIsListed() throws Exception {
        start();
        // 300x200, not listed: padded to 512x256.
        assertNotEquals(0L, MainActivity.loadTexture("textures/placeholder"));
        assertEquals(300, MainActivity.getWidth());
        assertEquals(200, MainActivity.getHeight());
        // Each side rounds up to the next power of two: 300 becomes 512 and 200 becomes 256.
        assertEquals(512, MainActivity.getRealWidth());
        assertEquals(256, MainActivity.getRealHeight());

        // Stored 64x32, listed as 50x30 in image_sizes.txt.
        assertNotEquals(0L, MainActivity.loadTexture("textures/panel"));
        // For a listed texture, the listed size is the logical size and the stored size is the
        // real one.
        assertEquals(50, MainActivity.getWidth());
        assertEquals(30, MainActivity.getHeight());
        assertEquals(64, MainActivity.getRealWidth());
        assertEquals(32, MainActivity.getRealHeight());

        // Missing: 0 and every size 0.
        assertEquals(0L, MainActivity.loadTexture("textures/missing"));
        assertEquals(0, MainActivity.getWidth());
        assertEquals(0, MainActivity.getRealHeight());
        assertNull(MainActivity.getAlpha("textures/missing"));
    }

    @Test
    public void alphaHasOneBytePerPixel() throws Exception {
        start();
        MainActivity.loadTexture("textures/placeholder");
        byte[] alpha = MainActivity.getAlpha("textures/placeholder");
        // One byte per pixel, row by row: 300 × 200 = 60,000 bytes.
        assertEquals(300 * 200, alpha.length);
        // The disc's centre is opaque, its corner clear.
        assertEquals((byte) 255, alpha[99 * 300 + 149]);
        assertEquals(0, alpha[0]);
        assertNotNull(MainActivity.loadImage("textures/placeholder"));
    }

    @Test
    public void deviceAndIdQueriesAnswer() throws Exception {
        start();
        assertEquals("en", MainActivity.getLang());
        assertEquals("normal", MainActivity.getParadigm());
        assertEquals("portrait", MainActivity.getOrientation());
        // GameHost registers 2^18 available blocks of 4096 bytes: 262,144 × 4096 = 1,073,741,824
        // bytes.
        assertEquals((1L << 18) * 4096, MainActivity.hasFreeSpace());
        assertEquals(UDIDManager.bfgUDID(), MainActivity.getAuthBfgUDID());
        // The plain id getter answers with an empty string here, while the auth id matches the
        // SDK's id.
        assertEquals("", MainActivity.getBfgudid());
    }

    @Test
    public void aDeepLinkWaitsForTheGameToResume() throws Exception {
        start();
        // Stopping first puts the game in the background, so the tracker must hold the link rather
        // than deliver it.
        controller.pause().stop();
        bfgDeepLinkTracker.getInstance().handleDeepLinkReceived(new bfgDeepLinkHolder("mcgame://castle/gift", new HashMap<>(), "", 1));
        // Over a 200 ms wait, the link is not delivered while the game is stopped.
        assertFalse(GameHost.awaitLog("MainActivity", "Deep link received: \nmcgame://castle/gift", 200));
        // Restarting and resuming makes the game deliver the held link.
        controller.restart().resume();
        assertTrue(GameHost.awaitLog("MainActivity", "Deep link received: \nmcgame://castle/gift", 5000));
    }

    @Test
    public void unityBridgeReachesCrashlyticsAndTheDeviceId() throws Exception {
        start();
        CrashlyticsWrapper.setCustomKey("level", "Int32", "12");
        // A value that parses as Int32 is set as a custom key.
        assertTrue(GameHost.awaitLog("FirebaseCrashlytics", "key level = 12", 1000));
        CrashlyticsWrapper.setCustomKey("level", "Int32", "twelve");
        // A value that does not parse is logged as invalid instead of being set.
        assertTrue(GameHost.awaitLog("CrashlyticsWrapper", "Invalid data type (Int32) passed from Unity setCustomKey method.", 1000));
        assertEquals(UDIDManager.bfgUDID(), bfgUtilsUnityWrapper.bfgUDID());
    }
}
