package org.solmerio.engine.index.system_info;

import java.util.ArrayList;
import java.util.List;

/** System information on the Java virtual machine. */
public class JavaSystemInfoFragment extends SystemInfoFragmentBase {

	private static final long serialVersionUID = 1L;

	/** Update interval: the JVM does not change while the node runs. */
	private static final long UPDATE_INTERVAL_MILLIS = Long.MAX_VALUE;

	/** Name and version of the JVM. */
	private final String jvmNameAndVersion = System.getProperty("java.vm.name") + " "
			+ System.getProperty("java.version");

	/** The vendor of the JVM. */
	private final String vendor = System.getProperty("java.vendor");

	/** Maximal heap size in bytes. */
	private final long maxMemory = Runtime.getRuntime().maxMemory();

	/** @see #jvmNameAndVersion */
	public String getJvmNameAndVersion() {
		return jvmNameAndVersion;
	}

	@Override
	public String getFragmentCaption() {
		return "Java";
	}

	@Override
	public long getUpdateIntervalMillis() {
		return UPDATE_INTERVAL_MILLIS;
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		List<SystemInfoEntry> entries = new ArrayList<>();
		entries.add(new SystemInfoEntry("Java VM", jvmNameAndVersion));
		entries.add(new SystemInfoEntry("Java vendor", vendor));
		// Whole megabytes, rounded down: 4294967296 bytes give 4096, and 1572864 bytes give 1.
		entries.add(new SystemInfoEntry("Maximal heap (MB)", maxMemory / (1024 * 1024)));
		return entries;
	}
}
