/*
 * Caches event JSON as files under the app cache dir, one folder per EventType, zips batches of
 * them and posts each zip to the static serverUrl. save writes a file, listFiles finds the cached
 * files, packFiles turns a batch into zip bytes, and upload sends those bytes with optional
 * public-key pinning. Nothing here deletes files; the tests show callers removing sent files and
 * sending at most a hundred per pack.
 */
package storage;

import android.content.Context;
import android.util.Base64;

import events.EventType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

/** The event files cached under the cache dir, one folder an event type, and their upload. */
public final class FileStore {
    public static final ConcurrentHashMap fileLocks = new ConcurrentHashMap();
    /**
     * Volatile, set by each TelemetryHost constructor and read on every upload; while it is null
     * the URL becomes null/events, which fails, so upload returns false.
     */
    public static volatile String serverUrl;

    private static File folder(EventType eventType, Context context) {
        // Example: MIXED_EVENT maps to cacheDir/mixed_event. The ROOT locale keeps the lowercasing
        // the same under every device locale, Turkish included.
        return new File(context.getCacheDir(), eventType.name().toLowerCase(Locale.ROOT));
    }

    /** The cached files of the type, or null when its folder can't be listed. */
    public static File[] listFiles(EventType eventType, Context context) {
        // Null before the first save has created the folder; the tests count that as zero.
        return folder(eventType, context).listFiles();
    }

    /** Writes content to a new file of the type's folder; null when it can't be written. */
    public static File save(EventType eventType, Context context, String content) {
        try {
            File dir = folder(eventType, context);
            // The result is ignored: if the folder can't be made, createTempFile throws and save
            // returns null.
            dir.mkdirs();
            // createTempFile picks a name that doesn't exist yet, event plus digits plus .json, so
            // concurrent saves never collide.
            File file = File.createTempFile("event", ".json", dir);
            // The content is written as UTF-8.
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (Exception e) {
            return null;
        }
    }

    /** A zip with one entry a file; null when a file can't be read. */
    public static byte[] packFiles(File[] files) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Entries are named by file name only, so two files with the same name make putNextEntry
        // throw, and the method returns null.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        } catch (Exception e) {
            // Any failure drops the whole pack; upload treats the null as a failed send.
            return null;
        }
        // Read after the try, so the zip's central directory written by close is included.
        return bytes.toByteArray();
    }

    /**
     * Posts the pack to serverUrl + endpoint; true on a 2xx answer. With a publicKey, an HTTPS
     * server is trusted only when the base64 SHA-256 of its certificate's public key matches.
     */
    public static boolean upload(byte[] pack, String endpoint, Map headers, String publicKey) {
        // A pack that packFiles couldn't build counts as a failed send, with no network call.
        if (pack == null) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(serverUrl + endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Keys and values go through String.valueOf because the map is raw.
            for (Object key : headers.keySet()) {
                connection.setRequestProperty(String.valueOf(key), String.valueOf(headers.get(key)));
            }
            // connect first so the certificates exist before any body is sent. On a mismatch
            // nothing is written. Plain http skips the check even when a key is given.
            if (publicKey != null && connection instanceof HttpsURLConnection) {
                connection.connect();
                // Index 0 is the server's own certificate, which comes first in the chain;
                // getEncoded gives its DER-encoded public key.
                byte[] key = ((HttpsURLConnection) connection).getServerCertificates()[0].getPublicKey().getEncoded();
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
                // NO_WRAP keeps the base64 on one line so it can equal a one-line key; the finally
                // still disconnects after this return.
                if (!publicKey.equals(Base64.encodeToString(digest, Base64.NO_WRAP))) {
                    return false;
                }
            }
            // The stream is closed before getResponseCode, so the body is complete when the answer
            // is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(pack);
            }
            // Example: 200 or 204 count as sent; 301 or 500 don't.
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            // Every error, from a bad URL to no server, becomes false; the tests show the files
            // then stay cached.
            return false;
        } finally {
            if (connection != null) {
                // Runs on every path, including the pin-mismatch return.
                connection.disconnect();
            }
        }
    }
}
