package device;

import android.content.Context;

import ai.advance.event.EventUtils;

import java.nio.file.Files;
import java.nio.file.Paths;

public final class DeviceInfo {
    /** Clock ticks a second in /proc/self/stat (USER_HZ). */
    private static final double TICKS_PER_SECOND = 100;

    public final Context context;

    public DeviceInfo(Context context, boolean unused) {
        this.context = context;
    }

    /** Percent of one core that this process has used since it started, or -1 when unreadable. */
    public float getCpuUsage() {
        try {
            String stat = new String(Files.readAllBytes(Paths.get("/proc/self/stat")));
            // Fields after the command name, which may hold spaces, start at field 3 (state).
            String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
            double cpuSeconds = (Long.parseLong(fields[11]) + Long.parseLong(fields[12])) / TICKS_PER_SECOND;
            double startSeconds = Long.parseLong(fields[19]) / TICKS_PER_SECOND;
            double uptime = Double.parseDouble(new String(Files.readAllBytes(Paths.get("/proc/uptime"))).split(" ")[0]);
            return (float) (100 * cpuSeconds / Math.max(uptime - startSeconds, 0.01));
        } catch (Exception e) {
            return -1;
        }
    }

    public String getDeviceId() {
        return EventUtils.getDeviceId(context);
    }
}
