/*
 * Opens the app's private shared preferences when the process starts and keeps them in a static
 * field so any class can read them. If a push token was saved earlier, it is sent to the server
 * again at startup. It also offers a helper that gives a context's resources the layout direction
 * of the Persian locale.
 */
package app.lorvetra.melker.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;

import app.lorvetra.melker.push.MyFirebaseMessagingService;

import java.util.Locale;

public class App extends Application {
    public static final String BASE_URL = "https://www.shop-backend.example/app/";
    /**
     * Null until onCreate has run, so getShared returns null if it is called before that.
     */
    private static SharedPreferences shared;

    @Override
    public void onCreate() {
        super.onCreate();
        shared = getApplicationContext().getSharedPreferences(KeyWords.SHARED_PREFERENCES.name(), MODE_PRIVATE);
        // An empty string is the default for a missing key, so the token is only sent when one was
        // actually saved.
        if (!getShared().getString(KeyWords.FIREBASE_TOKEN.name(), "").equals("")) {
            MyFirebaseMessagingService.sendRegistrationToServer(getShared().getString(KeyWords.FIREBASE_TOKEN.name(), ""));
        }
        Log.i("test-AppRunning", "App: onCreate: ");
    }

    public static SharedPreferences getShared() {
        return shared;
    }

    public static void setLocal(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // Only the layout direction changes here; the locale that picks resource strings is left
        // as it was.
        configuration.setLayoutDirection(new Locale("fa"));
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }
}
