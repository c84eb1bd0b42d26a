package org.solmerio.engine.index.system_info;

import java.util.ArrayList;
import java.util.List;

/** System information on the operating system. */
public class OperatingSystemInfoFragment extends SystemInfoFragmentBase {

	private static final long serialVersionUID = 1L;

	/** Update interval: the operating system does not change while the node runs. */
	private static final long UPDATE_INTERVAL_MILLIS = Long.MAX_VALUE;

	/** Name, version and architecture of the operating system. */
	private final String description = System.getProperty("os.name") + " " + System.getProperty("os.version") + " ("
			+ System.getProperty("os.arch") + ")";

	/** Number of processors available to the JVM. */
	private final int processors = Runtime.getRuntime().availableProcessors();

	/** @see #description */
	public String getDescription() {
		return description;
	}

	@Override
	public String getFragmentCaption() {
		return "Operating System";
	}

	@Override
	public long getUpdateIntervalMillis() {
		return UPDATE_INTERVAL_MILLIS;
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		List<SystemInfoEntry> entries = new ArrayList<>();
		entries.add(new SystemInfoEntry("Operating system", description));
		entries.add(new SystemInfoEntry("Processors", processors));
		return entries;
	}
}
