/*
 * Accepts directories such as cpu0 or cpu12; cpufreq, a bare cpu and plain files fail the
 * full-name match.
 */
package filters;

import java.io.File;
import java.io.FileFilter;

/** Takes the folders named cpu and digits, one a core. */
public final class CpuDirFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        return file.isDirectory() && file.getName().matches("cpu\\d+");
    }
}
