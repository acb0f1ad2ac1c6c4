package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.midalor.sdk.core.RaveLeaderboard;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RaveActionPipelineTest {

    private static void await(CountDownLatch latch) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!latch.await(20, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    @After
    public void tearDown() {
        MidaLor.destroy();
    }

    /**
     * updateLeaderboards -> RaveMeManager -> MeApiController -> GGService -> RaveServer -> the
     * GetLeaderboards processor -> RaveMeCache -> the listener; the leaderboard is then read from
     * the cache.
     */
    @Test
    public void leaderboardsComeThroughTheActionPipelineIntoTheCache() throws Exception {
        StandInServer server = StandInServer.get();
        server.route("GET", "/v5/me/application/leaderboards", request -> new StandInServer.Reply(200,
                "{\"data\":{\"leaderboards\":[{\"key\":\"lb1\",\"name\":\"Top\",\"is_asc\":false,"
                        + "\"high_score\":10,\"global_position\":4,\"contacts_position\":2}]}}"));
        String config = "{\"RaveSettings.General.ServerURL\":\"" + server.url() + "\","
                + "\"RaveSettings.General.ApplicationID\":\"0123456789abcdef0123456789abcdef\","
                + "\"RaveSettings.General.AutoGuestLogin\":\"false\"}";
        CountDownLatch ready = new CountDownLatch(1);
        RaveException[] error = new RaveException[1];
        MidaLor.initializeRaveWithConfig(RuntimeEnvironment.getApplication(),
                new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)), e -> {
                    error[0] = e;
                    ready.countDown();
                });
        await(ready);
        assertNull(error[0]);

        CountDownLatch done = new CountDownLatch(1);
        MidaLor.leaderboardsManager.updateLeaderboards(e -> {
            error[0] = e;
            done.countDown();
        });
        await(done);

        assertNull(error[0]);
        RaveLeaderboard leaderboard = MidaLor.leaderboardsManager.getLeaderboard("lb1");
        assertEquals(Integer.valueOf(10), leaderboard.getHighScore());
        assertEquals(Integer.valueOf(4), leaderboard.getGlobalPosition());
        assertEquals(Integer.valueOf(2), leaderboard.getFriendsPosition());
    }
}
