/*
 * Follows one search query from SearchActivity into MainWeb and back through the search history.
 * Submitting the query starts MainWeb with the results URL. MainWeb loads that URL and shows the
 * query. A later SearchActivity lists the query, reopens it on a tap and deletes it with the clear
 * icon, and the emptied history is in shared preferences after pause.
 */
package app.lorvetra.melker;

import static app.lorvetra.melker.Harness.nextStarted;
import static app.lorvetra.melker.Harness.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import app.lorvetra.melker.activities.MainWeb;
import app.lorvetra.melker.activities.SearchActivity;
import app.lorvetra.melker.utils.App;
import app.lorvetra.melker.utils.KeyWords;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The query is appended to this prefix as is. For the query used here the expected URL is the
     * prefix followed directly by the same characters, with no percent-encoding.
     */
    private static final String RESULTS = "https://www.shop.example/app/app-search.php?query=";

    @Test
    public void queryOpensInMainWebAndStaysInTheHistoryUntilCleared() {
        stub();
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class).setup();
        ((SearchView) search.get().findViewById(R.id.search_bar)).setQuery("گوشی", true);
        Intent results = nextStarted();
        assertEquals(RESULTS + "گوشی", results.getStringExtra(KeyWords.URL.name()));
        // The first search screen is torn down before MainWeb is built from the intent it started.
        search.pause().stop().destroy();

        MainWeb web = Robolectric.buildActivity(MainWeb.class, results).setup().get();
        assertEquals(RESULTS + "گوشی", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("گوشی", ((TextView) web.findViewById(R.id.text_search_query)).getText().toString());

        ActivityController<SearchActivity> again = Robolectric.buildActivity(SearchActivity.class).setup();
        RecyclerView history = again.get().findViewById(R.id.recycler_view_history);
        // Idling lets the RecyclerView bind and lay out its rows, so getChildCount reflects the
        // history.
        shadowOf(Looper.getMainLooper()).idle();
        // One row, for the single query submitted above.
        assertEquals(1, history.getChildCount());
        history.getChildAt(0).findViewById(R.id.textView_history).performClick();
        assertEquals(RESULTS + "گوشی", nextStarted().getStringExtra(KeyWords.URL.name()));

        history.getChildAt(0).findViewById(R.id.imageView_clear_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, history.getChildCount());
        // The emptied history is checked in shared preferences only after pause. The null default
        // means the stored set has to exist as well as be empty.
        again.pause();
        assertTrue(App.getShared().getStringSet(KeyWords.SEARCH_HISTORY.name(), null).isEmpty());
    }
}
