/*
 * Robolectric tests of the splash screen's sign-in and routing, each launch run against the
 * BackendStub from stub() and ended by waiting for the screen it opens. They check that a first
 * launch stores a new token and cookie and opens MainWeb with that cookie, that a stored token is
 * kept and a refused one replaced, that a newer version code brings a non-cancelable update
 * dialog, that only app URLs reach MainWeb, and that refused or failing calls bring an alert whose
 * OK retries.
 */
package app.lorvetra.melker;

import static app.lorvetra.melker.Harness.await;
import static app.lorvetra.melker.Harness.nextStarted;
import static app.lorvetra.melker.Harness.settle;
import static app.lorvetra.melker.Harness.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.lorvetra.melker.activities.MainWeb;
import app.lorvetra.melker.activities.SplashActivity;
import app.lorvetra.melker.utils.App;
import app.lorvetra.melker.utils.KeyWords;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Starts the splash screen with the given intent and returns the intent of the screen it
     * opens, failing if none starts in time.
     */
    private static Intent launch(Intent intent) {
        stub();
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        return nextStarted();
    }

    /**
     * Reads a stored preference, with an empty string for a missing key.
     */
    private static String stored(KeyWords key) {
        return App.getShared().getString(key.name(), "");
    }

    @Test
    public void newTokenAndCookieAreStoredAndMainWebOpensWithTheCookie() {
        Intent main = launch(new Intent());
        assertEquals(MainWeb.class.getName(), main.getComponent().getClassName());
        assertFalse(stored(KeyWords.TOKEN).isEmpty());
        assertTrue(stored(KeyWords.COOKIE).startsWith("sid="));
        assertEquals(stored(KeyWords.COOKIE), main.getStringExtra(KeyWords.COOKIE.name()));
        // A launch without a URL passes no URL extra on.
        assertFalse(main.hasExtra(KeyWords.URL.name()));
    }

    @Test
    public void storedTokenGoesStraightToAuthAndARefusedOneIsReplaced() {
        launch(new Intent());
        String token = stored(KeyWords.TOKEN);
        launch(new Intent());
        // The second launch must reuse the stored token rather than get a new one.
        assertEquals(token, stored(KeyWords.TOKEN));

        // A token the stub does not know must be swapped for a fresh one, different from both it
        // and the first token.
        App.getShared().edit().putString(KeyWords.TOKEN.name(), "unknown").apply();
        launch(new Intent());
        assertNotEquals("unknown", stored(KeyWords.TOKEN));
        assertNotEquals(token, stored(KeyWords.TOKEN));
    }

    private static AlertDialog updateDialog(SplashActivity[] splash) {
        // The property makes the stub announce version code 2; it is cleared in finally so later
        // tests see the default even if the wait fails.
        System.setProperty("melker.stub.version_code", "2");
        try {
            stub();
            splash[0] = Robolectric.buildActivity(SplashActivity.class).setup().get();
            await("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            System.clearProperty("melker.stub.version_code");
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Resetting the shadow lets the next call wait for a new dialog instead of finding this
        // one.
        ShadowAlertDialog.reset();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        return dialog;
    }

    @Test
    public void newerVersionOffersTheUpdatePageOrGoesOn() {
        SplashActivity[] splash = new SplashActivity[1];
        updateDialog(splash).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts the update page for a result; a cancelled result must still
        // lead on to MainWeb.
        Intent update = shadowOf(splash[0]).getNextStartedActivityForResult().intent;
        assertEquals(Uri.parse("https://www.shop.example/app/app_update"), update.getData());
        shadowOf(splash[0]).receiveResult(update, Activity.RESULT_CANCELED, null);
        assertEquals(MainWeb.class.getName(), nextStarted().getComponent().getClassName());

        updateDialog(splash).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(MainWeb.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void launchUrlReachesMainWebOnlyWhenItIsAnAppUrl() {
        String page = "https://www.shop.example/app/product.php?code=1001";
        assertEquals(page, launch(new Intent().putExtra(KeyWords.URL.name(), page)).getStringExtra(KeyWords.URL.name()));
        assertEquals(page, launch(new Intent(Intent.ACTION_VIEW, Uri.parse(page))).getStringExtra(KeyWords.URL.name()));
        // A URL on another host, or on the right host over plain http, is dropped instead of being
        // passed to MainWeb.
        assertFalse(launch(new Intent().putExtra(KeyWords.URL.name(), "https://elsewhere.example/app/")).hasExtra(KeyWords.URL.name()));
        assertFalse(launch(new Intent().putExtra(KeyWords.URL.name(), "http://www.shop.example/app/")).hasExtra(KeyWords.URL.name()));
    }

    /** Lets the answers still on their way come back, and checks that none of them started a screen. */
    private static void nothingStarts() {
        // settle gives 25 short turns of sleep and main-looper time, so late answers have had
        // their chance to start something.
        settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The sign-in alert waits for its OK, which asks once, and the screen that this opens. */
    private static Intent okOnTheAlert() {
        // The alert must block until its OK: nothing starts before the click, and exactly one
        // screen starts after it, which shows the retry asks once.
        await("the alert", () -> ShadowDialog.getLatestDialog() != null);
        nothingStarts();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        ShadowDialog.reset();
        Intent next = nextStarted();
        nothingStarts();
        return next;
    }

    @Test
    public void refusedNewTokenShowsTheAlertWhoseOkAsksAgain() {
        // failNext has the stub answer the next get_app_token with HTTP 200 but no token, so
        // nothing is stored until the retry.
        stub().failNext("get_app_token", 200);
        Robolectric.buildActivity(SplashActivity.class).setup();
        await("the alert", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("", stored(KeyWords.TOKEN));
        assertEquals(MainWeb.class.getName(), okOnTheAlert().getComponent().getClassName());
        assertFalse(stored(KeyWords.TOKEN).isEmpty());
    }

    @Test
    public void httpErrorsShowTheAlertWhoseOkAsksAgain() {
        stub().failNext("get_app_token", 500);
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainWeb.class.getName(), okOnTheAlert().getComponent().getClassName());
        String token = stored(KeyWords.TOKEN);
        // The stored token's auth_token check fails with 503; after the retry the same token must
        // remain.
        stub().failNext("auth_token", 503);
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainWeb.class.getName(), okOnTheAlert().getComponent().getClassName());
        assertEquals(token, stored(KeyWords.TOKEN));
    }
}
