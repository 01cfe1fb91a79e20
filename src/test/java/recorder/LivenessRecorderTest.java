/*
 * Checks that LivenessRecorder writes frames to its file in arrival order, and that the worker
 * writes them without waiting for stop.
 */
package recorder;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LivenessRecorderTest {
    private final File output = new File(RuntimeEnvironment.getApplication().getCacheDir(), "liveness.video");

    @Test
    public void framesReachTheOutputInOrder() throws Exception {
        LivenessRecorder recorder = new LivenessRecorder(output, 50);
        recorder.start();
        recorder.onPreviewFrame(new byte[]{1, 2}, null);
        recorder.onPreviewFrame(new byte[]{3}, null);
        // stop drains any frames the worker hasn't kept, so both reach the file even if the worker
        // never ran.
        recorder.stop();

        // 1, 2 then 3 shows that order holds within and across frames.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(output.toPath()));
    }

    @Test
    public void framesAreWrittenEachInterval() throws Exception {
        LivenessRecorder recorder = new LivenessRecorder(output, 50);
        recorder.start();
        recorder.onPreviewFrame(new byte[]{1, 2}, null);
        // Only the worker can write before stop, so a two-byte file here shows the interval-driven
        // write; the wait gives up after five seconds.
        TestSupport.await(() -> output.length() == 2);
        recorder.stop();
    }
}
