/*
 * Caches the front and back camera ids and the camera count in static fields. ensureInitialized
 * fills them once, and getCameraInfo turns them into a string, giving unknown on any failure.
 */
package camera;

import android.hardware.Camera;

/** The device's cameras, read once. */
public final class CameraInfo {
    /**
     * -1 stays when no camera faces that way; with several, the highest id wins because the loop
     * overwrites.
     */
    public static int frontCameraId = -1;
    public static int backCameraId = -1;
    public static int cameraNumbers;
    private static boolean initialized;

    /** Reads the cameras on the first call; a lookup's exception reaches the caller. */
    public static synchronized void ensureInitialized() {
        if (initialized) {
            return;
        }
        int numbers = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < numbers; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontCameraId = id;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backCameraId = id;
            }
        }
        // Set only after the loop, so a lookup that throws leaves initialized false and the next
        // call retries; ids found before the throw stay set.
        cameraNumbers = numbers;
        initialized = true;
    }

    public static String getCameraInfo() {
        try {
            ensureInitialized();
            // With the tests' two cameras this gives front:1,back:0,numbers:2.
            return "front:" + frontCameraId + ",back:" + backCameraId + ",numbers:" + cameraNumbers;
        } catch (Exception e) {
            return "unknown";
        }
    }
}
