/*
 * Base telemetry reporter that manages sessions and uploads of cached event files. sessionStart()
 * checks the session params and runs the subclass's prepareSession(). Unless shouldCloseMonitor()
 * is true, it then queues a session report, waits up to 5 seconds for it, and schedules a monitor
 * task every 3 seconds. Uploads run on a cached pool through UploadTask, and uploadCachedFiles()
 * sends files in batches of 100 under a per-event-type lock, deleting each batch once it is
 * uploaded. The uploading flag marks a running batch upload, so triggerUpload(false) does not
 * queue a second one.
 */
package sdk.telemetry;

import upload.UploadTask;

import tasks.SessionTask;

import device.DeviceInfo;

import params.ParamUtils;

import monitor.MonitorTask;

import storage.FileStore;

import session.Session;

import events.EventType;

import filters.CpuDirFilter;

import camera.CameraInfo;

import ai.advance.event.EventUtils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class TelemetryReporter {
    ExecutorService uploadExecutor = Executors.newCachedThreadPool();
    /**
     * This is a single-thread scheduler; sessionFinish() shuts it down and sessionStart() replaces
     * it.
     */
    ScheduledExecutorService monitorExecutor = Executors.newScheduledThreadPool(1);
    /**
     * Reset to zero at each monitored session start.
     */
    AtomicInteger eventCounter = new AtomicInteger(0);
    /**
     * Set to true for the whole of uploadCachedFiles() and read by triggerUpload().
     */
    final AtomicBoolean uploading;
    Context appContext;

    private Session currentSession;

    public TelemetryReporter(Context context) {
        if (null != context) {
            // The application context is kept rather than the given one; a null context leaves
            // appContext null.
            appContext = context.getApplicationContext();
        }
        uploading = new AtomicBoolean(false);
    }

    // Adapter methods
    public abstract int getMinFilesForUploadTrigger();
    public abstract Map getHttpHeaders();
    public abstract boolean isIgnoreCertificateVerify();
    public abstract String getCertPinningPublicKey();
    public abstract void prepareSession();
    public abstract boolean shouldCloseMonitor();

    /**
     * Gathers device facts and passes them to a native call. The latch is counted down in finally,
     * so the wait in sessionStart() ends even when this throws.
     */
    public static void reportSession(TelemetryHost host, SessionParams param, CountDownLatch latch) {
        try {
            DeviceInfo deviceInfo = new DeviceInfo(host.appContext, false);
            int cpuCores = 0;
            try {
                // Counts the entries accepted by CpuDirFilter; if the listing fails, cpuCores
                // stays 0.
                cpuCores = new File("/sys/devices/system/cpu/").listFiles(new CpuDirFilter()).length;
            } catch (Exception ignored) {}

            // Stays -1 when the package lookup fails.
            int versionCode = -1;
            try {
                PackageManager manager = deviceInfo.context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(deviceInfo.context.getPackageName(), 0);
                versionCode = info.versionCode;
            } catch (Exception ignored) {}
            String mobileInfo = EventUtils.getMobileInfo().toString();
            String versionName = "6.0.12";
            // An sdkType of 0 is sent as 1. String.valueOf turns null fields into the text "null".
            AAITelemetryJNI.ooooooooo(String.valueOf(param.appId), ParamUtils.toPlatformName(param.sdkType == 0 ? 1 : param.sdkType), String.valueOf(param.bizType), String.valueOf(host.appContext.getPackageName()), String.valueOf(param.appVersion), String.valueOf(param.manufacturer), String.valueOf(param.sdkVersion), cpuCores, deviceInfo.getCpuUsage(), Build.VERSION.SDK_INT, param.debug, String.valueOf(param.extra1), String.valueOf(param.extra2), String.valueOf(param.extra3), String.valueOf(param.extra4), CameraInfo.getCameraInfo(), CameraInfo.getCameraInfo(), deviceInfo.getDeviceId(), String.valueOf(versionCode), mobileInfo, versionName, "1.4.5");
        } catch (Exception ignored) {
        } finally {
            latch.countDown();
        }
    }

    public void uploadFile(File fileCache) {
        if (shouldCloseMonitor()) {
            return;
        }
        EventType eventType = EventType.MIXED_EVENT;
        Map headers = getHttpHeaders();
        isIgnoreCertificateVerify();
        String publicKey = getCertPinningPublicKey();
        // The file is deleted only when upload() returns true; otherwise it stays on disk for a
        // later upload.
        if (fileCache != null) {
            try {
                if (FileStore.upload(FileStore.packFiles(new File[]{fileCache}), eventType.endpoint, headers, publicKey)) {
                    fileCache.delete();
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Static and given the reporter explicitly, so a task can call it for any host.
     */
    public static void uploadCachedFiles(TelemetryReporter host) {
        host.uploading.set(true);
        EventType eventType = EventType.MIXED_EVENT;
        File[] fileCaches = FileStore.listFiles(eventType, host.appContext);
        // For example, with a minimum of 5 and only 3 cached files, it returns without uploading
        // and clears the flag.
        if (fileCaches == null || fileCaches.length < host.getMinFilesForUploadTrigger()) {
            host.uploading.set(false);
            return;
        }

        Map headers = host.getHttpHeaders();
        host.isIgnoreCertificateVerify();
        String publicKey = host.getCertPinningPublicKey();

        ConcurrentHashMap locks = FileStore.fileLocks;
        Lock lock;
        // one lock per event type, created on first use
        synchronized (locks) {
            lock = (Lock) locks.get(eventType);
            if (lock == null) {
                lock = new ReentrantLock();
                locks.put(eventType, lock);
            }
        }
        lock.lock();
        try {
            // The files are listed again after taking the lock, because another uploader may have
            // removed some while this one waited.
            fileCaches = FileStore.listFiles(eventType, host.appContext);

            if (fileCaches == null || fileCaches.length == 0) return;
            // Files go out in slices of 100. For example, 250 files become the slices 0–100,
            // 100–200 and 200–250.
            int step = 100;
            File[] pack;
            for (int offset = 0; offset < fileCaches.length; offset += step) {
                pack = Arrays.copyOfRange(fileCaches, offset, Math.min(offset + step, fileCaches.length));
                byte[] packed = FileStore.packFiles(pack);
                // A batch that cannot be packed is deleted without being sent.
                if (null == packed) {
                    // files that could not be packed are discarded
                    for (File file : pack) {
                        file.delete();
                    }
                } else if (FileStore.upload(packed, eventType.endpoint, headers, publicKey)) {
                    for (File file : pack) {
                        file.delete();
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Runs on every path, including the early return, so the lock is always released and
            // the flag cleared.
            lock.unlock();
            host.uploading.set(false);
        }
    }

    public void triggerUpload(boolean async) {
        if (shouldCloseMonitor()) {
            return;
        }
        // async=true always queues an upload; false queues one only when no batch upload is
        // running.
        if (async || !uploading.get()) {
            scheduleUpload();
        }
    }

    public final void scheduleUpload() {
        if (shouldCloseMonitor()) {
            return;
        }
        uploadExecutor.submit(new UploadTask(18, this));
    }

    public Session getCurrentSession() {
        return currentSession;
    }

    public Session getCurrentSessionCopy() {
        return Session.copyOf(currentSession);
    }

    public Session sessionStart(SessionParams param) {
        // If any required field is missing or empty, it returns null and leaves the current
        // session untouched.
        if (null == param || TextUtils.isEmpty(param.appId) || TextUtils.isEmpty(param.bizType)
                || TextUtils.isEmpty(param.sdkVersion) || TextUtils.isEmpty(param.appVersion)
                || TextUtils.isEmpty(param.sessionId)) {
            return null;
        }
        prepareSession();
        // When monitoring is closed, the session is created without any report or monitor task,
        // and eventCounter is not reset.
        if (shouldCloseMonitor()) {
            currentSession = new Session(param.sessionId);
            return currentSession;
        }
        try {
            // sessionFinish() shuts the scheduler down, so the next session needs a fresh one.
            if (monitorExecutor.isShutdown()) {
                monitorExecutor = Executors.newScheduledThreadPool(1);
            }
            CountDownLatch latch = new CountDownLatch(1);
            // Casting this to TelemetryHost throws for other subclasses; the outer catch then
            // skips monitoring, but the session is still created.
            monitorExecutor.submit(new SessionTask((TelemetryHost) this, param, latch, 10));
            try {
                // Waits at most 5 seconds; on timeout the session starts anyway.
                latch.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                // Restores the interrupt status that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            // The monitor runs at once and then 3 seconds after each run ends.
            monitorExecutor.scheduleWithFixedDelay(new MonitorTask(5, (TelemetryHost) this), 0, 3, TimeUnit.SECONDS);
        } catch (Exception ignored) {}
        currentSession = new Session(param.sessionId);
        eventCounter.set(0);
        return currentSession;
    }

    public void sessionFinish() {
        if (shouldCloseMonitor()) {
            return;
        }
        // A last upload is queued on the separate upload pool before the monitor scheduler stops.
        scheduleUpload();
        try {
            monitorExecutor.shutdown();
        } catch (Exception ignored) {}
    }
}
