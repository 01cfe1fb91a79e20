/*
 * Runs one of two jobs in a background thread, chosen by the constructor, which sets kind and
 * target together. Kind 0 reads the front and back camera ids and the camera count and adds them
 * to an EventLogger. Kind 1 drives a LivenessRecorder: it captures frames in a loop while the
 * recorder's running flag stays true, and calls flush() whenever interval milliseconds have passed
 * since lastCaptureTime. The recorder's fields are shared with other code, which must clear
 * running to end the loop.
 */
package ai.advance.event;

import recorder.LivenessRecorder;

import camera.CameraInfo;

public final class WorkerThread extends Thread {
    public final int kind;
    public final Object target;

    public WorkerThread(EventLogger eventLogger) {
        super("CameraInfoInit");
        this.kind = 0;
        this.target = eventLogger;
    }

    public WorkerThread(LivenessRecorder livenessRecorder) {
        super("liveness_video_recorder_thread");
        this.kind = 1;
        this.target = livenessRecorder;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // If any camera lookup throws, all three keys are written as -1, including any
                // that were already written before the failure.
                Integer invalid = -1;
                try {
                    // ensureInitialized() is called before each field is read.
                    CameraInfo.ensureInitialized();
                    ((EventLogger) this.target).addEventInfo("front_camera_id", CameraInfo.frontCameraId);
                    CameraInfo.ensureInitialized();
                    ((EventLogger) this.target).addEventInfo("back_camera_id", CameraInfo.backCameraId);
                    CameraInfo.ensureInitialized();
                    ((EventLogger) this.target).addEventInfo("camera_numbers", CameraInfo.cameraNumbers);
                } catch (Exception e) {
                    ((EventLogger) this.target).addEventInfo("front_camera_id", invalid);
                    ((EventLogger) this.target).addEventInfo("back_camera_id", invalid);
                    ((EventLogger) this.target).addEventInfo("camera_numbers", invalid);
                }
                break;
            default:
                LivenessRecorder livenessRecorder = (LivenessRecorder) this.target;
                // Seeding lastCaptureTime with the start time means the first flush comes one full
                // interval after the thread starts.
                livenessRecorder.lastCaptureTime = System.currentTimeMillis();
                while (livenessRecorder.running) {
                    try {
                        // A failed capture is ignored, so the loop keeps going and still checks
                        // whether to flush.
                        livenessRecorder.captureFrame();
                    } catch (Exception ignored) {
                    }

                    long now = System.currentTimeMillis();
                    // For example, with interval 1000 and lastCaptureTime 5000, a check at 6000
                    // flushes, while one at 5999 does not.
                    if (now - livenessRecorder.lastCaptureTime >= livenessRecorder.interval) {
                        livenessRecorder.flush();
                    }
                }
                super.run();
                break;
        }
    }
}
