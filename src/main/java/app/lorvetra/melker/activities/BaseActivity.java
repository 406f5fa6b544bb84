/*
 * Shared base for the app's screens: subclasses supply their layout through getViewId and
 * themselves through getActivity, and onCreate inflates the layout, binds views and, for the three
 * layouts hasNavigation recognises, wires the bottom navigation, search bar and cart badge.
 * Navigation taps open MainWeb with a page address or open CategoryActivity, while each screen
 * calls selectedItem to mark its tab. getBadgeCounter and getCategories post a request map through
 * RetrofitProvider and keep results in App's shared preferences. loading toggles a spinning
 * overlay that blocks navigation, and checkNetwork shows a no-internet card whose retry button
 * calls back into the caller.
 */
package app.lorvetra.melker.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import app.lorvetra.melker.R;
import app.lorvetra.melker.connection.retrofit.NetworkUtil;
import app.lorvetra.melker.connection.retrofit.RetrofitProvider;
import app.lorvetra.melker.models.MainCategory;
import app.lorvetra.melker.models.ResponseModel;
import app.lorvetra.melker.utils.App;
import app.lorvetra.melker.utils.KeyWords;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Pages a screen can report to selectedItem; only HOME, CATEGORY, CART and ACCOUNT map to a
     * tab, every other value leaves no tab checked.
     */
    public enum WebPage {
        HOME, CATEGORY, CART, ACCOUNT,  SHOPPING_BUY, EXCEPTION, NONE
    }

    public enum LoadingStatus {
        SHOW, HIDE
    }

    /**
     * bnv, searchView and rootLoading are only bound for navigation layouts and stay null
     * otherwise, so code using them must run only when hasNavigation is true.
     */
    protected BottomNavigationView bnv;
    protected LinearLayout searchView;
    protected LinearLayout rootLoading;
    /**
     * Latest cart total from the server; it starts at 0, so the badge stays hidden until
     * getBadgeCounter succeeds.
     */
    private int badgeNumber = 0;
    protected TextView textBadge;
    private CardView noInternet;

    private Button btnTryAgain;
    private ProgressBar progressCheckInternet;

    /**
     * Milliseconds per full turn of the loading spinner; a larger value turns it more slowly.
     */
    protected final int rotationSpeed = 2250;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.setLocal(getActivity());
        // The theme must be set before setContentView so the layout inflates with it.
        setTheme(R.style.Theme_melker);
        setContentView(getViewId());

        // Runs before the navigation block because that block uses bnv and searchView assigned
        // here; subclasses overriding initViews must call super to keep this.
        initViews();
        Log.i("test-firebase", "onCreate: firebase_token: " + App.getShared().getString(KeyWords.FIREBASE_TOKEN.name(), ""));
        if (hasNavigation()) {
            // The request is asynchronous, so the badge appears only once the response arrives.
            getBadgeCounter();
            // set user's name in bottom navigation
            MenuItem itemAccount = bnv.getMenu().getItem(3);
            // The account tab shows the stored user name, falling back to the no_name string when
            // none is saved.
            itemAccount.setTitle(App.getShared().getString(KeyWords.NAME.name(), getString(R.string.no_name)));
            bnv.setOnNavigationItemSelectedListener(listener);
            // set click event for search view
            searchView.setOnClickListener(v -> {
                startActivity(new Intent(getActivity(), SearchActivity.class));
            });
        }
    }

    /**
     * Home opens MainWeb with no URL extra, cart and account open it on their page, and category
     * opens CategoryActivity unless this already is one, so a second copy is not stacked.
     * Returning false stops the navigation view from marking the tapped item itself; the checked
     * tab comes from each screen's selectedItem call.
     */
    BottomNavigationView.OnNavigationItemSelectedListener listener = item -> {
        int itemId = item.getItemId();
        Log.i("test2", "onNavigationItemSelected: " + item.getTitle());
        Intent intent = new Intent(getActivity(), MainWeb.class);
        switch (itemId) {
            case R.id.bnv_item_home:
                startActivity(intent);
                break;
            case R.id.bnv_item_category:
                if (getActivity().getClass() != CategoryActivity.class) {
                    startActivity(new Intent(getActivity(), CategoryActivity.class));
                }
                break;
            case R.id.bnv_item_cart:
                intent.putExtra(KeyWords.URL.name(), "https://www.shop.example/app/cart.php");
                startActivity(intent);
                break;
            case R.id.bnv_item_account:
                intent.putExtra(KeyWords.URL.name(), "https://www.shop.example/app/profile.php");
                startActivity(intent);
                break;
            default:
                break;
        }
        return false;
    };

    /**
     * Relies on the menu order home, category, cart, account at indices 0 to 3. The group is made
     * exclusively checkable first, so checking one item unchecks the rest; EXCEPTION, NONE and,
     * through default, SHOPPING_BUY make the group non-checkable so no tab looks selected.
     */
    protected void selectedItem(WebPage page) {
        MenuItem itemHome = bnv.getMenu().getItem(0);
        MenuItem itemCategory = bnv.getMenu().getItem(1);
        MenuItem itemCart = bnv.getMenu().getItem(2);
        MenuItem itemAccount = bnv.getMenu().getItem(3);

        bnv.getMenu().setGroupCheckable(0, true, true);
        switch (page) {
            case HOME: {
                itemHome.setChecked(true);
                Log.i("test-nav-item", "selectedItem: item: " + itemHome.getTitle());
                break;
            }
            case CATEGORY: {
                itemCategory.setChecked(true);
                Log.i("test-nav-item", "selectedItem: item: " + itemCategory.getTitle());
                break;
            }
            case CART: {
                itemCart.setChecked(true);
                Log.i("test-nav-item", "selectedItem: item: " + itemCart.getTitle());
                break;
            }
            case ACCOUNT: {
                itemAccount.setChecked(true);
                Log.i("test-nav-item", "selectedItem: item: " + itemAccount.getTitle());
                break;
            }
            case EXCEPTION:
            case NONE:
            default:
                bnv.getMenu().setGroupCheckable(0, false, true);
                break;
        }
    }

    /**
     * Posts request=get_cart_badge. On HTTP success with status 1 it reads the integer total,
     * saves it under BADGE_CART and calls onCreateOptionsMenu to redraw the badge, so a total of 3
     * shows "3" and a total of 0 hides it; other outcomes are only logged and keep the previous
     * count.
     */
    protected void getBadgeCounter() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("request", "get_cart_badge");
        RetrofitProvider.getApi().post(hashMap).enqueue(new Callback<ResponseModel>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ResponseModel> call, Response<ResponseModel> response) {
                Log.i("test-badge", "getBadgeCounter: onResponse: response: " + response.toString());
                Log.i("test-badge", "getBadgeCounter: onResponse: body: " + response.body());
                if (response.isSuccessful() && response.body().getStatus() == 1) {
                    Log.i("test-badge", "getBadgeCounter: onResponse: jsonResponse: " + response.body().getResponse());
                    badgeNumber = response.body().getResponse().getAsJsonObject().get("total").getAsInt();
                    App.getShared().edit().putInt(KeyWords.BADGE_CART.name(), badgeNumber).apply();
                    // bnv exists only on navigation layouts, so the redraw is skipped elsewhere.
                    if (hasNavigation()) {
                        onCreateOptionsMenu(bnv.getMenu());
                    }
                } else if (!response.isSuccessful()) {
                    Log.i("test-badge", "getBadgeCounter: onResponse: responseCode: " + response.code());
                } else if (response.body().getStatus() != 1) {
                    Log.i("test-badge", "getBadgeCounter: onResponse: status !=1");
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ResponseModel> call, Throwable t) {
                Log.i("test-badge", "getBadgeCounter: onFailure: " + t.getMessage());
            }
        });
    }

    /**
     * Shows or hides the no-internet card with this same method as the retry action, then posts
     * request=get_categories. On status 1 the categories array is saved as a JSON string under
     * JSON_CATEGORIES, where CategoryActivity reads it; failures are logged and a transport
     * failure also shows a long toast.
     */
    protected void getCategories() {
        checkNetwork(NetworkUtil.isNetworkAvailable(getActivity()), this::getCategories);
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("request", "get_categories");
        RetrofitProvider.getApi().post(hashMap).enqueue(new Callback<ResponseModel>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ResponseModel> call, Response<ResponseModel> response) {
                Log.i("test-category", "getCategories: onResponse: response: " + response.toString());
                Log.i("test-category", "getCategories: onResponse: body: " + response.body());
                if (response.isSuccessful() && response.body().getStatus() == 1) {
                    Log.i("test-category", "getCategories: onResponse: jsonResponse: " + response.body().getResponse());
                    SharedPreferences.Editor editor = App.getShared().edit();
                    // apply updates the in-memory preferences at once, so the getString just below
                    // already sees the new value before it reaches disk.
                    editor.putString(KeyWords.JSON_CATEGORIES.name(), response.body().getResponse().getAsJsonObject().get("categories").toString()).apply();
                    String json = App.getShared().getString(KeyWords.JSON_CATEGORIES.name(), "");
                    List<MainCategory> mainCategoryList = new Gson().fromJson(json, new TypeToken<ArrayList<MainCategory>>() {
                    }.getType());
                    Log.i("test-category", "onCreate: json:" + json);
                } else if (!response.isSuccessful()) {
                    Log.i("test-category", "getCategories: onResponse: responseCode: " + response.code());
                } else if (response.body().getStatus() != 1) {
                    Log.i("test-category", "getCategories: onResponse: status !=1");
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ResponseModel> call, Throwable t) {
                Log.i("test-category", "getCategories: onFailure: " + t.getMessage());
                Toast.makeText(getActivity(), "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Binds the no-internet card views for every layout and the navigation views only when
     * hasNavigation holds.
     */
    protected void initViews() {
        noInternet = findViewById(R.id.noInternet_dialogParent);
        btnTryAgain = findViewById(R.id.btn_spin_and_win_redeem);
        progressCheckInternet = findViewById(R.id.progress_check_internet);
        if (hasNavigation()) {
            bnv = findViewById(R.id.bottom_navigation);
            searchView = findViewById(R.id.linear_search_view);
            rootLoading = findViewById(R.id.loading);
            ViewGroup cartItem = bnv.findViewById(R.id.bnv_item_cart);
            // Inflating with cartItem as parent but attachToRoot false gives the badge the
            // parent's layout params, and addView then attaches it exactly once.
            textBadge = (TextView) getLayoutInflater().inflate(R.layout.badge_cart, cartItem, false);
            cartItem.addView(textBadge);
        }
    }

    /**
     * Shows badgeNumber on the cart item; getBadgeCounter calls it again with each new total.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // textBadge stays null on layouts without navigation, so nothing is drawn there.
        if (textBadge != null) {
            textBadge.setText(String.valueOf(badgeNumber));
            textBadge.setVisibility(badgeNumber > 0 ? View.VISIBLE : View.GONE);
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected abstract Activity getActivity();

    protected abstract int getViewId();

    /**
     * SHOW disables the navigation view, its menu group and the search bar and shows the overlay
     * with its first child spinning around its centre, one turn per rotationSpeed ms,
     * indefinitely; HIDE re-enables them and sets the overlay GONE. Only navigation screens may
     * call it, since bnv, searchView and rootLoading are used without null checks.
     */
    protected void loading(LoadingStatus status) {
        boolean hide = status == LoadingStatus.HIDE;
        bnv.setEnabled(hide);
        searchView.setEnabled(hide);
        bnv.getMenu().setGroupEnabled(0, hide);
        rootLoading.setVisibility(hide ? View.GONE : View.VISIBLE);
        if (!hide) {
            RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setDuration(rotationSpeed);
            rootLoading.getChildAt(0).startAnimation(rotateAnimation);
        }
    }

    /**
     * True for the main web, category and sub-category layouts; any other layout gets no
     * navigation, search or badge wiring.
     */
    private boolean hasNavigation() {
        return getViewId() == R.layout.activity_main_web ||
                getViewId() == R.layout.activity_category ||
                getViewId() == R.layout.activity_sub_category;
    }

    /**
     * When connected it only hides the card. Otherwise it restores the retry button to its enabled
     * tryAgain state, shows the card and replaces the click listener, so only the latest caller's
     * listener runs.
     */
    protected void checkNetwork(boolean connected, NetworkUtil.NetworkListener listener) {
        Log.i("test-network", "checkNetwork: ");
        if (connected) {
            Log.i("test-network", "checkNetwork: true");
            noInternet.setVisibility(View.GONE);
        } else {
            Log.i("test-network", "checkNetwork: false");
            btnTryAgain.setText(getString(R.string.tryAgain));
            btnTryAgain.setEnabled(true);
            progressCheckInternet.setVisibility(View.GONE);
            noInternet.setVisibility(View.VISIBLE);
            // retry: show progress briefly, then let the caller try again
            btnTryAgain.setOnClickListener(v -> {
                btnTryAgain.setText(getString(R.string.checking_network));
                progressCheckInternet.setVisibility(View.VISIBLE);
                // Disabling the button blocks repeat taps during the 700 ms wait; it is re-enabled
                // only when checkNetwork runs again without a connection.
                btnTryAgain.setEnabled(false);
                new CountDownTimer(700, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        listener.onNetworkConnected();
                    }
                }.start();
            });
        }
    }
}
