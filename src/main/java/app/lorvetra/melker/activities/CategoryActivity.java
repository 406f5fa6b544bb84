/*
 * Lists the categories saved under JSON_CATEGORIES in a right-to-left vertical RecyclerView, using
 * BaseActivity for the layout, navigation, loading overlay and network check. The JSON string is
 * read once when the activity object is built; when it is empty, a fetch through getCategories is
 * started. Pull-to-refresh rebuilds the list from the data already parsed, and short timers hide
 * the loading overlay at start and after each refresh.
 */
package app.lorvetra.melker.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.lorvetra.melker.R;
import app.lorvetra.melker.adapter.CategoryAdapter;
import app.lorvetra.melker.connection.retrofit.NetworkUtil;
import app.lorvetra.melker.models.MainCategory;
import app.lorvetra.melker.utils.App;
import app.lorvetra.melker.utils.KeyWords;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class CategoryActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private List<MainCategory> mainCategoryList = new ArrayList<>();
    /**
     * Read when the activity is constructed, before onCreate, so categories stored later by
     * getCategories are seen only after the activity is recreated or reopened.
     */
    private final String json = App.getShared().getString(KeyWords.JSON_CATEGORIES.name(), "");
    SwipeRefreshLayout swipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("test3", "CategoryActivity: onCreate: json: " + json);
        loading(LoadingStatus.SHOW);
        // swipe is already bound here because super.onCreate calls the initViews override below.
        swipe.setHorizontalScrollBarEnabled(false);
        // A refresh rebuilds the adapter from mainCategoryList without re-reading preferences,
        // then clears the overlay and the spinner after 1000 ms.
        swipe.setOnRefreshListener(() -> {
            loading(LoadingStatus.SHOW);
            buildRecyclerView();
            new CountDownTimer(1000, 100) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    loading(LoadingStatus.HIDE);
                    swipe.setRefreshing(false);
                }
            }.start();
        });

        // Retry recreates the activity, which runs this whole onCreate again.
        checkNetwork(NetworkUtil.isNetworkAvailable(getActivity()), CategoryActivity.this::recreate);
        // An empty string means the categories have never been saved, so a fetch is started.
        if (json == null || json.isEmpty()) {
            Toast.makeText(this, getString(R.string.tryAgain), Toast.LENGTH_SHORT).show();
            getCategories();
        }
        selectedItem(WebPage.CATEGORY);
        mainCategoryList = new Gson().fromJson(json, new TypeToken<ArrayList<MainCategory>>() {
        }.getType());
        buildRecyclerView();
        // Keeps the overlay up for 700 ms after the list is built, then hides it.
        new CountDownTimer(700, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                loading(LoadingStatus.HIDE);
            }
        }.start();
    }

    @Override
    protected void initViews() {
        // Calling super first binds the base views, which onCreate in BaseActivity needs.
        super.initViews();
        recyclerView = findViewById(R.id.recycler_view_main);
        swipe = findViewById(R.id.swipe);
    }

    @Override
    protected int getViewId() {
        return R.layout.activity_category;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    /**
     * Creates a new adapter on every call, so each refresh replaces the whole list.
     */
    private void buildRecyclerView() {
        CategoryAdapter adapter = new CategoryAdapter(this, mainCategoryList);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }
}
