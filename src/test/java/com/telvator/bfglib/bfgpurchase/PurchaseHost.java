package com.telvator.bfglib.bfgpurchase;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.config.Config;
import com.telvator.bfglib.config.CoreConfig;
import com.telvator.mcgooglef2p.GameHost;
import com.telvator.mcgooglef2p.MCPurchaseController;
import com.telvator.mcgooglef2p.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The game started (GameHost), then its purchases as in a new process: the store that core.app_store
 * names, fresh and without a store key, and a fresh game purchase controller, set up as the game
 * does. Everything bfgPurchase posts is heard as "NAME object"; what reached the engine is what its
 * stand-in logged under "engine".
 */
public final class PurchaseHost {
    public static final String COINS = "com.telvator.mcgooglef2p.pileofcoins";
    private static final String[] NOTES = {"NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", "NOTIFICATION_BILLING_INITIALIZE_FAILED",
            "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", "NOTIFICATION_PURCHASE_ASKUSER", "NOTIFICATION_PURCHASE_STARTED",
            "NOTIFICATION_PURCHASE_SUCCEEDED", "NOTIFICATION_PURCHASE_FAILED", "NOTIFICATION_RESTORE_SUCCEEDED",
            "NOTIFICATION_RESTORE_COMPLETED", "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED",
            "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED"};

    public final List<String> heard = new ArrayList<>();
    private ActivityController<MainActivity> controller;

    public void hear(NSNotification note) {
        heard.add(note.getName() + " " + note.getObject());
    }

    public bfgPurchase start(String appStore) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = GameHost.start(controller);
        freshStore(appStore);
        for (String note : NOTES) {
            NSNotificationCenter.defaultCenter().addObserver(this, "hear", note);
        }
        MCPurchaseController.getInstance().startPurchasingService(activity);
        return bfgPurchase.sharedInstance();
    }

    /** A store key as the decryption would give it (a test's key: the product's own stays hidden). */
    public static void giveStoreKey(String key) {
        bfgSettings.set(bfgSettings.BFG_SETTING_STORE_KEY, key);
        NSNotificationCenter.postNotificationWithParameter(bfgPurchaseGoogle.NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED, key);
    }

    /** Runs the main looper until the line was heard, or 10 s are up; says whether it was. */
    public boolean await(String line) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            ShadowLooper.idleMainLooper();
            if (heard.contains(line)) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    public static boolean awaitEngine(String call) throws InterruptedException {
        return GameHost.awaitLog("engine", call, 10000);
    }

    public void finish() throws Exception {
        NSNotificationCenter.defaultCenter().removeObserver(this);
        freshStore("google");
        controller.pause().stop();
        ShadowLog.clear();
    }

    private static void freshStore(String appStore) throws Exception {
        bfgPurchase old = bfgPurchase.sharedInstance();
        old.cleanupService();
        NSNotificationCenter.defaultCenter().removeObserver(old);
        Field game = MCPurchaseController.class.getDeclaredField("instance");
        game.setAccessible(true);
        NSNotificationCenter.defaultCenter().removeObserver(MCPurchaseController.getInstance());
        game.set(null, null);
        bfgSettings.set(bfgSettings.BFG_SETTING_STORE_KEY, null);
        PurchaseStatus.serviceIsStarted = false;
        Config.Companion.getInstance().getCoreConfig().applyOverrideValues(new CoreConfig(null, null, appStore, null));
        bfgPurchaseInternal.initialize(Config.Companion.getInstance().getCoreConfig().getAppStore());
    }
}
