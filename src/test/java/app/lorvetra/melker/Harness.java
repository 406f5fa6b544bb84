package app.lorvetra.melker;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.lorvetra.melker.activities.CategoryActivity;
import app.lorvetra.melker.activities.SplashActivity;
import app.lorvetra.melker.stubs.BackendStub;
import app.lorvetra.melker.utils.App;
import app.lorvetra.melker.utils.KeyWords;

import com.squareup.picasso.PicassoProvider;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs the app's main thread while its calls to the backend stand-in come back. */
final class Harness {

    /** The backend stand-in, and the provider that the phone starts with the app's process. */
    static BackendStub stub() {
        Robolectric.setupContentProvider(PicassoProvider.class, "app.lorvetra.melker.com.squareup.picasso");
        try {
            return BackendStub.start();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static void await(String what, BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            turn();
            if (done.getAsBoolean()) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the answers still on their way come back. */
    static void settle() {
        for (int i = 0; i < 25; i++) {
            turn();
        }
    }

    /** A short wait for the backend's answers, then the main thread runs what they posted. */
    private static void turn() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The next activity the app starts, waiting for it. */
    static Intent nextStarted() {
        Intent[] next = new Intent[1];
        await("an activity to start", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The category screen once its loading view has gone. */
    static Activity categories() {
        stub();
        Activity activity = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /** Signs in through the splash screen and returns the stored token. */
    static String signIn() {
        stub();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertNotNull(nextStarted());
        return App.getShared().getString(KeyWords.TOKEN.name(), "");
    }

    private Harness() {
    }
}
