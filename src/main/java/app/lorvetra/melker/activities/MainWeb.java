/*
 * Hosts the shop's mobile site in a WebView and ties it to native features: it sends the stored
 * token and cookie to the app's own pages, hands any other link to an outside viewer, and shows or
 * hides the bottom bar, app bar and search view according to which page has started loading. A
 * JavaScript bridge named androidInterface lets the page open a picture fragment, start the
 * location flow, go back or open the About screen. The location flow runs
 * onRequestPermissionsResult, then a settings check, then onActivityResult, which passes
 * coordinates back into the page. An SMS receiver follows the resume and pause cycle, and a local
 * OTP broadcast fills the page's four code fields. The back button follows a fixed order of URL
 * rules before it falls back to WebView history.
 */
package app.lorvetra.melker.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.lorvetra.melker.R;
import app.lorvetra.melker.connection.retrofit.NetworkUtil;
import app.lorvetra.melker.push.SmsReceiver;
import app.lorvetra.melker.utils.App;
import app.lorvetra.melker.utils.KeyWords;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;

import java.util.Arrays;
import java.util.HashMap;

public class MainWeb extends BaseActivity {

    private WebView web;
    private CoordinatorLayout appBar;
    /**
     * Replaced by a new instance each time the page calls showPictureProduct, and shown in
     * R.id.frame_layout.
     */
    ProductPictureFragment pictureFragment;
    FragmentTransaction fragmentTransaction;
    private SwipeRefreshLayout swipe;
    /**
     * Set by the first back press on the home page and cleared by a Handler 2000 ms later; a
     * second press inside that window ends the process.
     */
    public Boolean doubleBackToExitPressedOnce = false;
    private int requestCode;
    private String[] permissions;
    private int[] grantResults;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private static final int REQUEST_LOCATION = 1;
    private static final int REQUEST_RECORD_AUDIO = 2;
    private static final int REQUEST_CHOOSE_FILE = 101;
    /**
     * Holds the WebView's pending file chooser callback from onShowFileChooser until
     * onActivityResult answers it and clears it.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    static final int SMS_PERMISSION_REQUEST_CODE = 100;
    /**
     * Sent together on the location request; onRequestPermissionsResult looks only at the first
     * result, so a grant of coarse location is enough to go on.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };
    private boolean isSmsReceiverRegistered = false;
    private static final String CODE_URL = "CODE_URL";
    /**
     * Product code taken from the last started product.php URL, passed to the picture fragment
     * under the CODE_URL key.
     */
    private String codeUrl = "";
    /**
     * Becomes true only once the notification dialog has been shown, so the home page offers it at
     * most once per activity instance.
     */
    public boolean isPageLoaded = false;
    private void registerSmsReceiver() {
        // The null check means calls from both onCreate and onResume register one receiver, not
        // two; unregisterSmsReceiver resets the field to null so the next onResume can register
        // again.
        if (smsReceiver == null) {
            smsReceiver = new SmsReceiver();
            IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            registerReceiver(smsReceiver, filter);
            isSmsReceiverRegistered = true;
        }
    }

    private void unregisterSmsReceiver() {
        // A null receiver means nothing is registered, so a second call from onDestroy after
        // onPause does nothing.
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }
    private SmsReceiver smsReceiver;
    @Override
    protected void onPause() {
        super.onPause();
        // Drops the SMS receiver while the screen is not in front; onResume adds it back.
        unregisterSmsReceiver();
    }

    private void saveAutoStartStatus(boolean isEnabled) {
        // Shares the "app_prefs" file and "auto_start_enabled" key with isAutoStartEnabled, and
        // the default there is false, so the dialog shows until this writes true.
        SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        prefs.edit().putBoolean("auto_start_enabled", isEnabled).apply();
    }

    private boolean isAutoStartEnabled() {
        SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        return prefs.getBoolean("auto_start_enabled", false);
    }
    private void showAutoStartDialog() {
        // The flag is saved only from the open button, so cancelling leaves it false and the
        // dialog comes back on the next onCreate.
        if (isAutoStartEnabled()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.auto_start_dialog, null);
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();
        // Not cancelable, so the user must close it with one of its two buttons.
        dialog.setCancelable(false);

        Button openAutoStartButton = dialogView.findViewById(R.id.openAutoStartButton);
        Button cancelButton = dialogView.findViewById(R.id.cancelButton);

        openAutoStartButton.setOnClickListener(v -> {
            openAutoStartSettings();
            // Saved after the launch attempt whether or not the settings screen opened, because
            // openAutoStartSettings catches its own failure.
            saveAutoStartStatus(true);
            dialog.dismiss();
        });

        cancelButton.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void openAutoStartSettings() {
        Intent intent = new Intent();
        // Targets an explicit activity in another package; on devices without it startActivity
        // throws, and the catch below shows a toast asking the user to turn Auto Start on by hand.
        intent.setComponent(new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        intent.setData(Uri.parse("package:" + getPackageName()));
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "لطفا Auto Start را به\u200cصورت دستی فعال کنید.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        unregisterSmsReceiver();
        // The receiver is removed above, so the flag is reset to match.
        isSmsReceiverRegistered = false;
        // حذف ثبت BroadcastReceiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(otpReceiver);

    }

    private void requestAudioPermissions() {
        // Asks for the microphone only when it is not granted yet; both branches send the same
        // request with REQUEST_RECORD_AUDIO, and a result for that code reaches
        // onRequestPermissionsResult and goes down its not-granted path.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.RECORD_AUDIO)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        REQUEST_RECORD_AUDIO);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        REQUEST_RECORD_AUDIO);
            }
        } else {
            // مجوزها قبلاً تأیید شده‌اند
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        }
    }

    private boolean isSmsPermissionGranted(Context context) {
        // Either SMS permission is enough to count as granted, so the dialog opens only when both
        // RECEIVE_SMS and READ_SMS are missing.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    private void checkAndRequestSmsPermission(String type) {
        if (!isSmsPermissionGranted(this)) {
            Intent intent = null;
            // onPageFinished passes "cost" for the financial cost page and "signup" for the signup
            // page, each of which opens its own dialog activity.
            if (type.equals("cost")) {
                intent = new Intent(this, PermissionDialogActivity.class);
            } else if (type.equals("signup")) {
                intent = new Intent(this, PermissionDialogOTPActivity.class);
            }
            assert intent != null;
            // Added as a new-task launch; the dialog activity itself is expected to ask for the
            // permission.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Log.i("checkPermissionSMS", "مجوز پیامک قبلاً داده شده است.");
        }
    }
    /**
     * Registered on the WebView as "androidInterface", so the page calls these methods as
     * window.androidInterface.showPictureProduct() and so on.
     */
    public class JSInterface {
        @JavascriptInterface
        public void showPictureProduct(){
            Log.i("test-js-click", "pictureProduct: performClick: ");
            // The page calls this on the web view's bridge thread; the fragment goes in on the main one.
            runOnUiThread(() -> {
                Bundle bundle = new Bundle();
                // Hands over whatever product code onPageStarted last parsed; it stays the empty
                // string if no product page has started yet.
                bundle.putString(CODE_URL, codeUrl);
                pictureFragment = new ProductPictureFragment();
                pictureFragment.setArguments(bundle);
                Log.i("test-fragment", "performClick: tag: " + pictureFragment.getTag());
                fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frame_layout, pictureFragment);
                fragmentTransaction.commit();
            });
        }
        @JavascriptInterface
        public void goBack(){
            Log.i("test-js-click", "back: goBack: ");
            // Starts a fresh MainWeb on top instead of stepping back in the WebView history.
            startActivity(new Intent(MainWeb.this, MainWeb.class));
        }
        @JavascriptInterface
        public void requestLocation(){
            Log.i("test-js-click", "locate: performClick: ");
            // The result arrives in onRequestPermissionsResult with REQUEST_LOCATION, which goes
            // on to the settings check and the location lookup.
            ActivityCompat.requestPermissions(
                    MainWeb.this,
                    PERMISSIONS,
                    REQUEST_LOCATION);
        }
        @JavascriptInterface
        public void gotoAbout(){
            Log.i("test-js-click", "about: performClick: ");
            startActivity(new Intent(MainWeb.this, AboutActivity.class));
        }
    }
    /**
     * Called when the Activity is created
     * @param savedInstanceState default Bundle extra
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // web, appBar and swipe are used straight after super.onCreate, so initViews must already
        // have set them by this point; loading also disables the WebView until the first page is
        // done.
        loading(BaseActivity.LoadingStatus.SHOW);
        web.setHorizontalScrollBarEnabled(false);
        appBar.setVisibility(View.GONE);
        swipe.setRefreshing(false);
        // Pull to refresh stays off for the whole screen.
        swipe.setEnabled(false);
        CookieManager cookieManager = CookieManager.getInstance();
        if (getIntent().hasExtra(KeyWords.COOKIE.name())){
            String cookie = getIntent().getExtras().getString(KeyWords.COOKIE.name(), "");
            Log.i("test-login", "onCreate: cookie received");
            // The login cookie is stored for the app's base URL before the first load, so the
            // first request already carries the session.
            cookieManager.setCookie("https://www.shop.example/app/", cookie);
        }
        TextView textSearchQuery = findViewById(R.id.text_search_query);
        if(getIntent().hasExtra(KeyWords.SEARCH_HISTORY.name())){
            textSearchQuery.setText(getIntent().getStringExtra(KeyWords.SEARCH_HISTORY.name()));
        }
        else {
            textSearchQuery.setText(null);
        }

        Log.i("test-web", "onCreate: gettingWebView");
        if (getIntent().hasExtra(KeyWords.URL.name())) {
            // The URL extra wins; without it the app's home page loads, and getWebView decides
            // whether it loads in place or opens outside.
            getWebView(getIntent().getExtras().getString(KeyWords.URL.name()));
        } else {
            getWebView("https://www.shop.example/app/");
        }

        if (getIntent().getBooleanExtra("start_voice_assistant", false)) {
            Toast.makeText(this, "Ok, from widget!", Toast.LENGTH_SHORT).show();
        }
        // Registered here and again in onResume; the null check in registerSmsReceiver keeps a
        // single instance.
        registerSmsReceiver();
        // Listens for local "OTP_RECEIVED" broadcasts until onDestroy removes it.
        LocalBroadcastManager.getInstance(this).registerReceiver(otpReceiver, new IntentFilter("OTP_RECEIVED"));
        showAutoStartDialog();
    }

    /**
     * Needs an "otp" extra of at least four characters and uses only the first four: for "4821"
     * the fields input1 to input4 get 4, 8, 2 and 1, then the page's utilities.initVerifyCode()
     * runs to check the code.
     */
    private final BroadcastReceiver otpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String otpCode = intent.getStringExtra("otp");
            if (otpCode != null) {
                // ارسال کد تأیید به فیلدهای ورودی از طریق JavaScript
                web.evaluateJavascript(
                        "document.getElementById('input1').value = '" + otpCode.charAt(0) + "';" +
                                "document.getElementById('input2').value = '" + otpCode.charAt(1) + "';" +
                                "document.getElementById('input3').value = '" + otpCode.charAt(2) + "';" +
                                "document.getElementById('input4').value = '" + otpCode.charAt(3) + "';", null);

                // بعد از وارد کردن کد، اجرای متد برای بررسی
                web.evaluateJavascript("utilities.initVerifyCode();", null);


            }
        }
    };

    /**
     * Configuring and loading WebView
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void getWebView(String url){
        // Called at start, as the retry action for checkNetwork, and from onBackPressed, and each
        // call applies the settings, the bridge and both clients again before loading.
        Log.i("test-web", "getWebView: " + url);
        // Passes itself as the retry action, so checkNetwork can load the same URL again once the
        // network is back.
        checkNetwork(NetworkUtil.isNetworkAvailable(getActivity()), () -> getWebView(url));
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setSaveFormData(true);
        web.getSettings().setDatabaseEnabled(false);
        web.getSettings().setAllowFileAccess(true);
        web.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        web.getSettings().setBuiltInZoomControls(true);
        web.getSettings().setPluginState(WebSettings.PluginState.ON);
        web.getSettings().setSupportZoom(true);
        web.getSettings().setAppCacheEnabled(true); // Enable caching
        web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); // Use default cache
        // The JSInterface methods become callable from any page loaded in this WebView under this
        // name.
        web.addJavascriptInterface(new JSInterface(), "androidInterface");
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);  // فعال کردن پخش رسانه بدون نیاز به تعامل کاربر
        // Setting an override for Uris
        web.setWebViewClient(viewClient);
        web.setWebChromeClient(chromeClient);
        // Downloads are not saved in the app; each one is passed to ACTION_VIEW so another app
        // handles the URL.
        web.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimetype, contentLength) -> {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(downloadUrl));
            startActivity(i);
        });
        Log.i("test-web", "getWebView: " + url);
        if (isAppUrl(url)) {
            HashMap<String, String> h = new HashMap<>();
            h.put("token", App.getShared().getString(KeyWords.TOKEN.name(), ""));
            h.put("is_app", "1");
            web.loadUrl(url, h);
        }
        else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    }

    private boolean isAppUrl(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        return "https".equalsIgnoreCase(uri.getScheme())
                && "www.shop.example".equalsIgnoreCase(uri.getHost())
                && path != null && path.startsWith("/app/");
    }

    /**
     * Manages WebView events
     */
    private final WebChromeClient chromeClient = new WebChromeClient() {
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            // Kept until onActivityResult answers with the chosen image or null; returning true
            // tells the WebView the app will answer it.
            mFilePathCallback = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Only images are offered, whatever accept types the page asks for.
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "File Chooser"), REQUEST_CHOOSE_FILE);
            return true;
        }
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Only the shop's own pages get the microphone, and nothing else they ask for.
            if ("www.shop.example".equalsIgnoreCase(request.getOrigin().getHost())
                    && Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            else
                request.deny();
            // Runs after both grant and deny, so the Android microphone permission is requested
            // whenever any page asks for any resource.
            requestAudioPermissions();   // درخواست مجوزهای ضروری

        }

        /**
         * Configuring Confirm Dialog
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // The dialog uses the page's message, and its two buttons answer the JsResult with
            // confirm or cancel; returning true stops the WebView from showing its own dialog.
            new AlertDialog.Builder(view.getContext())
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton("بله", (dialog, which) -> result.confirm())
                    .setNegativeButton("خیر", (dialog, which) -> result.cancel())
                    .create()
                    .show();
            return true;
        }
    };
    /**
     * Single element array so the inner WebViewClient can change it; it is true from an
     * onPageStarted call until the 1 ms timer that call starts clears it.
     */
    private final Boolean[] onLoadWeb = {false};
    /**
     * Manages WebView events
     */
    private final WebViewClient viewClient = new WebViewClient(){
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Routes each navigation: external viewer for the listed social links and for any host
            // outside the allowed list, otherwise a load in this WebView with extra headers.
            String url = request.getUrl().toString();
            // The allowed sites are matched on the host, a dot before each, not anywhere in the URL.
            String host = "." + request.getUrl().getHost();
            Log.i("test-web-shouldload", "shouldOverrideUrlLoading: " + "url: " + url);
            // The social link tests come first, so they open outside even when the host would
            // pass; everything that is neither an app URL nor under an allowed host opens outside
            // too.
            if (url.contains("tg://msg?text=") || url.contains("https://www.facebook.com/")
                    || url.contains("https://twitter.com") ||
                    !(isAppUrl(url) || host.endsWith(".zarinpal.com")
                            || host.endsWith(".zarinexpress.com") || host.endsWith(".shop.example")
                            || host.endsWith(".shaparak.ir") || host.endsWith(".paygate.example")
                            || host.endsWith(".paygate-ir.example") || host.endsWith(".tapay.example"))) {
                Log.i("test-web-shouldload", "shouldOverrideUrlLoading: true");
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                return true;
            }
            else{
                HashMap<String, String> h = new HashMap<>();
                // The user's token and cookie go to the app's own pages only, not to the gateways.
                if (isAppUrl(url)) {
                    h.put("token", App.getShared().getString(KeyWords.TOKEN.name(), ""));
                    h.put("Cookie", App.getShared().getString(KeyWords.COOKIE.name(), ""));
                }
                // is_app is sent to every in-app host, the payment gateways included.
                h.put("is_app", "1");
                Log.i("test-web-load", "shouldOverrideUrlLoading: " + request.getUrl().toString());
                web.loadUrl(request.getUrl().toString(), h);
                Log.i("test-web-shouldload", "shouldOverrideUrlLoading: false");
                // Loads the URL here itself with the headers built above and returns false.
                return false;
            }
        }
        /**
         * Detect the current page of WebView
         * @param webView App's WebView
         * @param s URL of page
         * @param favicon Page's favicon
         */
        @Override
        public void onPageStarted(WebView webView, String s, Bitmap favicon) {
            Log.i("test-web-start", "onPageStarted: " + s);

            if (s.contains("product.php?")){
                codeUrl = s.substring(s.indexOf("=") + 1).replaceAll("#", "");
            }
            checkNetwork(
                    NetworkUtil.isNetworkAvailable(getActivity()),
                    () -> getWebView(s)
            );
            // All three bars are hidden first, so only the page types listed in the switch bring
            // any of them back; NONE leaves all three hidden.
            bnv.setVisibility(View.GONE);
            appBar.setVisibility(View.GONE);
            searchView.setVisibility(View.GONE);
            WebPage webPageFirstCheck = startedPage(s);
            selectedItem(webPageFirstCheck);
            switch (webPageFirstCheck){
                case HOME:
                case CATEGORY:
                    bnv.setVisibility(View.VISIBLE);
                    searchView.setVisibility(View.VISIBLE);
                    appBar.setVisibility(View.VISIBLE);
                    break;
                case CART:
                case SHOPPING_BUY:
                    bnv.setVisibility(View.VISIBLE);
                    // Cart and purchase result pages also refresh the cart badge count.
                    getBadgeCounter();
                    break;
                case ACCOUNT:
                case EXCEPTION:
                    bnv.setVisibility(View.VISIBLE);
                    break;
            }
            try {
                // Selected only on cart pages; the catch keeps a missing badge view from stopping
                // the rest of the method.
                textBadge.setSelected(startedPage(s).equals(WebPage.CART));
            }catch (NullPointerException e){
                Log.i("test-badge", "onPageStarted: catch: " + e.getMessage());
            }
            if (s.equals("https://www.shop.example/app/profile-addresses.php"))
                swipe.setOnChildScrollUpCallback((parent, child) -> true);
            // Shows the loading state only when no other page start is within the same short
            // window, so a burst of starts shows it once.
            if (!onLoadWeb[0]) {
                super.onPageStarted(webView, s, favicon);
                // A 1 ms timer defers the loading call to a later pass of the main thread instead
                // of running it inside this callback.
                new CountDownTimer(1, 1) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        loading(LoadingStatus.SHOW);
                    }
                }.start();
            }
            onLoadWeb[0] = true;
            // Clears the flag about 1 ms later, so the next navigation after that shows the
            // loading state again.
            new CountDownTimer(1, 1) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    onLoadWeb[0] = false;
                }
            }.start();
        }

        /**
         *
         * @param webView App's WebView
         * @param s URL
         */
        @Override
        public void onPageFinished(WebView webView, String s) {
            Log.i("test-web-finish", "onPageFinished: " + s);

            super.onPageFinished(webView, s);
            // Reads the signed-in name again after every page, so the account tab title follows
            // login and logout.
            getName();
            // Loading is hidden 400 ms after the page finishes, and that also enables the WebView
            // again through loading.
            new CountDownTimer(400, 1) {
                @Override
                public void onTick(long millisUntilFinished) {
                }
                @Override
                public void onFinish() {
                    loading(LoadingStatus.HIDE);
                }
            }.start();
            if (s.equals("https://www.shop.example/app/#!/financial/cost/")) {
                checkAndRequestSmsPermission("cost");
            }  if (s.equals("https://www.shop.example/app/#!/signup/")) {
                checkAndRequestSmsPermission("signup");
            }
            // Only the exact home URL checks notifications, and only until the dialog has been
            // shown once; when notifications are on it just logs each time.
            if (s.equals("https://www.shop.example/app/")&&!isPageLoaded) {
                if (NotificationUtils.areNotificationsEnabled(MainWeb.this)) {
                    Log.d("Notification", "دسترسی به نوتیفیکیشن\u200cها داده شده است");
                } else {
                    showPermissionExplanation();
                    isPageLoaded = true;
                    Log.d("Notification", "دسترسی به نوتیفیکیشن\u200cها داده نشده است");
                }
            }
            hideKeyboardIfSupported(webView);
        }


        /**
         * Hides the keyboard if the current URL is the specified page
         *
         * @param webView The WebView instance that triggered the page load
         */
        private void hideKeyboardIfSupported(WebView webView) {
            // Check if the current URL is the specific page
            String currentUrl = webView.getUrl();
            // Uses the WebView's current URL, not the finished URL, and only the exact home URL
            // hides the keyboard.
            if ("https://www.shop.example/app/".equals(currentUrl)) {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    // Log the error for debugging purposes
                    Log.e("KeyboardError", "Unable to hide keyboard", e);
                }
            }
        }



        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Only logs the reason phrase; the base class still gets the error.
            Log.i("test-w-error-http", "onReceivedHttpError: " + errorResponse.getReasonPhrase());
            super.onReceivedHttpError(view, request, errorResponse);
        }

    };

    private void showPermissionExplanation() {
        new AlertDialog.Builder(MainWeb.this)
                .setTitle("دسترسی به نوتیفیکیشن\u200cها")
                .setMessage("فروشگاه برای مدیریت دقیق و برنامه کارهایتان نوتیفیکیشن\u200c (اطلاعیه) ارسال می کند، لطفاً دسترسی به نوتیفیکیشن\u200cها را فعال کنید تا بتوانید از خدمات ما بهره\u200cمند شوید.")
                .setPositiveButton(" برو به تنظیمات", (dialog, which) -> {
                    // The negative button passes null as its listener, so it only closes the
                    // dialog.
                    showNotificationSettings();
                })
                .setNegativeButton("بعداً", null)
                .show();
    }

    private void showNotificationSettings() {
        Intent intent = new Intent();
        // Opens this app's own notification page in system settings, chosen by the package name
        // extra.
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(intent);
    }


    /**
     * Get the user's first name from WebView
     */
    private void getName(){
        Log.i("test-name", "getName: noName: " + getString(R.string.no_name));
        // One element array so the callback can set it; it starts as the no_name string.
        String[] name = {getString(R.string.no_name)};
        web.evaluateJavascript(
                "(function() { return ('<html>'+document.getElementsByClassName('btn-login text-center')[0].innerText+'</html>'); })();",
                html -> {
                    try {
                        Log.i("test-name", "getName: onJs: html: " + html);
                        // For a result such as "<html> First Last </html>" the first space is
                        // after "<html>" and the last one before "</html>", so this gives "First
                        // Last"; with no space at all indexOf returns -1 and the catch below runs.
                        String text = html.substring(html.indexOf(" "), html.lastIndexOf(" ")).trim();
                        Log.i("test-name", "getName: text: " + text);
                        // The signup label means nobody is logged in, so the stored name is
                        // removed and the tab goes back to no_name.
                        if (!text.contains("ثبت نام")) {
                            if (text.contains(" ")) {
                                // Keeps only the first word, so "First Last" is stored and shown
                                // as "First".
                                name[0] = text.substring(0, text.indexOf(" "));
                            } else {
                                name[0] = text;
                            }
                            Log.i("test-name", "getName: name: " + name[0]);
                            App.getShared().edit().putString(KeyWords.NAME.name(), name[0]).apply();
                            // The fourth bottom menu item, index 3, shows the name.
                            bnv.getMenu().getItem(3).setTitle(name[0]);
                        } else {
                            App.getShared().edit().remove(KeyWords.NAME.name()).apply();
                            bnv.getMenu().getItem(3).setTitle(getString(R.string.no_name));
                        }
                    } catch (StringIndexOutOfBoundsException e) {
                        // Any text too short to cut is handled like a logged-out user.
                        App.getShared().edit().remove(KeyWords.NAME.name()).apply();
                        bnv.getMenu().getItem(3).setTitle(getString(R.string.no_name));
                        Log.i("test-name", "getName: catch: " + e.getMessage());
                    }
                }
        );
    }

    /**
     * Determine which start page, it is called
     */
    private WebPage startedPage(String url){
        WebPage page;
        if (url.equals("https://www.shop.example/app/")
                || url.contains("https://www.shop.example/app/app-search.php?query"))
            page = WebPage.HOME;
        else if (url.contains("https://www.shop.example/app/app-search.php?main")
                || url.contains("https://www.shop.example/app/app-search.php?sub"))
            page = WebPage.CATEGORY;
        else if (url.equals("https://www.shop.example/app/cart.php")
                || url.equals("https://www.shop.example/app/shopping.php")
                || url.equals("https://www.shop.example/app/cart-empty.php"))
            page = WebPage.CART;
        else if (url.equals("https://www.shop.example/app/login.php")
                || url.equals("https://www.shop.example/app/profile.php"))
            page = WebPage.ACCOUNT;
        else if (url.contains("https://www.shop.example/app/shopping-complate-buy.php")
                || url.contains("https://www.shop.example/app/shopping-no-complate-buy.php"))
            page = WebPage.SHOPPING_BUY;
        else page = WebPage.NONE;

        return page;
    }

    /**
     * Enables or disables WebView
     * @param status loading status; WebView is enabled only when hidden
     */
    @Override
    public void loading(LoadingStatus status){
        super.loading(status);
        web.setEnabled(status == LoadingStatus.HIDE);
    }

    @Override
    protected void initViews() {
        super.initViews();
        swipe = findViewById(R.id.swipe);
        web = findViewById(R.id.webView);
        appBar = findViewById(R.id.app_bar);
        // The location client is created here for onActivityResult to use once location permission
        // and settings are in place.
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    protected int getViewId() {
        return R.layout.activity_main_web;
    }

    @Override
    protected Activity getActivity() {
        return MainWeb.this;
    }

    /**
     * Back button management (from unwanted pages to main page and from the main page to exit the program)
     */
    @Override
    public void onBackPressed() {
        Log.i("test-web-back-pressed", "Result: " + web.getUrl());
        // The wallet charge settings URL returns to home before any other rule is tried.
        if (web.getUrl().contains("https://www.shop.example/app/?tracking-code=0&type=charge-wallet#!/settings/")) {
            getWebView("https://www.shop.example/app/");
            return;
        }
        // This check must stay before the payment rule below: these URLs also contain
        // "/app/shopping-", so after that rule back would do nothing on them.
        if (web.getUrl().contains("shopping-complate-buy.php") ||
                web.getUrl().contains("shopping-no-complate-buy.php")) {
            getWebView("https://www.shop.example/app/");
            return;
        }
        // On checkout and gateway pages back does nothing, so the user cannot leave a payment
        // halfway through.
        if (web.getUrl().contains("https://www.shop.example/app/shopping-") ||
                web.getUrl().contains("www.paygate.example/ipg/shop") ||
                web.getUrl().contains("www.shop.example/app/ipg_v2") ||
                web.getUrl().contains("sephr.shaparak.ir") ||
                web.getUrl().contains("zarinpal.com")) {

            return;
        }
        // The legal and info pages are matched exactly, and back from them opens the About screen.
        if (web.getUrl().equals("https://www.shop.example/app/terms-and-conditions-of-use.php") ||
                web.getUrl().equals("https://www.shop.example/app/legal-notice.php") ||
                web.getUrl().equals("https://www.shop.example/app/complaint.php") ||
                web.getUrl().equals("https://www.shop.example/app/about.php") ||
                web.getUrl().equals("https://www.shop.example/app/contact.php")) {
            startActivity(new Intent(this, AboutActivity.class));
            return;
        }
        // Back from a cart or account page starts a fresh MainWeb.
        if (startedPage(web.getUrl()).equals(WebPage.CART) || startedPage(web.getUrl()).equals(WebPage.ACCOUNT)) {
            startActivity(new Intent(this, MainWeb.class));
            return;
        }
        // The home URL, with or without a bare "#", uses the press-twice rule; a second press
        // within 2000 ms moves the task back and ends the process.
        if (web.getUrl().equals("https://www.shop.example/app/")
                || web.getUrl().equals("https://www.shop.example/app/#")) {
            if (doubleBackToExitPressedOnce) {
                moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            } else {
                doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "برای خروج دوباره کلیک کنید.", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
            }
            return;
        }
        // All other pages step back in WebView history, and only with no history does the
        // activity's own back handling run.
        if (web.canGoBack())
            web.goBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onResume() {
        Log.i("test-web", "onResume: " + web.getUrl());
        super.onResume();
        // Pairs with onPause, so SMS is received only while the screen is in front.
        registerSmsReceiver();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("test-", "onActivityResult: " + "requestCode:" + requestCode + "\tresultCode: " + resultCode);
        switch (requestCode){
            case REQUEST_LOCATION:
                {
                 // RESULT_OK comes from onRequestPermissionsResult when settings already fit, or
                 // from the system settings dialog started with this request code.
                 switch (resultCode){
                     case RESULT_OK:
                         Log.i("test-location", "onActivityResult: " + "requestCode: " + "LOCATION" + "\tresultCode: OK");
                         // Asks for one high accuracy fix without a cancellation token; the result
                         // is handled on success only.
                         fusedLocationProviderClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null).addOnSuccessListener(location -> {
                             if (location != null) {
                                 Log.i("test-location", "getCurrentLocation: location:" + location.getLatitude() + "," + location.getLongitude());
                                 // %s prints each double as it is, so a fix at 12.5, 34.25 loads
                                 // "javascript:ShowPosInMap(12.5, 34.25)" and runs the page's map
                                 // function.
                                 String url = String.format("javascript:ShowPosInMap(%s, %s)", location.getLatitude(), location.getLongitude());
                                 web.loadUrl(url);
                                 } else {
                                 Log.i("test-location", "getCurrentLocation: location is null");
                                 Toast.makeText(this, "موقعیت یافت نشد", Toast.LENGTH_SHORT).show();
                             }
                         });
                         break;
                     case RESULT_CANCELED:
                         Log.i("test-location", "onActivityResult: " + "requestCode: " + "LOCATION" + "\tresultCode: CANCELED");
                 }
               }
                break;
            case REQUEST_CHOOSE_FILE:
                if (resultCode==RESULT_OK) {
                    if (data != null) {
                        if (mFilePathCallback != null) {
                            Log.i("test-choose-file", "onActivityResult: " + "requestCode: " + "CHOOSE_FILE" + "\tresultCode: OK");
                            // Gives back only the single URI from the result's data.
                            mFilePathCallback.onReceiveValue(new Uri[]{data.getData()});
                            mFilePathCallback = null;
                        }
                    }
                }
                // Cancelled or nothing chosen: the page still needs an answer to open the chooser again.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                }
        }
        // super still gets every result after the app's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty results array can come back from an interrupted request, so the length is
        // checked before reading the first entry.
        if (grantResults.length > 0)
            Log.i("test-location", "onRequestPermissionsResult: " + "requestCode: " + requestCode + "\tgrantResults: " + grantResults[0]);
        // Only the first result counts, which for the location request is coarse location.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && requestCode == REQUEST_LOCATION) {
            Log.i("test-location", "onRequestPermissionsResult: " + "Permission Granted.");
            // Checks the device location settings against the high accuracy request before asking
            // for a fix.
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            SettingsClient client = LocationServices.getSettingsClient(this);
            client.checkLocationSettings(builder.build()).addOnCompleteListener(task -> {
                try {
                    task.getResult(ApiException.class);
                    Log.i("test-location", "onRequestPermissionsResult: " + "All location settings are satisfied.");
                    // Settings already fit, so this calls the location branch of onActivityResult
                    // directly.
                    onActivityResult(requestCode, RESULT_OK, null);
                } catch (ApiException exception) {
                    switch (exception.getStatusCode()) {
                        case CommonStatusCodes.RESOLUTION_REQUIRED:
                            Log.i("test-location", "onRequestPermissionsResult: " + "Location settings are not satisfied. But could be fixed by showing the user a dialog.");
                            // Cast to a resolvable exception.
                            try {
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // The settings dialog reports back through onActivityResult with
                                // the same request code, where RESULT_OK goes on to fetch the
                                // location.
                                resolvable.startResolutionForResult(
                                        MainWeb.this,
                                        requestCode);
                            } catch (IntentSender.SendIntentException | ClassCastException e) {
                                // Ignore the error.
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            Log.i("test-location", "onRequestPermissionsResult: " + "Location settings are not satisfied. However, we have no way to fix the settings so we won't show the dialog.");
                            // The settings cannot be fixed, so this goes straight to the cancelled
                            // branch, which only logs.
                            onActivityResult(requestCode, RESULT_CANCELED, null);
                            break;
                    }
                }
            });
        } else {
            Log.i("test-location", "onRequestPermissionsResult: " + "Permission not Granted.");
            // Any other request code, or a denial, also takes this path; for the audio code no
            // case in onActivityResult matches, so only super runs there.
            onActivityResult(requestCode, RESULT_CANCELED, null);
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


    }

    /**
     * Instance field set when the activity is built, so it is ready before any permission result
     * can use it.
     */
    private final LocationRequest locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    public static class NotificationUtils {
        public static boolean areNotificationsEnabled(Context context) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing NotificationManager counts as notifications being off, which makes
            // onPageFinished show the explanation dialog.
            return notificationManager != null && notificationManager.areNotificationsEnabled();
        }
    }
}
