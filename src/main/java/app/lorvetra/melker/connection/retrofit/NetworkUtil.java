/*
 * Answers whether an active network is connected by asking the platform ConnectivityManager; a
 * missing manager and a missing active network both count as not connected.
 */
package app.lorvetra.melker.connection.retrofit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * Called when the user retries after the no-internet card.
     */
    public interface NetworkListener {
        void onNetworkConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
