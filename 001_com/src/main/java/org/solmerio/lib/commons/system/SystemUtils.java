package org.solmerio.lib.commons.system;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Static helpers for information about the system the JVM runs on.
 */
public final class SystemUtils {

	private SystemUtils() {
		// static helpers only
	}

	/** Returns whether the operating system is Windows. */
	public static boolean isWindows() {
		// The "" default covers a missing property. Locale.ROOT keeps the lowercasing independent
		// of the default locale.
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
	}

	/** Returns the name of this host, or "localhost" if it cannot be determined. */
	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// Only an UnknownHostException falls back to "localhost".
			return "localhost";
		}
	}
}
