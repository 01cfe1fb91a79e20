/*
 * Robolectric tests of TelemetryHost and the reporter it extends, run against a MockWebServer that
 * answers 200 whenever no response is queued. Each test gets a fresh host and server. tearDown
 * stops the host's executors and restores the uncaught exception handler that the crash hook
 * replaces, so later tests start clean. nextPack waits for the next upload, checks its path and
 * returns the text of each zip entry.
 */
package sdk.telemetry;

import static org.junit.Assert.*;

import ai.advance.event.EventLogger;
import android.content.Context;
import events.EventType;
import java.io.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipInputStream;
import okhttp3.mockwebserver.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;
import session.Session;
import storage.FileStore;
import testing.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class TelemetryHostTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test object is built, before any hook in the test installs a
     * CrashReporter.
     */
    private final Thread.UncaughtExceptionHandler handlerBefore = Thread.getDefaultUncaughtExceptionHandler();
    private final MockWebServer server = new MockWebServer();
    private TelemetryHost host;

    @Before
    public void setUp() throws Exception {
        TestSupport.addCameras();
        // The crashing flag is static, so a crash in an earlier test would otherwise carry over.
        TelemetryHost.setCrashing(false);
        ((QueueDispatcher) server.getDispatcher()).setFailFast(new MockResponse());
        // The fail-fast dispatcher set just above replies 200 at once when nothing is queued,
        // instead of waiting.
        server.start();
        host = new TelemetryHost(context, "http://" + server.getHostName() + ":" + server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        // shutdownNow interrupts monitor or upload tasks still running, so they stop before the
        // server shuts down.
        host.monitorExecutor.shutdownNow();
        host.uploadExecutor.shutdownNow();
        // Undoes the JVM-wide CrashReporter that prepareSession may have installed.
        Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
        server.shutdown();
    }

    private List<String> nextPack() throws Exception {
        // takeRequest returns null after two seconds, so a missing upload fails here with a
        // NullPointerException rather than an assertion.
        RecordedRequest request = server.takeRequest(2, TimeUnit.SECONDS);
        assertEquals(EventType.MIXED_EVENT.endpoint, request.getPath());
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(request.getBody().inputStream())) {
            // Each readAllBytes stops at the end of the current entry.
            while (zip.getNextEntry() != null) {
                entries.add(new String(zip.readAllBytes()));
            }
        }
        return entries;
    }

    private File saveEvent() {
        return new EventLogger(context, "biz", "1.0").save();
    }

    private int cachedFiles() {
        File[] files = FileStore.listFiles(EventType.MIXED_EVENT, context);
        // Null before any save has made the folder, counted as zero.
        return files == null ? 0 : files.length;
    }

    @Test
    public void sessionStartReportsTheSession() {
        Session session = host.sessionStart(TestSupport.params());

        assertEquals("s-1", session.sessionId);
        // Checked right after sessionStart returns, so the report has already been made by then.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AAITelemetryJNI");
        assertEquals(1, logs.size());
        // The line starts with appId, platform, bizType and package name, in the stub's argument
        // order.
        assertTrue(logs.get(0).msg.startsWith("app|android|biz|" + context.getPackageName() + "|"));
    }

    @Test
    public void triggerUploadSendsCachedEvents() throws Exception {
        for (int i = 0; i < 3; i++) {
            saveEvent();
        }
        // true forces the upload; the three saved events arrive as one pack.
        host.triggerUpload(true);

        assertEquals(3, nextPack().size());
        // Polled, because the files are deleted only after the response is handled.
        TestSupport.await(() -> cachedFiles() == 0);
    }

    @Test
    public void uploadFileSendsAndDeletesIt() throws Exception {
        File file = saveEvent();
        host.uploadFile(file);

        assertEquals(1, nextPack().size());
        // Checked right after nextPack, with no polling.
        assertFalse(file.exists());
    }

    @Test
    public void crashIsReportedAndPassedOn() throws Exception {
        AtomicBoolean previousCalled = new AtomicBoolean();
        // Installed before sessionStart, so the hook saves it as the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> previousCalled.set(true));
        host.sessionStart(TestSupport.params());
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        // join returns only after the uncaught handler has run on the dying thread.
        thread.join();

        // The crash arrives as a pack whose first entry is the JSON reportCrash built.
        JSONObject crash = new JSONObject(nextPack().get(0));
        assertEquals("crash", crash.getString("eventType"));
        assertEquals("s-1", crash.getString("sessionId"));
        assertTrue(crash.getString("stack").contains("boom"));
        assertTrue(previousCalled.get());
    }

    @Test
    public void sessionFinishSendsWhatIsCached() throws Exception {
        host.sessionStart(TestSupport.params());
        // the monitor's first upload finds nothing
        TestSupport.await(() -> ((ThreadPoolExecutor) host.uploadExecutor).getCompletedTaskCount() == 1);
        // Saved only after the monitor's first upload has finished, so sessionFinish is what sends
        // it.
        saveEvent();
        host.sessionFinish();

        assertEquals(1, nextPack().size());
        Session copy = host.getCurrentSessionCopy();
        assertEquals("s-1", copy.sessionId);
        // A distinct object with the same id, as Session.copyOf makes.
        assertNotSame(host.getCurrentSession(), copy);
    }

    @Test
    public void sessionStartNeedsEveryRequiredField() {
        SessionParams params = TestSupport.params();
        // An empty sessionId counts as missing, just as null params do.
        params.sessionId = "";
        assertNull(host.sessionStart(null));
        assertNull(host.sessionStart(params));
    }

    @Test
    public void closedMonitorSendsNothing() {
        File file = saveEvent();
        // Set after saving but before the session starts.
        host.closeMonitor = true;

        assertEquals("s-1", host.sessionStart(TestSupport.params()).sessionId);
        host.uploadFile(file);
        // No log line means the session wasn't reported at all.
        assertTrue(ShadowLog.getLogsForTag("AAITelemetryJNI").isEmpty());
        assertEquals(0, server.getRequestCount());
        assertTrue(file.exists());
    }

    @Test
    public void filesStayWhenTooFewOrRefused() {
        saveEvent();
        // Two files are required but one is cached, so nothing is sent.
        host.minFilesForUploadTrigger = 2;
        TelemetryReporter.uploadCachedFiles(host);
        assertEquals(0, server.getRequestCount());

        host.minFilesForUploadTrigger = 1;
        // A 500 answer: the request is made, but the file stays cached.
        server.enqueue(new MockResponse().setResponseCode(500));
        TelemetryReporter.uploadCachedFiles(host);
        assertEquals(1, server.getRequestCount());
        assertEquals(1, cachedFiles());
    }

    @Test
    public void filesGoInPacksOfAHundred() throws Exception {
        // 250 files go out as packs of 100, 100 and 50.
        for (int i = 0; i < 250; i++) {
            FileStore.save(EventType.MIXED_EVENT, context, "{}");
        }
        TelemetryReporter.uploadCachedFiles(host);

        assertEquals(100, nextPack().size());
        assertEquals(100, nextPack().size());
        assertEquals(50, nextPack().size());
    }

    @Test
    public void triggerUploadWaitsForTheRunningUpload() {
        // With the upload flag already set, triggerUpload queues no task.
        host.uploading.set(true);
        host.triggerUpload(false);
        assertEquals(0, ((ThreadPoolExecutor) host.uploadExecutor).getTaskCount());
    }

    @Test
    public void crashIsCachedOnceWhenTheServerIsDown() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {});
        // Only installs the crash hook; no session is started.
        host.prepareSession();
        // With the server down, each send fails and files stay cached.
        server.shutdown();
        for (int i = 0; i < 2; i++) {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            thread.start();
            thread.join();
        }
        // Two crashes leave one file, so the second crash is not cached again.
        assertEquals(1, cachedFiles());
    }
}
