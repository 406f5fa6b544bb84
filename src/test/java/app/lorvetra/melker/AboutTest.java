/*
 * Robolectric test of the about screen. Each of five rows is clicked in turn and must show its
 * foreground overlay, start a screen whose URL extra names that row's page, and hide the overlay
 * again after one second of main-looper time. Back and the close image must each start the profile
 * page.
 */
package app.lorvetra.melker;

import static app.lorvetra.melker.Harness.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import app.lorvetra.melker.activities.AboutActivity;
import app.lorvetra.melker.utils.KeyWords;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Waits through Harness for the next started activity and reads its URL extra; the test fails
     * if nothing starts in time.
     */
    private static String opened() {
        return nextStarted().getStringExtra(KeyWords.URL.name());
    }

    @Test
    public void eachRowOpensItsPageAndBackOrCloseOpenTheProfile() {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Each pair is a clickable row and the overlay it shows, in the same order as the page
        // names below.
        int[][] rows = {{R.id.linear_item_1, R.id.linear_item_1_foreground}, {R.id.linear_item_2, R.id.linear_item_2_foreground},
                {R.id.linear_item_3, R.id.linear_item_3_foreground}, {R.id.linear_item_4, R.id.linear_item_4_foreground},
                {R.id.linear_item_5, R.id.linear_item_5_foreground}};
        String[] pages = {"terms-and-conditions-of-use", "legal-notice", "complaint", "about", "contact"};
        for (int i = 0; i < rows.length; i++) {
            View overlay = about.findViewById(rows[i][1]);
            about.findViewById(rows[i][0]).performClick();
            assertTrue(overlay.isShown());
            assertEquals("https://www.shop.example/app/" + pages[i] + ".php", opened());
            // The overlay must be gone once one second of posted main-thread work has run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(overlay.isShown());
        }
        about.onBackPressed();
        assertEquals("https://www.shop.example/app/profile.php", opened());
        about.findViewById(R.id.image_close).performClick();
        assertEquals("https://www.shop.example/app/profile.php", opened());
    }
}
