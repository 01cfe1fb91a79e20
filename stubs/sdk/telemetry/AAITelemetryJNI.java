// Stand-in for the maker's native telemetry library, which can't be had: it logs each session record it is given.
package sdk.telemetry;

import android.text.TextUtils;
import android.util.Log;

public final class AAITelemetryJNI {

    public static void ooooooooo(String appId, String platform, String bizType, String packageName,
            String appVersion, String manufacturer, String sdkVersion, int cpuCores, float cpuUsage,
            int osSdkInt, boolean debug, String extra1, String extra2, String extra3, String extra4,
            String cameraInfo1, String cameraInfo2, String deviceId, String versionCode,
            String mobileInfo, String versionName, String libraryVersion) {
        Log.i("AAITelemetryJNI", TextUtils.join("|", new Object[]{appId, platform, bizType, packageName,
                appVersion, manufacturer, sdkVersion, cpuCores, cpuUsage, osSdkInt, debug, extra1, extra2,
                extra3, extra4, cameraInfo1, cameraInfo2, deviceId, versionCode, mobileInfo, versionName,
                libraryVersion}));
    }
}
