/*
 * Builds one JSON event record. The constructor fills the shared fields: package name, locale, biz
 * type, SDK version, creation timestamp and event type. start() marks a begin time. create() adds
 * device details and the caller's detail under "info", records the elapsed cost and returns the
 * same params object. Because that object is changed in place, calling create() again overwrites
 * "info" and the cost rather than making a new record.
 */
package ai.advance.event;

import android.content.Context;

import java.util.Locale;

import org.json.JSONObject;

public abstract class BaseEvent extends AbstractEvent {

    protected Context context;
    private JSONObject params;
    private String bizType;
    private String sdkVersion;
    private String eventType;
    private long startTimeMillis;

    public BaseEvent(Context context, String bizType, String sdkVersion) {
        this.bizType = bizType;
        this.sdkVersion = sdkVersion;
        this.eventType = "event";
        this.context = context;
        this.params = new JSONObject();

        synchronized (this) {
            if (this.context != null) {
                putCommonParam("applicationId", context.getPackageName());
            }
            putCommonParam("locale", Locale.getDefault().toString());
            // A null bizType is skipped, so the "bizType" key is absent rather than set.
            if (bizType != null) {
                putCommonParam("bizType", bizType);
            }
            putCommonParam("sdkVersion", sdkVersion);
            putCommonParam("eventTimestamp", System.currentTimeMillis());
            putCommonParam("eventType", eventType);
        }
    }


    public JSONObject create(JSONObject detail) {
        if (null == params) {
            return params;
        }
        JSONObject info = new JSONObject();
        try {
            // mobile info
            JSONObject mobileInfo = EventUtils.getMobileInfo();
            // This inner try means a failure reading the device id or network status still keeps
            // the rest of mobileInfo.
            try {
                mobileInfo.put("deviceId", EventUtils.getDeviceId(context));
                mobileInfo.put("networkStatus", EventUtils.getNetworkStatus(context));
            } catch (Exception ignored) {
            }
            try {
                info.put("mobileInfo", mobileInfo);
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
        }
        try {
            info.put("detail", detail);
        } catch (Exception ignored) {
        }
        try {
            params.put("info", info);
        } catch (Exception ignored) {
        }
        // startTimeMillis is zero when start() was never called, and the cost is then 0. For
        // example, start() at 1000 ms and create() at 1250 ms records 250.
        if (startTimeMillis > 0) {
            putCommonParam("eventCostInMilliSeconds", System.currentTimeMillis() - startTimeMillis);
        } else {
            putCommonParam("eventCostInMilliSeconds", 0);
        }
        return params;
    }

    /**
     * Every write to params goes through here, so a put that throws loses only that key and never
     * escapes to the caller.
     */
    public void putCommonParam(String key, Object value) {
        if (null == params) {
            return;
        }
        try {
            params.put(key, value);
        } catch (Exception ignored) {
        }
    }

    public void start() {
        startTimeMillis = System.currentTimeMillis();
    }
}
