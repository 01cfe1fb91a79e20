/*
 * Runnable that calls TelemetryReporter.uploadCachedFiles for its host; the tests show that sends
 * cached files in packs of at most a hundred.
 */
package upload;

import sdk.telemetry.TelemetryReporter;

public final class UploadTask implements Runnable {
    public final int kind;
    private final TelemetryReporter host;

    public UploadTask(int kind, TelemetryReporter host) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public void run() {
        TelemetryReporter.uploadCachedFiles(host);
    }
}
