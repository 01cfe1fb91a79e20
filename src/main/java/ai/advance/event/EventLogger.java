/*
 * Builds one event. Callers and the worker thread started in the constructor add keys to detail,
 * and save wraps detail with create and writes it as a new cache file.
 */
package ai.advance.event;

import android.content.Context;

import events.EventType;
import storage.FileStore;

import java.io.File;

import org.json.JSONObject;

/** An event whose detail gathers camera info in the background and is cached by save. */
public class EventLogger extends BaseEvent {

    /**
     * Guarded by the logger's lock, the same lock addEventInfo and save hold; the test reads it
     * under synchronized(logger).
     */
    final JSONObject detail = new JSONObject();

    public EventLogger(Context context, String bizType, String sdkVersion) {
        super(context, bizType, sdkVersion);
        new WorkerThread(this).start();
    }

    /**
     * A put that JSONObject rejects, such as a null key or a non-finite number, is dropped
     * silently.
     */
    public synchronized void addEventInfo(String key, Object value) {
        try {
            detail.put(key, value);
        } catch (Exception ignored) {
        }
    }

    /** Writes the event as one file in the MIXED_EVENT cache. */
    public synchronized File save() {
        // Returns null when the file can't be written, as FileStore.save does.
        return FileStore.save(EventType.MIXED_EVENT, context, create(detail).toString());
    }
}
