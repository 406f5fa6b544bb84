package app.lorvetra.melker.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Shows a dialog explaining SMS-based expense logging and asks for SMS access. The activity has no
 * content of its own and finishes whichever button is pressed.
 */
public class PermissionDialogActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPermissionExplanationDialog();
    }

    private void showPermissionExplanationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ثبت هزینه ها با پیامک");
        builder.setMessage("برنامه ملکر می تواند از طریق پیامک های خرید بانکی ثبت هزینه کنید. برای مثال:\n" +
                "اگر خریدی توسط کارتخوان یا درگاه آنلاین انجام دهید بدون آنکه برنامه ملکر را باز کنید، مبلغ آن خرید در بخش هزینه ها ثبت خواهد شد.\n" +
                "به منظور فعالسازی این قابلیت دسترسی به پیامک ها لازم است.");


        // One request at a time, or the second is cancelled: both permissions if either is missing
        // and neither wants a rationale, else RECEIVE_SMS alone, each under MainWeb's SMS code.
        builder.setPositiveButton("دسترسی می دهم", (dialog, which) -> {
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED)) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS)) {
                    // This runs only when no rationale is wanted for either permission, so it
                    // skips the case where the user has already declined once.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS},
                            MainWeb.SMS_PERMISSION_REQUEST_CODE);
                } else {
                    // Request permissions
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.RECEIVE_SMS},
                            MainWeb.SMS_PERMISSION_REQUEST_CODE);
                }
            }
            // Finishes without waiting for the permission result, since this activity handles
            // none.
            finish();
        });

        // Set the negative button and its click listener
        builder.setNegativeButton("فعلا نه", (dialog, which) -> {
            // Dismiss the dialog when "No" is clicked
            dialog.dismiss();
            // The dialog cannot be cancelled, so these two buttons are the only ways out, and each
            // must call finish().
            finish();
        });

        // Prevent the dialog from being cancelled with the back button
        builder.setCancelable(false);

        // Create and show the dialog
        builder.show();
    }
}
