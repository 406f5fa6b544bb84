/*
 * Shows a category detail screen made of a header with the main and sub category names and an
 * image, a primary item that loads the URL passed in the intent, and a horizontal list of
 * sub-subcategories fetched with get_ssub_categories. Picking a list entry appends its id as
 * ssubID to that URL and loads it in the same WebView. Tapping the primary item reloads the base
 * URL and clears the list's selection. The WebView keeps search pages in place and sends other
 * links to MainWeb. The list and the WebView stay hidden until a page finishes loading.
 */
package app.lorvetra.melker.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.lorvetra.melker.R;
import app.lorvetra.melker.adapter.SubCategoryAdapter;
import app.lorvetra.melker.connection.retrofit.RetrofitProvider;
import app.lorvetra.melker.models.ResponseModel;
import app.lorvetra.melker.models.SubCategory;
import app.lorvetra.melker.utils.App;
import app.lorvetra.melker.utils.KeyWords;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class SubCategoryActivity extends BaseActivity {

    private TextView textCategory;
    private TextView textPrimaryItem;
    private ImageView imageCategory;
    private RecyclerView recyclerViewSubCategory;
    private ConstraintLayout layout;
    private WebView webView;
    /**
     * Base page URL from the intent. Sub-subcategory URLs are built by appending "&ssubID=", which
     * assumes this URL already carries a query string.
     */
    private String URL_PRIMARY;

    /**
     * The sub-subcategory request is sent before super.onCreate, and its result is applied in a
     * later callback. The view fields used after super.onCreate are assigned only in initViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String subCatId = getIntent().getStringExtra(KeyWords.SUB_ID.name());
        getSubCategories(subCatId);
        super.onCreate(savedInstanceState);
        URL_PRIMARY = getIntent().getExtras().getString(KeyWords.URL.name());
        selectedItem(WebPage.CATEGORY);
        String mainCat = getIntent().getStringExtra(KeyWords.MAIN_CAT.name());
        String subCat = getIntent().getStringExtra(KeyWords.SUB_CAT.name());
        // Example: a main category "A" and a sub category "B" display as "A --> B".
        textCategory.setText(String.format("%s --> %s", mainCat, subCat));
        textPrimaryItem.setText(subCat);
        selectLayout(true);
        String imageLink = getIntent().getStringExtra(KeyWords.IMAGE_LINK.name());
        Picasso.get().load(imageLink).into(imageCategory);
        // Tapping the primary item returns to the base URL, marks it selected and deselects the
        // adapter's current entry.
        layout.setOnClickListener(v -> {
            configWebView(URL_PRIMARY);
            selectLayout(true);
            SubCategoryAdapter.deselect(SubCategoryAdapter.getCurrentSelected());
        });
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = App.getShared().getString(KeyWords.COOKIE.name(), "");
        Log.i("test-login", "onCreate: cookie loaded");
        // Sets the stored cookie for the app's base path so that WebView requests carry it;
        // configWebView also sends it as a header.
        cookieManager.setCookie("https://www.shop.example/app/", cookie);
        // Both stay hidden until onPageFinished shows them.
        recyclerViewSubCategory.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        configWebView(URL_PRIMARY);
        final SwipeRefreshLayout swipe = findViewById(R.id.swipe);
        swipe.setOnRefreshListener(() -> {
            webView.reload();
            // The refresh indicator is turned off after a fixed 750 ms, not when the reload
            // finishes.
            new Handler().postDelayed(() -> swipe.setRefreshing(false), 750);
        });
    }

    /**
     * On status 1, reads "extra" as the image URL and parses "categories" into a SubCategory list
     * with Gson, then builds the list. HTTP errors and other statuses are only logged, and the
     * list is never given an adapter.
     */
    private void getSubCategories(final String id) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("request", "get_ssub_categories");
        hashMap.put("id", id);
        RetrofitProvider.getApi().post(hashMap).enqueue(new Callback<ResponseModel>() {
            @EverythingIsNonNull
            @Override
            public void onResponse(@NonNull Call<ResponseModel> call, @NonNull Response<ResponseModel> response) {
                Log.i("test-sub-cat", "getSubCategories: onResponse: response: " + response.toString());
                Log.i("test-sub-cat", "getSubCategories: onResponse: body: " + response.body());
                if (response.isSuccessful() && response.body().getStatus()==1) {
                    Log.i("test-sub-cat", "getSubCategories: onResponse: jsonResponse: " + response.body().getResponse());
                    final String imageUrl = response.body().getResponse().getAsJsonObject().get("extra").getAsString();
                    List<SubCategory> ssubCategoryList = new Gson().fromJson(response.body().getResponse().getAsJsonObject().get("categories"), new TypeToken<ArrayList<SubCategory>>() {
                    }.getType());
                    configRecyclerView(ssubCategoryList, imageUrl);
                } else if (!response.isSuccessful()) {
                    Log.i("test-sub-cat", "getSubCategories: onResponse: responseCode: " + response.code());
                } else if (response.body().getStatus()!=1)  {
                    Log.i("test-sub-cat", "getSubCategories: onResponse: status !=1");
                }
            }

            @EverythingIsNonNull
            @Override
            public void onFailure(@NonNull Call<ResponseModel> call, @NonNull Throwable t) {
                Log.i("test-sub-cat", "getSubCategories: onFailure: " + t.getMessage());
                Toast.makeText(getActivity(), "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Each call loads the URL with the token, is_app and Cookie headers, then installs a new
     * WebViewClient. The extra headers go only with this loadUrl request, not with links followed
     * later inside the page.
     */
    private void configWebView(String url) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("token", App.getShared().getString(KeyWords.TOKEN.name(), ""));
        headers.put("is_app", "1");
        headers.put("Cookie", App.getShared().getString(KeyWords.COOKIE.name(), ""));
        webView.loadUrl(url, headers);
        Log.i("test-sub-cat", "configWebView: url: " + url);
        webView.setWebViewClient(new WebViewClient() {
            // Search pages stay in this view; any other link opens in MainWeb
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull WebResourceRequest request) {
                // This is a substring test, so a search URL with extra parameters still stays
                // here. Returning true cancels the load in this view after MainWeb is started with
                // the URL extra.
                final String mUrl = request.getUrl().toString();
                Log.i("test-sub-cat", "shouldOverrideUrlLoading(req): " + mUrl);
                if (mUrl.contains("https://www.shop.example/app/app-search.php?mainID")
                        || mUrl.contains("https://www.shop.example/app/app-search.php?subID")
                        || mUrl.contains("https://www.shop.example/app/app-search.php?ssubID")
                ) {
                    return false;
                } else {
                    Intent intent = new Intent(SubCategoryActivity.this, MainWeb.class);
                    intent.putExtra(KeyWords.URL.name(), mUrl);
                    startActivity(intent);
                    return true;

                }

            }

            // The String overload is used by older WebView versions and applies the same rule.
            @Override
            public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull String mUrl) {
                Log.i("test-sub-cat", "shouldOverrideUrlLoading(req): " + mUrl);
                if (mUrl.contains("https://www.shop.example/app/app-search.php?mainID")
                        || mUrl.contains("https://www.shop.example/app/app-search.php?subID")
                        || mUrl.contains("https://www.shop.example/app/app-search.php?ssubID")
                ) {
                    return false;
                } else {
                    Intent intent = new Intent(SubCategoryActivity.this, MainWeb.class);
                    intent.putExtra(KeyWords.URL.name(), mUrl);
                    startActivity(intent);
                    return true;

                }

            }

            @Override
            public void onPageStarted(WebView view, String mUrl, Bitmap favicon) {
                Log.i("test-sub-cat", "onPageStarted: " + mUrl);
                // Only pages whose URL contains ssubID show the loading indicator, but
                // onPageFinished hides it for every page.
                if (mUrl.contains("ssubID"))
                    loading(LoadingStatus.SHOW);
                super.onPageStarted(view, mUrl, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String mUrl) {
                Log.i("test-sub-cat", "onPageFinished: " + mUrl);
                loading(LoadingStatus.HIDE);
                super.onPageFinished(view, mUrl);
                // The first finished page reveals the list and the WebView that onCreate hid.
                recyclerViewSubCategory.setVisibility(View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The click handler reads the id at the clicked position from the same list the adapter shows.
     * For example, id 12 loads URL_PRIMARY followed by "&ssubID=12" and unselects the primary
     * item.
     */
    private void configRecyclerView(final List<SubCategory> ssubCategoryList, final String imageUrl) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        SubCategoryAdapter adapter = new SubCategoryAdapter(ssubCategoryList, imageUrl, this, (position, shareElement) -> {
            final String ssubId = ssubCategoryList.get(position).getId();
            final String ssubUrl = URL_PRIMARY.concat("&ssubID=").concat(ssubId);
            Log.i("test-sub-cat", "onResponse: onRecyclerClicked: url: " + ssubUrl);
            configWebView(ssubUrl);
            selectLayout(false);
        });
        // The adapter keeps this layout manager in a static slot, which onDestroy clears.
        SubCategoryAdapter.setLayoutManager(layoutManager);
        recyclerViewSubCategory.setLayoutManager(layoutManager);
        recyclerViewSubCategory.setAdapter(adapter);
    }

    /**
     * Selected raises the primary item to elevation 4 with a shadow drawn from its background
     * outline; unselected drops it to 0.
     */
    private void selectLayout(boolean selected) {
        layout.setSelected(selected);
        layout.setElevation(selected ? 4.0f : 0);
        layout.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
    }

    /**
     * Views are looked up after the base initViews; onCreate and the callbacks depend on these
     * fields being set.
     */
    @Override
    protected void initViews() {
        super.initViews();
        textCategory = findViewById(R.id.text_category);
        textPrimaryItem = findViewById(R.id.textView_sub_category_title);
        imageCategory = findViewById(R.id.image_sub_category);
        layout = findViewById(R.id.layout_primary_item);
        recyclerViewSubCategory = findViewById(R.id.recycler_view_sub_category);
        webView = findViewById(R.id.webView);
    }

    @Override
    public void onBackPressed() {
        // The WebView is hidden before the activity closes.
        webView.setVisibility(View.GONE);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The adapter holds the layout manager statically; let it go with this screen.
        SubCategoryAdapter.setLayoutManager(null);
        super.onDestroy();
    }

    @Override
    protected int getViewId() {
        return R.layout.activity_sub_category;
    }

    /**
     * Supplies the context for the failure toast.
     */
    @Override
    protected Activity getActivity() {
        return SubCategoryActivity.this;
    }

}
