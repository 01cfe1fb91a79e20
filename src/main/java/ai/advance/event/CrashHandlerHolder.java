/*
 * Static slot where TelemetryCrashHook keeps the default handler it replaces.
 */
package ai.advance.event;

/** Keeps the uncaught exception handler that was installed before CrashReporter. */
public final class CrashHandlerHolder {
    public static Thread.UncaughtExceptionHandler defaultHandler;
}
