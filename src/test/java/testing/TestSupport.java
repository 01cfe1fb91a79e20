/*
 * Helpers shared by the tests: shadow cameras, a SessionParams holding the required fields, and a
 * polling wait.
 */
package testing;

import android.hardware.Camera;

import sdk.telemetry.SessionParams;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowCamera;

public final class TestSupport {

    /** A back camera with id 0 and a front camera with id 1. */
    public static void addCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Ids 0 and 1 are the ones CameraInfo loops over, giving back 0, front 1 and a count of 2.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    public static SessionParams params() {
        // sdkType, manufacturer, the extras and debug keep their defaults.
        SessionParams params = new SessionParams();
        params.appId = "app";
        params.bizType = "biz";
        params.sdkVersion = "1.0";
        params.appVersion = "2.0";
        // s-1 is the id the tests expect back from sessionStart.
        params.sessionId = "s-1";
        return params;
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition every 10 ms for up to 5000 ms. It returns at once if the condition
        // is already true, and throws an AssertionError once a check fails after the deadline, so
        // a slow condition can run past five seconds.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }
}
