/*
 * Runnable that, when run, passes its host, params and latch unchanged to
 * TelemetryReporter.reportSession, so session reporting can run on an executor thread. kind is a
 * public value the task only stores.
 */
package tasks;

import sdk.telemetry.SessionParams;
import sdk.telemetry.TelemetryHost;
import sdk.telemetry.TelemetryReporter;

import java.util.concurrent.CountDownLatch;

public final class SessionTask implements Runnable {
    public final int kind;
    private final TelemetryHost host;
    private final SessionParams params;
    private final CountDownLatch latch;

    public SessionTask(TelemetryHost host, SessionParams params, CountDownLatch latch, int kind) {
        this.kind = kind;
        this.host = host;
        this.params = params;
        this.latch = latch;
    }

    @Override
    public void run() {
        TelemetryReporter.reportSession(host, params, latch);
    }
}
