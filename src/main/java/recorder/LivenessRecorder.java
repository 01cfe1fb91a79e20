/*
 * Records camera preview frames. onPreviewFrame queues frames from the camera thread; the
 * WorkerThread started by start moves them into an in-memory buffer through captureFrame and
 * writes them with flush. stop ends the worker and writes whatever remains. One queue feeds one
 * buffer that only appends to the file, so frames keep their arrival order.
 */
package recorder;

import ai.advance.event.WorkerThread;

import android.hardware.Camera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Appends preview frames to a file, in batches every interval milliseconds. */
public class LivenessRecorder implements Camera.PreviewCallback {
    /**
     * Volatile, so the change made by start or stop is seen by the worker thread without a lock.
     */
    public volatile boolean running;
    /**
     * Set by flush to the time its write ended; zero until the first flush.
     */
    public long lastCaptureTime;
    public final long interval;
    private final File output;
    /**
     * Unbounded, so offer never drops a frame or blocks the camera thread.
     */
    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    /**
     * Also the lock for keep and flush, so a frame kept during a flush lands wholly before or
     * wholly after that write.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private WorkerThread thread;

    public LivenessRecorder(File output, long interval) {
        this.output = output;
        this.interval = interval;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data != null) {
            frames.offer(data);
        }
    }

    /** Waits briefly for the next frame and buffers it. */
    public void captureFrame() throws InterruptedException {
        // The 10 ms timeout gives null when no frame arrived, which keep ignores, so a caller gets
        // control back about every 10 ms.
        keep(frames.poll(10, TimeUnit.MILLISECONDS));
    }

    /** Appends the buffered frames to the output file. */
    public void flush() {
        synchronized (buffer) {
            // Opened in append mode, so each flush adds to what earlier flushes wrote to the same
            // file.
            try (FileOutputStream out = new FileOutputStream(output, true)) {
                buffer.writeTo(out);
            } catch (Exception ignored) {
            }
            // Reset even when the write failed, so those frames are dropped rather than written
            // twice.
            buffer.reset();
        }
        // Stamped outside the lock after every flush, including the one in stop.
        lastCaptureTime = System.currentTimeMillis();
    }

    public void start() {
        running = true;
        // start must come before stop, since stop joins this thread.
        thread = new WorkerThread(this);
        thread.start();
    }

    /** Ends the loop, then writes the frames still queued or buffered. */
    public void stop() {
        running = false;
        try {
            // Joining first lets the worker's last captureFrame finish before the leftovers are
            // drained here, so no two threads keep frames at once and reorder them.
            thread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag, then goes on to drain and flush anyway.
            Thread.currentThread().interrupt();
        }
        // A non-blocking poll empties the frames queued since the worker's last pass.
        for (byte[] frame = frames.poll(); frame != null; frame = frames.poll()) {
            keep(frame);
        }
        flush();
    }

    private void keep(byte[] frame) {
        if (frame != null) {
            synchronized (buffer) {
                buffer.write(frame, 0, frame.length);
            }
        }
    }
}
