/*
 * Building one swaps the JVM-wide default uncaught exception handler for a CrashReporter tied to
 * this hook, after saving the old handler in CrashHandlerHolder.
 */
package sdk.telemetry;

import ai.advance.event.CrashHandlerHolder;
import ai.advance.event.CrashReporter;

/** Installs a CrashReporter for the host, keeping the handler that was there before. */
public final class TelemetryCrashHook {
    public final TelemetryHost host;

    public TelemetryCrashHook(TelemetryHost host) {
        this.host = host;
        // Saved before the swap; the test shows the saved handler is still called after a crash is
        // reported.
        CrashHandlerHolder.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
    }
}
