/*
 * Handles uncaught exceptions by printing the throwable's stack trace into a string and reporting
 * it through the owner's telemetry host, together with that host's current session. A static
 * crashing flag is checked and then set before reporting, so a further crash seen while it is set
 * is not reported again. The exception is then forwarded to the handler stored in
 * CrashHandlerHolder.
 */
package ai.advance.event;

import sdk.telemetry.TelemetryCrashHook;
import sdk.telemetry.TelemetryHost;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {

    public final TelemetryCrashHook owner;

    /**
     * Constructs a new {@code CrashReporter}.
     *
     * @param owner the owner telemetry handle
     */
    public CrashReporter(final TelemetryCrashHook owner) {
        this.owner = owner;
    }

    @Override
    public final void uncaughtException(final Thread t, final Throwable e) {

        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);

        final String stack = sw.toString();
        pw.close();

        // Failures while reporting are swallowed so that the previous handler below still runs.
        try {
            if (!TelemetryHost.isCrashing()) {
                TelemetryHost.setCrashing(true);
                final TelemetryHost host = owner.host;
                TelemetryHost.reportCrash(host, stack, host.getCurrentSession());
            }
        } catch (Exception ignored) {}

        // pass the exception on to the previously installed handler
        final Thread.UncaughtExceptionHandler previousHandler =
                CrashHandlerHolder.defaultHandler;
        // When no previous handler was stored, the exception stops here.
        if (previousHandler != null) {
            previousHandler.uncaughtException(t, e);
        }
    }
}
