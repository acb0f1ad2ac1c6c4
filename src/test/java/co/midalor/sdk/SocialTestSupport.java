package co.midalor.sdk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import co.midalor.sdk.internal.core.RaveCoreAuthentication;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.SignInServer;
import standin.SocialApi;
import standin.StandInServer;

/**
 * Starts MidaLor as the game does, against the stand-in server's social API, and waits for the
 * SDK's callbacks while running the main looper.
 */
public abstract class SocialTestSupport {
    static final String APP_ID = "0123456789abcdef0123456789abcdef";
    private static SocialApi social;

    /** The result of one callback: a value (for two-argument listeners) and the error. */
    static class Outcome<T> {
        private final CountDownLatch done = new CountDownLatch(1);
        T value;
        RaveException error;

        void set(T value, RaveException error) {
            this.value = value;
            this.error = error;
            done.countDown();
        }

        void done(RaveException error) {
            set(null, error);
        }

        Outcome<T> await() {
            waitFor(() -> done.getCount() == 0);
            return this;
        }

        T ok() {
            await();
            assertNull(String.valueOf(error), error);
            return value;
        }
    }

    static synchronized SocialApi social() throws Exception {
        if (social == null) {
            StandInServer server = StandInServer.get();
            social = SocialApi.install(server, SignInServer.install(server));
        }
        return social;
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** Runs a call that reports through a RaveCompletionListener and returns its error. */
    static RaveException complete(Consumer<RaveCompletionListener> call) {
        Outcome<Void> outcome = new Outcome<>();
        call.accept(outcome::done);
        return outcome.await().error;
    }

    static void ok(Consumer<RaveCompletionListener> call) {
        RaveException error = complete(call);
        assertNull(String.valueOf(error), error);
    }

    /**
     * Initializes the SDK from a JSON config, as bfgRave does, then starts it on an activity and
     * waits until the login system has run.
     */
    static void start(boolean autoGuestLogin) throws Exception {
        String config = "{\"RaveSettings.General.ServerURL\":\"" + StandInServer.get().url() + "\","
                + "\"RaveSettings.General.ApplicationID\":\"" + APP_ID + "\","
                + "\"RaveSettings.General.LogLevel\":\"debug\",\"RaveSettings.General.AutoGuestLogin\":\"" + autoGuestLogin + "\"}";
        social();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ok(listener -> MidaLor.initializeRaveWithConfig(RuntimeEnvironment.getApplication(),
                new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)), listener));
        ok(l -> {
            ((RaveCoreAuthentication) MidaLor.authenticationManager).setLoginSystemRunListener(l);
            MidaLor.onStart(Robolectric.buildActivity(Activity.class).setup().get());
        });
    }

    /** Starts the SDK and signs up and in with a new email account; returns its email. */
    static String startSignedIn(String name) throws Exception {
        start(false);
        String email = name + System.nanoTime() + "@example.com";
        ok(l -> MidaLor.authenticationManager.signUpWithEmail(email, "secret1", l));
        ok(l -> MidaLor.authenticationManager.signInWithEmail(email, "secret1", l));
        return email;
    }

    @After
    public void stopSdk() {
        MidaLor.destroy();
    }
}
