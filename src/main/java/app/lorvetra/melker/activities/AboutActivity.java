/*
 * Shows an About screen with five tappable rows, each opening a fixed page in MainWeb by passing
 * its address under the KeyWords.URL extra. A tap shows that row's foreground overlay as press
 * feedback, starts a one-second timer that hides it again, and launches MainWeb at once without
 * waiting for the timer. onResume hides all five overlays whenever the screen comes back. The
 * close icon and the system back action both open the profile page in MainWeb rather than
 * finishing this screen.
 */
package app.lorvetra.melker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.lorvetra.melker.R;
import app.lorvetra.melker.utils.KeyWords;

public class AboutActivity extends AppCompatActivity {

    /**
     * Close icon at the top; its click is routed through onBackPressed, so it behaves exactly like
     * the back key.
     */
    ImageView imageViewBack;
    /**
     * Tappable rows; item1 to item5 open the terms, legal notice, complaint, about and contact
     * pages in that order.
     */
    LinearLayout linearItem1, linearItem2, linearItem3, linearItem4, linearItem5;
    /**
     * Overlays drawn over each row as press feedback; each one is GONE except during the second
     * after its row is tapped.
     */
    LinearLayout linearItem1Foreground, linearItem2Foreground, linearItem3Foreground, linearItem4Foreground, linearItem5Foreground;


    /**
     * Resets every overlay each time the screen returns to the foreground, whether or not its
     * one-second timer has already run.
     */
    @Override
    protected void onResume() {
        super.onResume();
        linearItem1Foreground.setVisibility(View.GONE);
        linearItem2Foreground.setVisibility(View.GONE);
        linearItem3Foreground.setVisibility(View.GONE);
        linearItem4Foreground.setVisibility(View.GONE);
        linearItem5Foreground.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView so the inflated views pick it up.
        setTheme(R.style.Theme_melker);
        setContentView(R.layout.activity_about);
        // initViews must run first because controlViews attaches listeners to the fields it
        // assigns.
        initViews();
        controlViews();
    }

    /**
     * Binds each row with its overlay and hides the overlay immediately, whatever the layout's
     * initial visibility is.
     */
    private void initViews() {
        linearItem1 = findViewById(R.id.linear_item_1);
        linearItem1Foreground = findViewById(R.id.linear_item_1_foreground);
        linearItem1Foreground.setVisibility(View.GONE);
        linearItem2 = findViewById(R.id.linear_item_2);
        linearItem2Foreground = findViewById(R.id.linear_item_2_foreground);
        linearItem2Foreground.setVisibility(View.GONE);
        linearItem3 = findViewById(R.id.linear_item_3);
        linearItem3Foreground = findViewById(R.id.linear_item_3_foreground);
        linearItem3Foreground.setVisibility(View.GONE);
        linearItem4 = findViewById(R.id.linear_item_4);
        linearItem4Foreground = findViewById(R.id.linear_item_4_foreground);
        linearItem4Foreground.setVisibility(View.GONE);
        linearItem5 = findViewById(R.id.linear_item_5);
        linearItem5Foreground = findViewById(R.id.linear_item_5_foreground);
        linearItem5Foreground.setVisibility(View.GONE);
        imageViewBack = findViewById(R.id.image_close);
    }

    private void controlViews() {
        imageViewBack.setOnClickListener(v -> onBackPressed());

        // Every row handler follows the same steps: show the overlay, schedule its hiding, then
        // start MainWeb with that row's page.
        linearItem1.setOnClickListener(v -> {
            linearItem1Foreground.setVisibility(View.VISIBLE);
            // The timer serves as a one-shot delay: onTick is empty, so only onFinish after 1000
            // ms has an effect and the 100 ms tick interval does nothing.
            new CountDownTimer(1000, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    linearItem1Foreground.setVisibility(View.GONE);
                }
            }.start();
            // MainWeb receives the page to load under the extra keyed by the enum constant's name.
            Intent intent = new Intent(AboutActivity.this, MainWeb.class);
            intent.putExtra(KeyWords.URL.name(), "https://www.shop.example/app/terms-and-conditions-of-use.php");
            startActivity(intent);
        });

        linearItem2.setOnClickListener(v -> {
            linearItem2Foreground.setVisibility(View.VISIBLE);
            new CountDownTimer(1000, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    linearItem2Foreground.setVisibility(View.GONE);
                }
            }.start();
            Intent intent = new Intent(AboutActivity.this, MainWeb.class);
            intent.putExtra(KeyWords.URL.name(), "https://www.shop.example/app/legal-notice.php");
            startActivity(intent);
        });

        linearItem3.setOnClickListener(v -> {
            linearItem3Foreground.setVisibility(View.VISIBLE);
            new CountDownTimer(1000, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    linearItem3Foreground.setVisibility(View.GONE);
                }
            }.start();
            Intent intent = new Intent(AboutActivity.this, MainWeb.class);
            intent.putExtra(KeyWords.URL.name(), "https://www.shop.example/app/complaint.php");
            startActivity(intent);
        });

        linearItem4.setOnClickListener(v -> {
            linearItem4Foreground.setVisibility(View.VISIBLE);
            new CountDownTimer(1000, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    linearItem4Foreground.setVisibility(View.GONE);
                }
            }.start();
            Intent intent = new Intent(AboutActivity.this, MainWeb.class);
            intent.putExtra(KeyWords.URL.name(), "https://www.shop.example/app/about.php");
            startActivity(intent);
        });

        linearItem5.setOnClickListener(v -> {
            linearItem5Foreground.setVisibility(View.VISIBLE);
            new CountDownTimer(1000, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    linearItem5Foreground.setVisibility(View.GONE);
                }
            }.start();
            Intent intent = new Intent(AboutActivity.this, MainWeb.class);
            intent.putExtra(KeyWords.URL.name(), "https://www.shop.example/app/contact.php");
            startActivity(intent);
        });
    }

    /**
     * Does not call super, so back never closes this activity; it starts MainWeb on the profile
     * page on top of it instead.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainWeb.class);
        intent.putExtra(KeyWords.URL.name(), "https://www.shop.example/app/profile.php");
        startActivity(intent);

    }
}
