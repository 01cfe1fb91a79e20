/*
 * Robolectric tests of EventLogger: what create builds, the camera info the worker adds, the cache
 * file save writes, and how null values are left out. setUp registers two shadow cameras, so the
 * worker reads front 1, back 0 and a count of 2.
 */
package ai.advance.event;

import static org.junit.Assert.*;

import android.content.Context;
import android.provider.Settings;
import events.EventType;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import storage.FileStore;
import testing.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class EventLoggerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before each test, so the worker's camera lookup finds both cameras.
        TestSupport.addCameras();
    }

    @Test
    public void createBuildsTheEvent() throws Exception {
        // Set before the logger is built, so mobileInfo.deviceId reads device-1.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        EventLogger logger = new EventLogger(context, "biz", "1.0");
        logger.start();
        JSONObject event = logger.create(new JSONObject().put("step", "face"));

        assertEquals(context.getPackageName(), event.getString("applicationId"));
        assertEquals("biz", event.getString("bizType"));
        assertEquals("1.0", event.getString("sdkVersion"));
        // eventType is event here, unlike the crash events TelemetryHost builds by hand.
        assertEquals("event", event.getString("eventType"));
        JSONObject info = event.getJSONObject("info");
        assertEquals("face", info.getJSONObject("detail").getString("step"));
        // deviceId sits in mobileInfo under info, next to the caller's detail.
        assertEquals("device-1", info.getJSONObject("mobileInfo").getString("deviceId"));
    }

    @Test
    public void workerAddsCameraInfo() throws Exception {
        EventLogger logger = new EventLogger(context, "biz", "1.0");
        // Polls under the logger's lock until camera info arrives, or fails after five seconds.
        TestSupport.await(() -> {
            synchronized (logger) {
                return logger.detail.has("camera_numbers");
            }
        });
        // These values match addCameras, stored under snake_case keys.
        assertEquals(1, logger.detail.getInt("front_camera_id"));
        assertEquals(0, logger.detail.getInt("back_camera_id"));
        assertEquals(2, logger.detail.getInt("camera_numbers"));
    }

    @Test
    public void saveCachesTheEvent() throws Exception {
        // save runs right after construction and may come before the worker adds anything, so the
        // check needs only bizType.
        new EventLogger(context, "biz", "1.0").save();

        File[] files = FileStore.listFiles(EventType.MIXED_EVENT, context);
        // Exactly one file, so the cache folder starts empty in this test.
        assertEquals(1, files.length);
        assertEquals("biz", new JSONObject(new String(Files.readAllBytes(files[0].toPath()))).getString("bizType"));
    }

    @Test
    public void missingValuesAreLeftOut() throws Exception {
        // A null context, bizType and detail still give an event, without throwing.
        JSONObject event = new EventLogger(null, null, "1.0").create(null);

        // Keys whose value is null are absent rather than null, since JSONObject.put removes them.
        assertFalse(event.has("applicationId"));
        assertFalse(event.has("bizType"));
        // getLong needs the key, so the cost field is present even here, as 0.
        assertEquals(0, event.getLong("eventCostInMilliSeconds"));
    }
}
