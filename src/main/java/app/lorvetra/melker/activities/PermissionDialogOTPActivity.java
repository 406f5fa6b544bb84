package app.lorvetra.melker.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Same flow as the SMS expense dialog, but the wording asks for SMS access so the sign-up or login
 * verification code can be filled in automatically.
 */
public class PermissionDialogOTPActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPermissionExplanationDialog();
    }

    private void showPermissionExplanationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ثبت نام/ورود");
        builder.setMessage("برای ثبت نام یا ورود به برنامه ملکر لطفا دسترسی به پیامک را جهت درج خودکار کد احراز تأیید (Allow) کنید.");


        builder.setPositiveButton("باشه", (dialog, which) -> {
            // One request at a time: both permissions only if one is missing and neither wants a
            // rationale, else RECEIVE_SMS alone.
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED)) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS)) {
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

            // Closes right after requesting; the permission result is never handled here.
            finish();
        });

        // Set the negative button and its click listener
        builder.setNegativeButton("فعلا نه", (dialog, which) -> {
            // Dismiss the dialog when "No" is clicked
            dialog.dismiss();
            // Both buttons finish the activity, because back-button cancel is turned off.
            finish();
        });

        // Prevent the dialog from being cancelled with the back button
        builder.setCancelable(false);

        // Create and show the dialog
        builder.show();
    }
}
