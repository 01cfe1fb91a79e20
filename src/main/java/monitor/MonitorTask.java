/*
 * Runnable that asks its TelemetryHost for an upload with force set to false each time it runs.
 */
package monitor;

import sdk.telemetry.TelemetryHost;

public final class MonitorTask implements Runnable {
    public final int kind;
    private final TelemetryHost host;

    public MonitorTask(int kind, TelemetryHost host) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public void run() {
        host.triggerUpload(false);
    }
}
