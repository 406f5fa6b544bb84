package app.lorvetra.melker.connection.retrofit;

import android.os.Handler;
import android.os.Looper;

import app.lorvetra.melker.models.ResponseModel;
import app.lorvetra.melker.utils.App;
import app.lorvetra.melker.utils.KeyWords;

import java.util.HashMap;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Every backend call is a form post to the base URL; the "request" field names it. The system
 * property melker.base_url, where set, takes the place of App.BASE_URL.
 */
public class RetrofitProvider {

    public interface Api {
        @FormUrlEncoded
        @POST(".")
        Call<ResponseModel> post(@FieldMap HashMap<String, String> fields);
    }

    private static Api api;

    public static synchronized Api getApi() {
        if (api == null) {
            // The stored token and cookie go with every call, as with the WebView's loads, so
            // that a call naming no user reaches its session.
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .header("token", App.getShared().getString(KeyWords.TOKEN.name(), ""))
                    .header("Cookie", App.getShared().getString(KeyWords.COOKIE.name(), ""))
                    .build())).build();
            Handler mainThread = new Handler(Looper.getMainLooper());
            api = new Retrofit.Builder()
                    .baseUrl(System.getProperty("melker.base_url", App.BASE_URL))
                    .client(client)
                    .callbackExecutor(mainThread::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(Api.class);
        }
        return api;
    }
}
