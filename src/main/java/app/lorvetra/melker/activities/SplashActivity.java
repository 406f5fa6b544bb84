/*
 * Runs the launch screen's sign-in sequence. checkToken reuses a stored token or asks the server
 * for one with get_app_token, and loginByPhone then sends it with auth_token, stores any
 * Set-Cookie header and compares the server's version_code with the built-in version. A newer
 * version shows an update prompt that opens the update page and waits for its result; otherwise
 * openWebView starts MainWeb and finishes this screen. The token and cookie live in App's shared
 * preferences under KeyWords.TOKEN and KeyWords.COOKIE, and each step rereads them from there.
 * HTTP errors show a dialog whose dismissal restarts checkToken, and a rejected token is cleared
 * so that a fresh one is fetched.
 */
package app.lorvetra.melker.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import app.lorvetra.melker.R;
import app.lorvetra.melker.connection.retrofit.NetworkUtil;
import app.lorvetra.melker.connection.retrofit.RetrofitProvider;
import app.lorvetra.melker.models.ResponseModel;
import app.lorvetra.melker.utils.App;
import app.lorvetra.melker.utils.KeyWords;

import java.util.HashMap;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class SplashActivity extends BaseActivity {

    /**
     * Request code that onActivityResult matches to recognise the return from the update page.
     */
    private final int REQUEST_ACTION_VIEW = 5;
    /**
     * Read once at construction, but checkToken reloads it before each use, so a token stored
     * later by a response is picked up.
     */
    private String token = App.getShared().getString(KeyWords.TOKEN.name(), "");
    /**
     * Opened by the update prompt; its host is also the only host isAppUrl accepts for forwarded
     * links.
     */
    private final String UPDATE_URL = "https://www.shop.example/app/app_update";

    /**
     * Starts the spinner and hands the current network state to checkNetwork with a callback that
     * reruns onCreate. It then posts checkToken 100 ms later through a Handler on the main
     * thread's looper.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("test-login", "onCreate: ");
        ProgressBar loading = findViewById(R.id.progress_splash);
        AnimatedVectorDrawable animationProgress = (AnimatedVectorDrawable) loading.getIndeterminateDrawable();
        animationProgress.start();
        // Animatable2 callbacks exist from API 23; restarting the drawable on each end keeps the
        // spinner looping.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            animationProgress.registerAnimationCallback(new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationEnd(Drawable drawable) {
                    animationProgress.start();
                }
            });
        }
        // The delayed checkToken below is posted once checkNetwork returns, whatever state was
        // passed.
        checkNetwork(NetworkUtil.isNetworkAvailable(getActivity()), () -> onCreate(savedInstanceState));
        new Handler().postDelayed(this::checkToken, 100);
    }

    /**
     * An empty token, meaning none is stored or a status other than 1 blanked it, triggers a
     * get_app_token request. A non-empty token goes straight to loginByPhone. This method is
     * re-entered from the error dialog's dismissal and from loginByPhone's rejection branch.
     */
    private void checkToken() {
        token = App.getShared().getString(KeyWords.TOKEN.name(), "");
        // Passes itself as the retry callback; the token logic below still runs once checkNetwork
        // returns.
        checkNetwork(NetworkUtil.isNetworkAvailable(getActivity()), this::checkToken);
        Log.i("test-login", "checkToken: ");
        if (token.isEmpty()) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("request", "get_app_token");
            RetrofitProvider.getApi().post(hashMap).enqueue(new Callback<ResponseModel>() {
                @EverythingIsNonNull
                @Override
                public void onResponse(@NonNull Call<ResponseModel> call, @NonNull Response<ResponseModel> response) {
                    Log.i("test-login", "checkToken: onResponse: response: " + response.toString());
                    Log.i("test-login", "checkToken: onResponse: body: " + response.body());
                    Log.i("test-login", "checkToken: onResponse: headers received");
                    // Status 1 stores the token and cookie and logs in, an HTTP error shows the
                    // dialog, and any other status clears both values and shows the dialog.
                    if (response.isSuccessful() && response.body().getStatus()==1) {
                        Log.i("test-login", "checkToken: onResponse: token received");
                        // The token is stored first, and loginByPhone below reads it back from
                        // preferences, so both use the same value.
                        App.getShared().edit().putString(KeyWords.TOKEN.name(), response.body().getResponse().getAsJsonObject().get("token").getAsString()).apply();
                        // A present but empty Set-Cookie header leaves the previously stored
                        // cookie in place.
                        if (response.headers().get("Set-Cookie") != null) {
                            Objects.requireNonNull(response.headers().get("Set-Cookie"));
                            if (!response.headers().get("Set-Cookie").isEmpty()) {
                                Log.i("test-login", "checkToken: onResponse: cookie received");
                                App.getShared().edit().putString(KeyWords.COOKIE.name(), response.headers().get("Set-Cookie")).apply();
                            }
                        }
                        loginByPhone(App.getShared().getString(KeyWords.TOKEN.name(), ""));
                    } else if (!response.isSuccessful()) {
                        Log.i("test-login", "checkToken: onResponse: responseCode: " + response.code());
                        showDialog();
                    } else if (response.body().getStatus()!=1) {
                        Log.i("test-login", "checkToken: onResponse: status !=1");
                        SharedPreferences.Editor editor = App.getShared().edit();
                        // Empty strings rather than removal; checkToken's isEmpty test treats the
                        // token as absent either way.
                        editor.putString(KeyWords.TOKEN.name(), "");
                        editor.putString(KeyWords.COOKIE.name(), "");
                        editor.apply();
                        showDialog();
                    }
                }

                @EverythingIsNonNull
                @Override
                public void onFailure(@NonNull Call<ResponseModel> call, @NonNull Throwable t) {
                    // A transport failure only shows a long toast; no dialog appears, so nothing
                    // here restarts checkToken.
                    Log.i("test-login", "checkToken: onFailure: " + t.getMessage());
                    Toast.makeText(getActivity(), "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            loginByPhone(token);
        }
    }

    /**
     * Sends auth_token with the given token. On status 1 it saves any non-empty Set-Cookie, then
     * reads version_code from the response object to choose between the update prompt and
     * openWebView.
     */
    private void loginByPhone(final String token) {
        Log.i("test-login", "loginByPhone: ");
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("request", "auth_token");
        hashMap.put("token", token);
        RetrofitProvider.getApi().post(hashMap).enqueue(new Callback<ResponseModel>() {
            @EverythingIsNonNull
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onResponse(@NonNull Call<ResponseModel> call, @NonNull Response<ResponseModel> response) {
                Log.i("test-login", "loginByPhone: onResponse: response: " + response.toString());
                Log.i("test-login", "loginByPhone: onResponse: body: " + response.body());
                if (response.isSuccessful() && response.body().getStatus()==1) {
                    Log.i("test-login", "loginByPhone: onResponse: jsonResponse: " + response.body().getResponse());
                    if (response.headers().get("Set-Cookie") != null) {
                        Objects.requireNonNull(response.headers().get("Set-Cookie"));
                        if (!response.headers().get("Set-Cookie").isEmpty()) {
                            Log.i("test-login", "loginByPhone: onResponse: cookie received");
                            App.getShared().edit().putString(KeyWords.COOKIE.name(), response.headers().get("Set-Cookie")).apply();
                        }
                    }
                    int lastVersion = response.body().getResponse().getAsJsonObject().get("version_code").getAsInt();
                    int appVersion = 1;
                    // Example: a version_code of 3 against the built-in 1 shows the prompt, while
                    // 1 or lower goes straight to openWebView.
                    if (lastVersion > appVersion) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(UPDATE_URL));
                        // The dialog can't be cancelled, so the user must choose: OK opens the
                        // update page for a result, and cancel enters the app.
                        new AlertDialog.Builder(SplashActivity.this)
                                .setTitle(R.string.update_dialog_title)
                                .setMessage(R.string.update_dialog_message)
                                .setCancelable(false)
                                .setPositiveButton(R.string.update_dialog_ok, (dialog, which) -> {
                                    startActivityForResult(intent, REQUEST_ACTION_VIEW);
                                })
                                .setNegativeButton(R.string.update_dialog_cancel, (dialog, which) -> {
                                    openWebView();
                                }).setIcon(0)
                                .create()
                                .show();
                    } else {
                        openWebView();
                    }
                } else if (!response.isSuccessful()) {
                    Log.i("test-login", "loginByPhone: onResponse: responseCode: " + response.code());
                    // The token is kept; the dialog's dismissal asks with it again.
                    showDialog();
                } else if (response.body().getStatus()!=1)  {
                    Log.i("test-login", "loginByPhone: onResponse: status !=1");
                    SharedPreferences.Editor editor = App.getShared().edit();
                    // Removing both keys makes checkToken read the empty default, so the call
                    // below requests a new token instead of resending the rejected one.
                    editor.remove(KeyWords.TOKEN.name());
                    editor.remove(KeyWords.COOKIE.name());
                    editor.apply();
                    checkToken();
                }
            }

            @EverythingIsNonNull
            @Override
            public void onFailure(@NonNull Call<ResponseModel> call, @NonNull Throwable t) {
                // As in checkToken, a transport failure only shows a toast, and the sequence stops
                // here.
                Log.i("test-login", "loginByPhone: onFailure: " + t.getMessage());
                Toast.makeText(getActivity(), "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The stored cookie is always forwarded. A URL is forwarded only when isAppUrl accepts it,
     * taken from the URL extra if that extra exists and otherwise from the intent's data URI.
     * finish removes the splash, so going back from MainWeb does not return here.
     */
    private void openWebView() {
        Log.i("test-login", "openWebView: ");
        Intent intent = new Intent(SplashActivity.this, MainWeb.class);
        intent.putExtra(KeyWords.COOKIE.name(), App.getShared().getString(KeyWords.COOKIE.name(), ""));
        // When the URL extra is present, the data URI is not consulted, even if the extra fails
        // isAppUrl.
        if (getIntent().hasExtra(KeyWords.URL.name())) {
            String url = getIntent().getStringExtra(KeyWords.URL.name());
            if (isAppUrl(url))
                intent.putExtra(KeyWords.URL.name(), url);
        } else
            if (getIntent().getData() != null && isAppUrl(getIntent().getData().toString()))
                intent.putExtra(KeyWords.URL.name(), getIntent().getData().toString());

        startActivity(intent);
        finish();
    }

    /**
     * Accepts only https URLs whose host equals UPDATE_URL's host, ignoring case. For example, an
     * HTTPS link to that host passes, while http on the same host or https on another host returns
     * false. A null URL returns false, and a string with no scheme parses to a null scheme, which
     * also fails.
     */
    private boolean isAppUrl(String url) {
        if (url == null)
            return false;
        Uri uri = Uri.parse(url);
        String appHost = Uri.parse(UPDATE_URL).getHost();
        return "https".equalsIgnoreCase(uri.getScheme())
                && appHost != null
                && appHost.equalsIgnoreCase(uri.getHost());
    }

    /**
     * Builds a new dialog on each call. Any dismissal, whether by OK, back or a touch outside,
     * runs checkToken once.
     */
    private void showDialog() {
        Dialog dialog = new Dialog(SplashActivity.this);
        // The transparent window background leaves only the custom layout's own background
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_alert);
        Button ok_btn = dialog.findViewById(R.id.btn_ok);
        // OK only dismisses, so the listener below asks once.
        ok_btn.setOnClickListener(view -> dialog.dismiss());
        dialog.setOnDismissListener(dismissed -> checkToken());
        dialog.show();
    }

    @Override
    protected int getViewId() {
        return R.layout.activity_splash;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ACTION_VIEW) {
            // Returning from the update page: OK closes the app, cancel continues into it
            switch (resultCode){
                case RESULT_OK:
                    // moveTaskToBack hides the task, and then the process is killed.
                    moveTaskToBack(true);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                    break;
                // Any other result code matches no case and leaves the splash showing.
                case RESULT_CANCELED:
                    openWebView();
                    break;

            }
        }
    }

    /**
     * Supplies the context for the network check and the toasts.
     */
    @Override
    protected Activity getActivity() {
        return this;
    }

}
