package app.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the CPU clock for VkMainSurfaceView.
 */
public final class CpuInfo {
	/**
	 * The highest cpufreq/cpuinfo_max_freq of the cores under /sys/devices/system/cpu, in kHz;
	 * 0 when no core reports one.
	 */
	public static int getMaxClock() throws IOException {
		int maxClock = 0;
		for (File cpu : new File("/sys/devices/system/cpu/").listFiles(new CpuDirFilter())) {
			File maxFreq = new File(cpu, "cpufreq/cpuinfo_max_freq");
			if (maxFreq.isFile()) {
				try (BufferedReader reader = new BufferedReader(new FileReader(maxFreq))) {
					maxClock = Math.max(maxClock, Integer.parseInt(reader.readLine().trim()));
				}
			}
		}
		return maxClock;
	}
}
