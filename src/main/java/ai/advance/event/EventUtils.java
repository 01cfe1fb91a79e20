/*
 * Static helpers that read device facts from Build, the secure settings and the connectivity
 * service; DeviceInfo.getDeviceId delegates here.
 */
package ai.advance.event;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONObject;

/** Device and network facts that go into each event. */
public final class EventUtils {

    public static JSONObject getMobileInfo() {
        JSONObject mobileInfo = new JSONObject();
        try {
            // A put that fails keeps the fields added so far; a null Build value makes put remove
            // the key instead of failing.
            mobileInfo.put("manufacturer", Build.MANUFACTURER);
            mobileInfo.put("model", Build.MODEL);
            mobileInfo.put("osVersion", Build.VERSION.RELEASE);
        } catch (Exception ignored) {
        }
        return mobileInfo;
    }

    public static String getDeviceId(Context context) {
        // Null when the setting is absent.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The active network's type name when it is connected, else "NONE". */
    public static String getNetworkStatus(Context context) {
        // getActiveNetworkInfo throws a SecurityException if the app lacks the network-state
        // permission.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that exists but is still connecting also gives NONE.
        return info != null && info.isConnected() ? info.getTypeName() : "NONE";
    }
}
