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
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import com.facebook.AccessToken;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.SocialApi;
import standin.StandInServer;

/**
 * Starts MidaLor as the game does, against the stand-in server's social API, and waits for the
 * SDK's callbacks while running the main looper.
 */
public abstract class SocialTestSupport {
    static final String APP_ID = "0123456789abcdef0123456789abcdef";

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

    static SocialApi social() throws Exception {
        return SocialApi.get();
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
    static void start(boolean autoGuestLogin, String... settings) throws Exception {
        StringBuilder config = new StringBuilder("{\"RaveSettings.General.ServerURL\":\"" + StandInServer.get().url() + "\","
                + "\"RaveSettings.General.ApplicationID\":\"" + APP_ID + "\","
                + "\"RaveSettings.General.AutoGuestLogin\":\"" + autoGuestLogin + "\"");
        for (int i = 0; i < settings.length; i += 2) {
            config.append(",\"RaveSettings.").append(settings[i]).append("\":\"").append(settings[i + 1]).append('"');
        }
        config.append('}');
        social();
        ok(listener -> MidaLor.initializeRaveWithConfig(RuntimeEnvironment.getApplication(),
                new ByteArrayInputStream(config.toString().getBytes(StandardCharsets.UTF_8)), listener));
        ok(l -> {
            ((RaveCoreAuthentication) MidaLor.authenticationManager).setLoginSystemRunListener(l);
            MidaLor.onStart(Robolectric.buildActivity(Activity.class).setup().get());
        });
    }

    /** Starts the SDK (settings: name and value pairs) and signs up and in with a new email account; returns its email. */
    static String startSignedIn(String name, String... settings) throws Exception {
        start(false, settings);
        String email = name + System.nanoTime() + "@example.com";
        ok(l -> MidaLor.authenticationManager.signUpWithEmail(email, "secret1", l));
        ok(l -> MidaLor.authenticationManager.signInWithEmail(email, "secret1", l));
        return email;
    }

    @After
    public void stopSdk() {
        AccessToken.setCurrentAccessToken(null);
        MidaLor.destroy();
    }
}
