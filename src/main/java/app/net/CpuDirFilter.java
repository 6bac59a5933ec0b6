package app.net;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts the per-core entries of /sys/devices/system/cpu: cpu0, cpu1, and so on.
 */
public final class CpuDirFilter implements FileFilter {
	public static final Pattern CPU_NAME = Pattern.compile("cpu[0-9]+");

	@Override
	public final boolean accept(File file) {
		return CPU_NAME.matcher(file.getName()).matches();
	}
}
