/*
 * Lets the user type a product search or pick a past one, and opens the matching shop search page
 * in MainWeb. Past queries live in history, loaded from shared preferences when the activity is
 * built, listed by SearchHistoryAdapter, grown by each submit and written back in onPause. A
 * submit and a history-row tap both start MainWeb with the search URL and the raw query as extras.
 */
package app.lorvetra.melker.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.collection.ArraySet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.lorvetra.melker.R;
import app.lorvetra.melker.adapter.SearchHistoryAdapter;
import app.lorvetra.melker.utils.App;
import app.lorvetra.melker.utils.KeyWords;

import java.util.HashSet;

public class SearchActivity extends AppCompatActivity {

    SearchView searchView;
    /**
     * A copy of the stored set, so queries added here change only this field until onPause saves
     * it; a missing key starts it empty.
     */
    HashSet<String> history = new HashSet<>(App.getShared().getStringSet(KeyWords.SEARCH_HISTORY.name(), new HashSet<>()));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        RecyclerView recyclerView = findViewById(R.id.recycler_view_history);
        Log.i("test-search", "onCreate: " + history.isEmpty() + "\t" + history.size());
        searchView = findViewById(R.id.search_bar);
        searchView.requestFocus(View.FOCUS_BACKWARD);
        searchView.setIconified(false);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        // The row position indexes history.toArray(), so a row maps to the query at that place in
        // the HashSet's iteration order, e.g. position 0 is the first element iteration yields.
        SearchHistoryAdapter adapter = new SearchHistoryAdapter(history, position -> {
            String url = "https://www.shop.example/app/app-search.php?query=" + history.toArray()[position];

            Intent intent = new Intent(SearchActivity.this, MainWeb.class);
            intent.putExtra(KeyWords.URL.name(), url);
            intent.putExtra(KeyWords.SEARCH_HISTORY.name(), (String) history.toArray()[position]);
            startActivity(intent);
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Closing the search box leaves the screen; returning false still lets SearchView run its
        // own close handling.
        searchView.setOnCloseListener(() -> {
            super.onBackPressed();
            return false;
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                Log.i("test-search", "onQueryTextSubmit: before: " + history.size());
                Log.i("test-search", "onQueryTextSubmit: before: SP: " + App.getShared().getStringSet(KeyWords.SEARCH_HISTORY.name(), new ArraySet<>()).size());
                // A repeated query leaves the set unchanged, since set entries are unique.
                history.add(query);
                Log.i("test-search", "onQueryTextSubmit: after: " + history.size());
                Log.i("test-search", "onQueryTextSubmit: after: SP: " + App.getShared().getStringSet(KeyWords.SEARCH_HISTORY.name(), new ArraySet<>()).size());

                adapter.setHistory(query);
                String url = "https://www.shop.example/app/app-search.php?query=" + query;

                Intent intent = new Intent(SearchActivity.this, MainWeb.class);
                intent.putExtra(KeyWords.URL.name(), url);
                intent.putExtra(KeyWords.SEARCH_HISTORY.name(), query);
                SearchActivity.this.startActivity(intent);
                // True marks the submit as handled, so SearchView takes no default action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }

    @Override
    protected void onPause() {
        // The editor gets a separate copy, not the field that later submits keep changing.
        HashSet<String> h = (HashSet<String>) history.clone();

        SharedPreferences.Editor editor = App.getShared().edit();
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the log below already sees the new size. onPause also runs when a submit or row tap
        // opens MainWeb, which saves the query just added.
        editor.putStringSet(KeyWords.SEARCH_HISTORY.name(), h).apply();
        Log.i("test-search", "onPause: " + App.getShared().getStringSet(KeyWords.SEARCH_HISTORY.name(), new ArraySet<>()).size());
        super.onPause();
    }
}
