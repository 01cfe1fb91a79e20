/*
 * Reads this process's CPU use from procfs, and reads the device id through EventUtils for the
 * Context it holds.
 */
package device;

import android.content.Context;

import ai.advance.event.EventUtils;

import java.nio.file.Files;
import java.nio.file.Paths;

public final class DeviceInfo {
    public final Context context;

    public DeviceInfo(Context context, boolean unused) {
        this.context = context;
    }

    /** Percent of one core that this process has used since it started, or -1 when unreadable. */
    public float getCpuUsage() {
        try {
            String stat = new String(Files.readAllBytes(Paths.get("/proc/self/stat")));
            // Fields after the command name, which may hold spaces, start at field 3 (state); times
            // are in clock ticks of 1/100 s.
            String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
            // After the cut, fields[0] is field 3, so fields[11] and fields[12] are utime and
            // stime (fields 14 and 15), and fields[19] is starttime (field 22).
            double cpuSeconds = (Long.parseLong(fields[11]) + Long.parseLong(fields[12])) / 100.0;
            double startSeconds = Long.parseLong(fields[19]) / 100.0;
            double uptime = Double.parseDouble(new String(Files.readAllBytes(Paths.get("/proc/uptime"))).split(" ")[0]);
            // Example: 50 ticks each of utime and stime make 1 s of CPU; a start 10 s after boot
            // with an uptime of 20 s gives 100*1/10 = 10. The 0.01 s floor avoids dividing by zero
            // or by a negative span.
            return (float) (100 * cpuSeconds / Math.max(uptime - startSeconds, 0.01));
        } catch (Exception e) {
            return -1;
        }
    }

    public String getDeviceId() {
        return EventUtils.getDeviceId(context);
    }
}
