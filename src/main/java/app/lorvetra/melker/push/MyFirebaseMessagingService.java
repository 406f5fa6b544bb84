/*
 * Takes each new Firebase push token, keeps it in the app's shared preferences under
 * FIREBASE_TOKEN and reports it to the backend as a set_firebase_token form post through the
 * shared Retrofit API. The static sender needs no service instance. Its outcome is only logged, so
 * nothing here retries a failed send.
 */
package app.lorvetra.melker.push;

import android.util.Log;

import androidx.annotation.NonNull;

import app.lorvetra.melker.connection.retrofit.RetrofitProvider;
import app.lorvetra.melker.models.ResponseModel;
import app.lorvetra.melker.utils.App;
import app.lorvetra.melker.utils.KeyWords;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Stores the new push token, which App resends at every start, and sends it now.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // The token is written before the network call starts, so it stays stored even when the
        // send fails.
        App.getShared().edit().putString(KeyWords.FIREBASE_TOKEN.name(), token).apply();
        sendRegistrationToServer(token);
    }

    public static void sendRegistrationToServer(String token) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("request", "set_firebase_token");
        hashMap.put("firebase_token", token);
        // enqueue runs the post off the calling thread, and the provider's callback executor
        // delivers both callbacks on the main thread.
        RetrofitProvider.getApi().post(hashMap).enqueue(new Callback<ResponseModel>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ResponseModel> call, Response<ResponseModel> response) {
                Log.i("test-firebase", "sendRegistrationToServer: onResponse: body: " + response.body());
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ResponseModel> call, Throwable t) {
                Log.i("test-firebase", "sendRegistrationToServer: onFailure: " + t.getMessage());
            }
        });
    }
}
