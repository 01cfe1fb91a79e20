/*
 * Concrete TelemetryReporter whose adapter methods return public fields the app sets, plus static
 * crash helpers. The constructor sets FileStore's static serverUrl, so the last host built decides
 * where every upload goes. prepareSession installs the crash hook once per host. reportCrash
 * caches a crash event and sends it at once through uploadFile.
 */
package sdk.telemetry;

import android.content.Context;

import events.EventType;
import session.Session;
import storage.FileStore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** The app's reporter, sending to serverUrl; its adapter values are public fields. */
public class TelemetryHost extends TelemetryReporter {
    /**
     * Static, so one flag covers every host; the tests reset it to false before each case.
     */
    private static volatile boolean crashing;

    /**
     * 1 means a single cached file is enough; the test shows that 2 with one cached file sends
     * nothing.
     */
    public int minFilesForUploadTrigger = 1;
    /**
     * Raw map whose entries become request headers; the zip content type is preset and can be
     * replaced by key.
     */
    public Map httpHeaders = new HashMap();
    public String certPinningPublicKey;
    /**
     * The test shows that true keeps sessionStart from reporting and uploadFile from sending,
     * leaving files cached.
     */
    public boolean closeMonitor;
    private TelemetryCrashHook crashHook;

    public TelemetryHost(Context context, String serverUrl) {
        super(context);
        // The field is static, so a second host overwrites the first host's server.
        FileStore.serverUrl = serverUrl;
        httpHeaders.put("Content-Type", "application/zip");
    }

    @Override
    public int getMinFilesForUploadTrigger() {
        return minFilesForUploadTrigger;
    }

    @Override
    public Map getHttpHeaders() {
        return httpHeaders;
    }

    @Override
    public boolean isIgnoreCertificateVerify() {
        return false;
    }

    @Override
    public String getCertPinningPublicKey() {
        return certPinningPublicKey;
    }

    /** Installs the crash hook on the first session. */
    @Override
    public synchronized void prepareSession() {
        // Synchronized with the null check, so later sessions reuse the hook instead of stacking
        // CrashReporters.
        if (crashHook == null) {
            crashHook = new TelemetryCrashHook(this);
        }
    }

    @Override
    public boolean shouldCloseMonitor() {
        return closeMonitor;
    }

    public static boolean isCrashing() {
        return crashing;
    }

    public static void setCrashing(boolean value) {
        crashing = value;
    }

    /** Caches the crash as an event and sends it at once; a failed send leaves it cached. */
    public static void reportCrash(TelemetryHost host, String stack, Session session) throws Exception {
        JSONObject event = new JSONObject();
        event.put("eventType", "crash");
        // With no session, put with null removes the key, so the event has no sessionId at all.
        event.put("sessionId", session == null ? null : session.sessionId);
        event.put("stack", stack);
        event.put("eventTimestamp", System.currentTimeMillis());
        File file = FileStore.save(EventType.MIXED_EVENT, host.appContext, event.toString());
        host.uploadFile(file);
    }
}
