/*
 * Robolectric tests of the category list and the sub-category screen against the BackendStub
 * started by stub(). The first test starts with nothing cached, expects the try-again toast, waits
 * for the fetched categories to land in shared preferences, then checks the rows, the intents
 * their clicks start and a pull-to-refresh. The second opens a sub-category screen with a stored
 * token and cookie and checks its first WebView load, the sub-sub category list and its highlight,
 * which links stay in the WebView, and refresh.
 */
package app.lorvetra.melker;

import static app.lorvetra.melker.Harness.await;
import static app.lorvetra.melker.Harness.categories;
import static app.lorvetra.melker.Harness.nextStarted;
import static app.lorvetra.melker.Harness.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.lorvetra.melker.activities.MainWeb;
import app.lorvetra.melker.activities.SubCategoryActivity;
import app.lorvetra.melker.utils.App;
import app.lorvetra.melker.utils.KeyWords;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

    /**
     * The listing of sub category 11 in main category 1; the second test appends &ssubID= to it
     * for a sub-sub category.
     */
    private static final String LISTING = "https://www.shop.example/app/app-search.php?subID=11&mainID=1";

    @Test
    public void emptyCacheFetchesTheCategoriesWhichThenListWithTheirSubCategories() throws Exception {
        // The first screen is built while no categories are cached, so its latest toast must be
        // the try-again text.
        assertEquals(categories().getString(R.string.tryAgain), ShadowToast.getTextOfLatestToast());
        // A non-empty JSON_CATEGORIES shows that the fetch finished and stored its answer; a
        // second screen is then built so that it reads this cache.
        await("the categories", () -> !App.getShared().getString(KeyWords.JSON_CATEGORIES.name(), "").isEmpty());

        Activity activity = categories();
        RecyclerView main = activity.findViewById(R.id.recycler_view_main);
        assertEquals(2, main.getAdapter().getItemCount());
        View digital = main.getChildAt(0);
        assertEquals("کالای دیجیتال", ((TextView) digital.findViewById(R.id.textView_category_title)).getText().toString());
        RecyclerView subs = digital.findViewById(R.id.recycler_view_sub);
        // getChildCount counts laid-out rows, so both sub categories of the first main category
        // must be on screen.
        assertEquals(2, subs.getChildCount());

        subs.getChildAt(0).performClick();
        Intent sub = nextStarted();
        assertEquals(SubCategoryActivity.class.getName(), sub.getComponent().getClassName());
        assertEquals(LISTING, sub.getStringExtra(KeyWords.URL.name()));
        assertEquals("کالای دیجیتال", sub.getStringExtra(KeyWords.MAIN_CAT.name()));
        assertEquals("موبایل", sub.getStringExtra(KeyWords.SUB_CAT.name()));
        assertEquals("11", sub.getStringExtra(KeyWords.SUB_ID.name()));
        assertTrue(sub.getStringExtra(KeyWords.IMAGE_LINK.name()).endsWith("/app/images/mobile.png"));

        digital.findViewById(R.id.textView_see_all).performClick();
        Intent all = nextStarted();
        assertEquals(MainWeb.class.getName(), all.getComponent().getClassName());
        assertEquals("https://www.shop.example/app/search.php?mainID=1", all.getStringExtra(KeyWords.URL.name()));

        // The loading view must show on refresh, hide after two seconds, and the list must still
        // hold both main categories.
        refresh(activity);
        assertTrue(activity.findViewById(R.id.loading).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(activity.findViewById(R.id.loading).isShown());
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler_view_main)).getAdapter().getItemCount());
    }

    /** Pulls to refresh. */
    private static void refresh(Activity activity) throws Exception {
        // The refresh listener is taken by reflection from SwipeRefreshLayout's private mListener
        // field, so a library version that renames the field makes this throw
        // NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe))).onRefresh();
    }

    private static Activity subCategory(String id) {
        stub();
        // The stored cookie is expected again among the headers of the WebView's first load.
        App.getShared().edit().putString(KeyWords.TOKEN.name(), "t1").putString(KeyWords.COOKIE.name(), "sid=c1").apply();
        return Robolectric.buildActivity(SubCategoryActivity.class, new Intent()
                .putExtra(KeyWords.URL.name(), LISTING).putExtra(KeyWords.SUB_ID.name(), id)
                .putExtra(KeyWords.MAIN_CAT.name(), "کالای دیجیتال").putExtra(KeyWords.SUB_CAT.name(), "موبایل")).setup().get();
    }

    @Test
    public void subCategoryListsItsItemsAndEachLoadsItsListing() throws Exception {
        Activity activity = subCategory("11");
        WebView web = activity.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(web);
        assertEquals("کالای دیجیتال --> موبایل", ((TextView) activity.findViewById(R.id.text_category)).getText().toString());
        assertEquals(LISTING, page.getLastLoadedUrl());
        assertEquals("sid=c1", page.getLastAdditionalHttpHeaders().get("Cookie"));
        RecyclerView list = activity.findViewById(R.id.recycler_view_sub_category);
        // The adapter is set only once the sub-sub categories arrive, so its presence marks the
        // answer; sub category 11 has three of them.
        await("the sub-sub categories", () -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getItemCount());

        page.getWebViewClient().onPageFinished(web, LISTING);
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(1).performClick();
        // Clicking the second item loads the listing with that item's id added as ssubID and moves
        // the highlight from the primary item to it.
        assertEquals(LISTING + "&ssubID=112", page.getLastLoadedUrl());
        assertTrue(list.getChildAt(1).isSelected());
        View primary = activity.findViewById(R.id.layout_primary_item);
        assertFalse(primary.isSelected());
        primary.performClick();
        assertEquals(LISTING, page.getLastLoadedUrl());
        assertTrue(primary.isSelected());
        assertFalse(list.getChildAt(1).isSelected());
        // a recycled view takes the highlight of the item that it shows now
        list.getChildAt(2).performClick();
        // After item 2 is clicked, the two holders swap items: the view now showing item 0 must
        // lose the highlight and the one showing item 2 must gain it.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(list.getChildAt(2)), 0);
        list.getAdapter().bindViewHolder(list.getChildViewHolder(list.getChildAt(0)), 2);
        assertFalse(list.getChildAt(2).isSelected());
        assertTrue(list.getChildAt(0).isSelected());

        // Listing URLs stay in the WebView (false), while a product page is taken over and opened
        // as a new screen with its URL.
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(web, LISTING + "&ssubID=113"));
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "https://www.shop.example/app/product.php?code=1001"));
        assertEquals("https://www.shop.example/app/product.php?code=1001", nextStarted().getStringExtra(KeyWords.URL.name()));
        refresh(activity);
        // Refresh here reloads the WebView exactly once.
        assertEquals(1, page.getReloadInvocations());

        // An id the stub has no entries for leaves the list without an adapter even after two
        // seconds.
        Activity unknown = subCategory("99");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(((RecyclerView) unknown.findViewById(R.id.recycler_view_sub_category)).getAdapter());
    }
}
