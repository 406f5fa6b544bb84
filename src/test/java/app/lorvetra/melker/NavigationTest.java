/*
 * Tests the app's navigation from the category, splash and web screens. They click the bottom
 * items, the search bar and the retry button on the no-connection card, then read which activity
 * was started with which URL extra. A signed-in session's cart total has to reach the badge. The
 * network is switched off and on through the Robolectric shadow of ConnectivityManager, and the
 * saved connected NetworkInfo is put back before each retry.
 */
package app.lorvetra.melker;

import static app.lorvetra.melker.Harness.await;
import static app.lorvetra.melker.Harness.categories;
import static app.lorvetra.melker.Harness.nextStarted;
import static app.lorvetra.melker.Harness.signIn;
import static app.lorvetra.melker.Harness.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.lorvetra.melker.activities.CategoryActivity;
import app.lorvetra.melker.activities.MainWeb;
import app.lorvetra.melker.activities.SearchActivity;
import app.lorvetra.melker.activities.SplashActivity;
import app.lorvetra.melker.utils.App;
import app.lorvetra.melker.utils.KeyWords;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void eachBottomItemAndTheSearchBarStartTheirScreens() {
        // Clicking the category item further down starts nothing, which shows this screen counts
        // itself as the category tab.
        Activity activity = categories();
        activity.findViewById(R.id.bnv_item_home).performClick();
        // The home item opens MainWeb with no URL extra, so MainWeb loads its own default page.
        Intent home = nextStarted();
        assertEquals(MainWeb.class.getName(), home.getComponent().getClassName());
        assertFalse(home.hasExtra(KeyWords.URL.name()));
        activity.findViewById(R.id.bnv_item_cart).performClick();
        // Cart and account open MainWeb with their page in the URL extra.
        assertEquals("https://www.shop.example/app/cart.php", nextStarted().getStringExtra(KeyWords.URL.name()));
        activity.findViewById(R.id.bnv_item_account).performClick();
        assertEquals("https://www.shop.example/app/profile.php", nextStarted().getStringExtra(KeyWords.URL.name()));
        activity.findViewById(R.id.bnv_item_category).performClick();
        // Reads the shadow queue directly because no intent is expected here. The screen already
        // shown starts nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        activity.findViewById(R.id.linear_search_view).performClick();
        assertEquals(SearchActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The reverse direction: from MainWeb, the category item must start CategoryActivity.
        MainWeb web = Robolectric.buildActivity(MainWeb.class).setup().get();
        // The click is checked with the loading status set to HIDE.
        web.loading(MainWeb.LoadingStatus.HIDE);
        web.findViewById(R.id.bnv_item_category).performClick();
        assertEquals(CategoryActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void badgeShowsTheCartTotalOfTheSession() {
        // Three items are put into the cart of the session whose token signIn returned.
        stub().addToCart(signIn(), 3);
        TextView badge = categories().findViewById(R.id.text_badge);
        // The badge is filled after a backend call returns, so the test waits for it to show
        // rather than reading it at once.
        await("the badge", badge::isShown);
        assertEquals("3", badge.getText().toString());
        // The total is also kept under BADGE_CART. The default of 0 makes a missing key fail the
        // assertion.
        assertEquals(3, App.getShared().getInt(KeyWords.BADGE_CART.name(), 0));
    }

    @Test
    public void noConnectionShowsTheCardWhoseRetryCallsBack() {
        stub();
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored before each retry.
        NetworkInfo connected = manager.getActiveNetworkInfo();
        // A null active network is what the app reads as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 200 ms of main-looper time lets the splash run its connectivity check and show the card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.findViewById(R.id.noInternet_dialogParent).isShown());
        shadowOf(manager).setActiveNetworkInfo(connected);
        // The card's retry button uses this id on every screen. Once the connection is back, the
        // splash proceeds to MainWeb.
        splash.findViewById(R.id.btn_spin_and_win_redeem).performClick();
        assertEquals(MainWeb.class.getName(), nextStarted().getComponent().getClassName());

        // An empty cached category list is stored before the category screen is built offline.
        App.getShared().edit().putString(KeyWords.JSON_CATEGORIES.name(), "[]").apply();
        shadowOf(manager).setActiveNetworkInfo(null);
        ActivityController<CategoryActivity> category = Robolectric.buildActivity(CategoryActivity.class).setup();
        // Only setup() has run, with no idling, and the card already shows, so this screen checks
        // the connection while it is being created.
        assertTrue(category.get().findViewById(R.id.noInternet_dialogParent).isShown());
        shadowOf(manager).setActiveNetworkInfo(connected);
        category.get().findViewById(R.id.btn_spin_and_win_redeem).performClick();
        // The retry hides the card only after time passes on the main looper, so it is idled for 1
        // s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(category.get().findViewById(R.id.noInternet_dialogParent).isShown());

        shadowOf(manager).setActiveNetworkInfo(null);
        Activity activity = Robolectric.buildActivity(MainWeb.class).setup().get();
        View card = activity.findViewById(R.id.noInternet_dialogParent);
        Button retry = activity.findViewById(R.id.btn_spin_and_win_redeem);
        assertTrue(card.isShown());
        // The button first reads tryAgain.
        assertEquals(activity.getString(R.string.tryAgain), retry.getText().toString());

        shadowOf(manager).setActiveNetworkInfo(connected);
        retry.performClick();
        // Right after the click, and before any idling, the button shows checking_network with the
        // spinner and is disabled, which stops repeated taps while the check is pending.
        assertEquals(activity.getString(R.string.checking_network), retry.getText().toString());
        assertTrue(activity.findViewById(R.id.progress_check_internet).isShown());
        assertFalse(retry.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(card.isShown());
    }
}
