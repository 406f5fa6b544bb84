/*
 * The start: a stand-in for the phone that hosts the app. Under Robolectric it starts the backend
 * stand-in (BackendStub), launches the app from its launcher intent, starts each activity that
 * the app asks for in turn, plays the web engine's part of loading each page that a web view is
 * handed, and prints what each screen shows. Run it with `mvn -B test -Dtest=Launch`; the plain
 * test run leaves it out.
 */
package app.lorvetra.melker.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import app.lorvetra.melker.R;
import app.lorvetra.melker.utils.App;
import app.lorvetra.melker.utils.KeyWords;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        BackendStub.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent next = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        while (next != null) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            WebView web = activity.findViewById(R.id.webView);
            if (web != null && shadowOf(web).getLastLoadedUrl() != null) {
                // the web engine's part: the page it was handed starts and finishes loading
                shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
                shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
            }
            next = awaitNextActivity();
            show(activity);
        }
    }

    /** Runs the app's main thread, as the phone would, until it starts another activity or 5 s pass. */
    private static Intent awaitNextActivity() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void show(Activity activity) {
        System.out.println("screen: " + activity.getClass().getSimpleName());
        System.out.println("  signed in with token " + App.getShared().getString(KeyWords.TOKEN.name(), "(none)")
                + ", cookie " + App.getShared().getString(KeyWords.COOKIE.name(), "(none)"));
        WebView web = activity.findViewById(R.id.webView);
        if (web != null && shadowOf(web).getLastLoadedUrl() != null) {
            System.out.println("  web view loaded: " + shadowOf(web).getLastLoadedUrl() + " headers " + shadowOf(web).getLastAdditionalHttpHeaders());
        }
        BottomNavigationView bnv = activity.findViewById(R.id.bottom_navigation);
        if (bnv != null) {
            for (int i = 0; i < bnv.getMenu().size(); i++) {
                MenuItem item = bnv.getMenu().getItem(i);
                if (item.isCheckable() && item.isChecked()) {
                    System.out.println("  bottom item checked: " + item.getTitle());
                }
            }
            TextView badge = activity.findViewById(R.id.text_badge);
            System.out.println("  cart badge: " + (badge.isShown() ? badge.getText() : "none"));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog shown over it");
        }
    }
}
