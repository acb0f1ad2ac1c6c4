/*
 * Starts the game, calls the engine-facing crash logging wrapper, and checks through Robolectric's
 * log capture what the wrapper passed on. A plain message is logged as is. A C# exception yields
 * its error code and stack trace as custom keys, plus a recorded throwable carrying its message.
 */
package com.telvator.bfgunityandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvator.mcgooglef2p.GameHost;
import com.telvator.mcgooglef2p.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** Same Robolectric config as MainActivityTest: it starts MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CrashLoggingTest {
    @Test
    public void messagesAndExceptionsFromTheEngineReachCrashlytics() throws Exception {
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class);
        GameHost.start(game);
        CrashlyticsWrapper.log("boss fight started");
        // Waits up to one second, idling the main looper, for this exact log line.
        assertTrue(GameHost.awaitLog("FirebaseCrashlytics", "log: boss fight started", 1000));

        CrashlyticsWrapper.logCSharpException("E42", "Object reference not set", "at Boss.Update()");
        assertTrue(GameHost.awaitLog("FirebaseCrashlytics", "key errorCode = E42", 1000));
        assertTrue(GameHost.awaitLog("FirebaseCrashlytics", "key exStackTrace = at Boss.Update()", 1000));
        // Keeps the last log item that has a throwable, which is the most recent exception
        // recorded; if there is none, the assertion below throws a NullPointerException.
        ShadowLog.LogItem recorded = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseCrashlytics")) {
            if (item.throwable != null) {
                recorded = item;
            }
        }
        assertEquals("Object reference not set", recorded.throwable.getMessage());
        game.pause().stop();
    }
}
