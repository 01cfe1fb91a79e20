/*
 * Walk-through that prints what an app sees. A host is pointed at a MockWebServer, a session
 * starts, two events are saved with camera info, a short liveness recording is made and a thread
 * crashes; then every zip the server got is printed with its entry names. Android log lines are
 * copied to standard out beside the prints.
 */
package example;

import ai.advance.event.EventLogger;
import android.content.Context;
import android.provider.Settings;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.*;
import okhttp3.mockwebserver.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;
import recorder.LivenessRecorder;
import sdk.telemetry.TelemetryHost;
import testing.TestSupport;

/** What an app does, each result printed: see the README. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryExample {
    @Test
    public void run() throws Exception {
        // Shows the session's log line alongside the printed results.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        MockWebServer server = new MockWebServer();
        ((QueueDispatcher) server.getDispatcher()).setFailFast(new MockResponse());
        server.start();
        TestSupport.addCameras();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");

        // Plain http, so no pinning check happens.
        TelemetryHost host = new TelemetryHost(context, "http://" + server.getHostName() + ":" + server.getPort());
        host.sessionStart(TestSupport.params());
        for (String step : new String[]{"detect", "verify"}) {
            EventLogger logger = new EventLogger(context, "liveness", "1.0");
            logger.start();
            logger.addEventInfo("step", step);
            // save does not wait for the worker, so a shorter pause can print an event without
            // camera info.
            Thread.sleep(100); // the camera info arrives meanwhile
            System.out.println("event: " + new String(Files.readAllBytes(logger.save().toPath())));
        }

        File video = new File(context.getCacheDir(), "liveness.video");
        LivenessRecorder recorder = new LivenessRecorder(video, 100);
        recorder.start();
        // Five frames of 1000 bytes, so video bytes prints 5000 when all of them reach the file.
        for (int i = 0; i < 5; i++) {
            // A null camera is fine, since onPreviewFrame only queues the data.
            recorder.onPreviewFrame(new byte[1000], null);
            Thread.sleep(40);
        }
        recorder.stop();
        System.out.println("video bytes: " + video.length());

        // Uncaught, so it reaches the CrashReporter installed during sessionStart.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("example crash");
        });
        crashing.start();
        crashing.join();
        host.sessionFinish();

        // Reads requests until none arrives within two seconds, so the loop ends once uploads
        // stop.
        for (RecordedRequest request; (request = server.takeRequest(2, TimeUnit.SECONDS)) != null; ) {
            StringBuilder entries = new StringBuilder();
            // Each body is a zip from packFiles; only the entry names are printed.
            ZipInputStream zip = new ZipInputStream(request.getBody().inputStream());
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.append(' ').append(entry.getName());
            }
            System.out.println("server got " + request.getPath() + ":" + entries);
        }
        server.shutdown();
    }
}
