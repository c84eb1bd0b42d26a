package com.melnevo.index.usage_data;

/** The Java version and operating system the server runs on. */
public class SystemInformation {

	/** Name and version of the JVM. */
	private final String javaVersion;

	/** Description of the operating system. */
	private final String operatingSystem;

	/** Constructor */
	public SystemInformation(String javaVersion, String operatingSystem) {
		// Both values are stored as given, null included.
		this.javaVersion = javaVersion;
		this.operatingSystem = operatingSystem;
	}
}
