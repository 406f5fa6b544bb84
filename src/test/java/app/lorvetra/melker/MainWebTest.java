/*
 * Robolectric tests of MainWeb, the WebView screen, each opening it through open() against the
 * BackendStub and playing the web engine's part by calling the WebView client's callbacks
 * directly. They cover which links stay in the WebView and which headers go with them, the bottom
 * navigation and bars chosen per page, the account name read from the page, the back button, the
 * JavaScript bridge and its zoomable picture pager, permissions, downloads, the file chooser,
 * confirm dialogs, SMS codes and the notification prompt. The fields activity and web hold the
 * current screen for the helpers.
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

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import app.lorvetra.melker.activities.AboutActivity;
import app.lorvetra.melker.activities.MainWeb;
import app.lorvetra.melker.activities.PermissionDialogActivity;
import app.lorvetra.melker.activities.PermissionDialogOTPActivity;
import app.lorvetra.melker.utils.App;
import app.lorvetra.melker.utils.KeyWords;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainWebTest {

    private static final String HOME = "https://www.shop.example/app/";

    private MainWeb activity;
    private WebView web;

    /**
     * Builds MainWeb with url as its URL extra, keeps it and its WebView in the fields, and
     * returns the WebView's shadow for checking loads.
     */
    private ShadowWebView open(String url) {
        stub();
        activity = Robolectric.buildActivity(MainWeb.class, new Intent().putExtra(KeyWords.URL.name(), url)).setup().get();
        web = activity.findViewById(R.id.webView);
        return shadowOf(web);
    }

    /** The web engine's part: a page starts and finishes loading. */
    private void load(String url, boolean finish) {
        // onPageStarted alone leaves the page loading; finish adds onPageFinished. Half a second
        // of main-looper time then lets the posted UI updates run.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        if (finish) {
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static WebResourceRequest request(String url) {
        // Every method of the proxy returns the parsed URL, so only getUrl gives a usable answer;
        // the checks rely on the client asking for nothing else.
        return (WebResourceRequest) Proxy.newProxyInstance(MainWebTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    private static String started() {
        Intent next = nextStarted();
        // An explicit intent is named by its class, an implicit one by its action and data, such
        // as the VIEW action followed by the link.
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction() + " " + next.getData();
    }

    @Test
    public void appUrlsLoadWithTheSessionAndOtherLinksOpenOutside() {
        App.getShared().edit().putString(KeyWords.TOKEN.name(), "t1").putString(KeyWords.COOKIE.name(), "sid=c1").apply();
        ShadowWebView page = open(HOME + "cart.php");
        assertEquals(HOME + "cart.php", page.getLastLoadedUrl());
        // Map.of makes any extra header fail the check: the first load carries exactly the token
        // and is_app.
        assertEquals(Map.of("token", "t1", "is_app", "1"), page.getLastAdditionalHttpHeaders());
        // Opening MainWeb also shows a dialog whose auto-start button is visible.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.openAutoStartButton).isShown());

        // false keeps an app URL in the WebView, and that load adds the stored cookie as a header;
        // an outside link returns true and leaves through a VIEW intent.
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(web, request(HOME + "profile.php")));
        assertEquals("sid=c1", page.getLastAdditionalHttpHeaders().get("Cookie"));
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, request("https://twitter.com/shop")));
        assertEquals(Intent.ACTION_VIEW + " https://twitter.com/shop", started());
        // A page on the shop's host but outside its app path also leaves through VIEW, and the
        // WebView keeps its last loaded page.
        activity.getWebView("https://www.shop.example/blog/");
        assertEquals(Intent.ACTION_VIEW + " https://www.shop.example/blog/", started());
        assertEquals(HOME + "profile.php", page.getLastLoadedUrl());
        // an allowed site is known by its host, and only the shop's own pages get the session
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, request("https://search.example/?q=www.shop.example")));
        assertEquals(Intent.ACTION_VIEW + " https://search.example/?q=www.shop.example", started());
        // The allowed payment host stays in the WebView, but its load carries only is_app, without
        // token or cookie.
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(web, request("https://www.zarinpal.com/pg/StartPay/1")));
        assertEquals(Map.of("is_app", "1"), page.getLastAdditionalHttpHeaders());

        // A COOKIE extra at launch is written into the CookieManager for the start page.
        Robolectric.buildActivity(MainWeb.class, new Intent().putExtra(KeyWords.COOKIE.name(), "sid=c2")).setup();
        assertTrue(CookieManager.getInstance().getCookie(HOME).contains("sid=c2"));
    }

    @Test
    public void eachPageDecidesTheCheckedItemAndTheBars() {
        open(HOME);
        BottomNavigationView bnv = activity.findViewById(R.id.bottom_navigation);
        View search = activity.findViewById(R.id.linear_search_view);
        View appBar = activity.findViewById(R.id.app_bar);
        // Each row is a URL, the expected checked bottom item (-1 for none), and which bars show:
        // all, the navigation alone, or none.
        String[][] pages = {
                {HOME, "0", "all"}, {HOME + "app-search.php?query=tv", "0", "all"},
                {HOME + "app-search.php?mainID=1", "1", "all"}, {HOME + "app-search.php?subID=11&mainID=1", "1", "all"},
                {HOME + "cart.php", "2", "nav"}, {HOME + "cart-empty.php", "2", "nav"},
                {HOME + "login.php", "3", "nav"}, {HOME + "profile.php", "3", "nav"},
                {HOME + "shopping-complate-buy.php?id=5", "-1", "nav"}, {HOME + "product.php?code=1001", "-1", "none"}};
        for (String[] page : pages) {
            // Only onPageStarted runs, so each page is still loading when the bars are checked.
            load(page[0], false);
            int checked = -1;
            for (int i = 0; i < 4; i++) {
                // Scans the four menu items for a checkable, checked one; -1 stays when none is.
                if (bnv.getMenu().getItem(i).isCheckable() && bnv.getMenu().getItem(i).isChecked()) {
                    checked = i;
                }
            }
            assertEquals(page[0], Integer.parseInt(page[1]), checked);
            assertEquals(page[0], !page[2].equals("none"), bnv.isShown());
            assertEquals(page[0], page[2].equals("all"), search.isShown() && appBar.isShown());
            // The badge's selected look must follow the cart item, index 2.
            assertEquals(page[0], page[1].equals("2"), activity.findViewById(R.id.text_badge).isSelected());
        }
        // The last page is still loading: the loading view spins with a RotateAnimation and the
        // WebView stays disabled until the page finishes.
        LinearLayout loading = activity.findViewById(R.id.loading);
        assertTrue(loading.isShown());
        assertTrue(loading.getChildAt(0).getAnimation() instanceof RotateAnimation);
        assertFalse(web.isEnabled());
        load(HOME + "product.php?code=1001", true);
        assertFalse(loading.isShown());
        assertTrue(web.isEnabled());
    }

    @Test
    public void accountItemShowsTheFirstNameReadFromThePage() {
        open(HOME + "profile.php");
        load(HOME + "profile.php", true);
        BottomNavigationView bnv = activity.findViewById(R.id.bottom_navigation);
        // The evaluated script's callback gets the page HTML as a JSON string; its first word
        // after trimming becomes the account title and is stored as NAME.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"<html>  Sara Ahmadi  </html>\"");
        assertEquals("Sara", bnv.getMenu().getItem(3).getTitle().toString());
        assertEquals("Sara", App.getShared().getString(KeyWords.NAME.name(), ""));
        // The login text in place of a name brings back the no_name title and removes NAME.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"<html> ورود / ثبت نام </html>\"");
        assertEquals(activity.getString(R.string.no_name), bnv.getMenu().getItem(3).getTitle().toString());
        assertFalse(App.getShared().contains(KeyWords.NAME.name()));
    }

    @Test
    public void backButtonRules() {
        // On the payment page back loads nothing else.
        ShadowWebView page = open(HOME + "shopping-payment.php");
        activity.onBackPressed();
        assertEquals(HOME + "shopping-payment.php", page.getLastLoadedUrl());
        // On the outside payment site back starts no screen.
        web.loadUrl("https://www.zarinpal.com/pg/StartPay/1");
        activity.onBackPressed();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // A wallet-charge return with its #! fragment goes back to the start page, and none of
        // these backs shows the exit toast.
        activity.getWebView(HOME + "?tracking-code=0&type=charge-wallet#!/settings/");
        activity.onBackPressed();
        assertEquals(HOME, page.getLastLoadedUrl());
        assertEquals(0, ShadowToast.shownToastCount());

        for (String done : new String[]{HOME + "shopping-complate-buy.php?id=5", HOME + "shopping-no-complate-buy.php?id=5"}) {
            activity.getWebView(done);
            activity.onBackPressed();
            assertEquals(HOME, page.getLastLoadedUrl());
        }
        // The legal-notice page goes back to the about screen and the cart to a new MainWeb.
        activity.getWebView(HOME + "legal-notice.php");
        activity.onBackPressed();
        assertEquals(AboutActivity.class.getName(), started());
        activity.getWebView(HOME + "cart.php");
        activity.onBackPressed();
        assertEquals(MainWeb.class.getName(), started());

        // On the start page the first back only sets the exit flag and shows the toast; three
        // seconds later the flag is cleared.
        activity.getWebView(HOME);
        activity.onBackPressed();
        assertTrue(activity.doubleBackToExitPressedOnce);
        assertEquals("برای خروج دوباره کلیک کنید.", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(activity.doubleBackToExitPressedOnce);

        // On other pages back uses the WebView's history when it has one.
        activity.getWebView(HOME + "product.php?code=1001");
        page.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
    }

    @Test
    public void javascriptBridge() {
        ShadowWebView page = open(HOME + "product.php?code=1001#");
        load(HOME + "product.php?code=1001#", true);
        // The bridge is the object the page reaches as androidInterface.
        MainWeb.JSInterface bridge = (MainWeb.JSInterface) page.getJavascriptInterface("androidInterface");
        ViewPager pager = pictures(bridge);
        // Product 1001 has three pictures, each with its tab dot.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.tabDots)).getTabCount());
        // a pinch-in below 2x slides the touched picture back to its own place, also on a later page
        pager.setCurrentItem(1, false);
        View second = pager.getChildAt(1);
        zoom(second);
        // The pinch-in leaves scale 1.25, below 2x, so the picture must sit at its own left edge,
        // which on the second page is not 0.
        second.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 150));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1.25f, second.getScaleX(), 0f);
        assertEquals(second.getLeft(), second.getX(), 0f);
        assertNotEquals(0, second.getLeft());

        // The back image closes the pictures and removes the pager from the screen.
        activity.findViewById(R.id.image_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.viewPager));
        // a call that fails after the pictures were closed has no screen to tell
        stub().failNext("get_product_images", 201);
        bridge.showPictureProduct();
        // The fragment's open and close run now, before the failing answer arrives; settle then
        // lets it arrive, and the test passes only if nothing throws.
        activity.getFragmentManager().executePendingTransactions();
        activity.findViewById(R.id.image_back).performClick();
        activity.getFragmentManager().executePendingTransactions();
        settle();
        // a zoomed picture, here a product's only one, drags within the limits
        load(HOME + "product.php?code=1002#", true);
        View picture = pictures(bridge).getChildAt(0);
        zoom(picture);
        // Lifting the second pointer ends the pinch; the first then lifts, and a fresh one-finger
        // drag moves 1900 pixels right.
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 400));
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100));
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The 1900-pixel drag is held to 1200 for this zoomed picture.
        assertEquals(1200f, picture.getX(), 0f);
        View root = (View) activity.findViewById(R.id.viewPager).getParent();
        // A back key sent to the pager's parent also closes the pictures.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.viewPager));

        // gotoAbout opens the about screen, goBack starts MainWeb, and requestLocation asks for
        // permissions with fine location second.
        bridge.gotoAbout();
        assertEquals(AboutActivity.class.getName(), started());
        bridge.goBack();
        assertEquals(MainWeb.class.getName(), started());
        bridge.requestLocation();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        // The location request code is kept to check that the microphone request uses another.
        int location = shadowOf(activity).getLastRequestedPermission().requestCode;

        // the shop's page gets the microphone alone, and asks for the permission under its own code
        assertEquals(List.of(PermissionRequest.RESOURCE_AUDIO_CAPTURE), permission(page, HOME,
                PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNotEquals(location, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A page of another origin is denied.
        assertNull(permission(page, "https://www.zarinpal.com/", PermissionRequest.RESOURCE_AUDIO_CAPTURE));
    }

    /** What a page of this origin is granted when it asks for these resources; null when denied. */
    private static List<String> permission(ShadowWebView page, String origin, String... resources) {
        // Each grant or deny is collected, so the size check proves exactly one answer came.
        List<List<String>> granted = new ArrayList<>();
        page.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            @Override
            public String[] getResources() {
                return resources;
            }

            @Override
            public void grant(String[] given) {
                granted.add(List.of(given));
            }

            @Override
            public void deny() {
                // A deny is recorded as null, which the helper then returns.
                granted.add(null);
            }
        });
        assertEquals(1, granted.size());
        return granted.get(0);
    }

    @Test
    public void downloadsFileChooserAndConfirmDialog() throws Exception {
        ShadowWebView page = open(HOME + "profile.php");
        // A download leaves through a VIEW intent for the file's URL.
        page.getDownloadListener().onDownloadStart(HOME + "invoice.pdf", "", "", "application/pdf", 10);
        assertEquals(Intent.ACTION_VIEW + " " + HOME + "invoice.pdf", started());

        Uri[][] chosen = new Uri[1][];
        // The callback records what the page would receive from the chooser.
        page.getWebChromeClient().onShowFileChooser(web, value -> chosen[0] = value, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // An OK result with data gives the page that single URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://images/1")));
        assertEquals(Uri.parse("content://images/1"), chosen[0][0]);
        // a cancelled chooser still answers the page
        page.getWebChromeClient().onShowFileChooser(web, value -> chosen[0] = value, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);

        boolean[] confirmed = new boolean[1];
        // The anonymous JsResult passes the chosen answer through the receiver into confirmed.
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult jsResult) {
                confirmed[0] = jsResult.getResult();
            }
        }) {
        };
        page.getWebChromeClient().onJsConfirm(web, HOME, "حذف شود؟", result);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the positive button's answer reach the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
    }

    @Test
    public void smsCodeFillsThePageAndCostAndSignupPagesAskForSms() {
        stub();
        // A controller is kept so the screen can be paused and resumed.
        ActivityController<MainWeb> controller = Robolectric.buildActivity(MainWeb.class,
                new Intent().putExtra(KeyWords.URL.name(), HOME + "#!/signup/")).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webView);
        // The signup page asks for SMS permission through PermissionDialogOTPActivity.
        load(HOME + "#!/signup/", true);
        assertEquals(PermissionDialogOTPActivity.class.getName(), started());
        // Pausing and resuming returns the screen to the foreground as after the permission
        // screen.
        controller.pause().resume();
        String[] otp = new String[1];
        // A local receiver captures OTP_RECEIVED so the extracted code can be checked.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        otp[0] = intent.getStringExtra("otp");
                    }
                }, new android.content.IntentFilter("OTP_RECEIVED"));
        // an SMS-DELIVER PDU from 09123456789 whose text is "Code: 4821"
        byte[] pdu = hex("00040B819021436587F90000622171215000000AC337B9AC03D170B218");
        // The platform SMS broadcast carries the PDU under "pdus" with format 3gpp, the shape
        // getMessagesFromIntent reads.
        activity.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
        // The code has reached the page once the last evaluated script is the verify-code call.
        await("the code to reach the page", () -> "utilities.initVerifyCode();".equals(shadowOf(web).getLastEvaluatedJavascript()));
        assertEquals("4821", otp[0]);

        // The cost page also asks for SMS permission while it is missing; once granted, loading it
        // starts nothing.
        load(HOME + "#!/financial/cost/", true);
        assertEquals(PermissionDialogActivity.class.getName(), started());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
        load(HOME + "#!/financial/cost/", true);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void notificationsOffOnTheHomePageExplainAndOpenTheSettings() {
        // Notifications are turned off before the screen opens.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).setNotificationsEnabled(false);
        open(HOME);
        load(HOME, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button opens the app's notification settings, an intent with no data.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS + " null", started());
        load(HOME, true);
        // A second load of the start page shows no new dialog.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    /**
     * Asks the bridge for the product's pictures and waits until the pager exists and has an
     * adapter.
     */
    private ViewPager pictures(MainWeb.JSInterface bridge) {
        bridge.showPictureProduct();
        await("the product pictures", () -> {
            ViewPager pager = activity.findViewById(R.id.viewPager);
            return pager != null && pager.getAdapter() != null;
        });
        return activity.findViewById(R.id.viewPager);
    }

    /**
     * One finger goes down at x 100, a second joins at 200 and spreads to 400; the picture must
     * end at scale 2.5.
     */
    private static void zoom(View picture) {
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 400));
        assertEquals(2.5f, picture.getScaleX(), 0f);
    }

    /**
     * One pointer per x value, ids from 0, all at y 100; callers pack the pointer index into
     * POINTER_DOWN and POINTER_UP actions themselves.
     */
    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        // After the coordinates come meta state, button state, x and y precision 1, device id,
        // edge flags, source and flags, all zero.
        return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Each pair of hex digits becomes one byte, so an odd last digit is dropped; a non-hex digit
     * throws NumberFormatException.
     */
    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
