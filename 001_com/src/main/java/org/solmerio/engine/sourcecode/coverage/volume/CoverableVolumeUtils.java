package org.solmerio.engine.sourcecode.coverage.volume;

import java.util.regex.Pattern;

/**
 * Settings that decide how the coverable volume (coverable lines and branches) is determined.
 * They are given as system properties of the server.
 */
public class CoverableVolumeUtils {

	/** Property that, set to true, makes the coverable lines of C/C++ files come from coverage reports. */
	public static final String COVERABLE_LINES_FROM_REPORTS_PROPERTY = "solmerio.coverage.coverable-lines-from-reports";

	/**
	 * Property with a regular expression of the uniform paths of C/C++ files whose coverable
	 * volume is filtered by the lines that coverage reports name.
	 */
	public static final String COVERABLE_VOLUME_FILTER_PROPERTY = "solmerio.coverage.coverable-volume-filter";

	/** Returns whether the coverable lines of C/C++ files are taken from the coverage reports. */
	public static boolean useCoverableLinesFromCoverageReports() {
		// This is true only when the property is set to "true", ignoring case. An unset property
		// or any other value gives false.
		return Boolean.getBoolean(COVERABLE_LINES_FROM_REPORTS_PROPERTY);
	}

	/** Returns whether the coverable volume of the file is filtered by the lines coverage reports name. */
	public static boolean useCoverableVolumeFilterForCpp(String uniformPath) {
		String pathPattern = System.getProperty(COVERABLE_VOLUME_FILTER_PROPERTY);
		if (pathPattern == null || pathPattern.isEmpty()) {
			return false;
		}
		// The pattern is compiled on each call, so a changed property applies at once. matches()
		// requires the whole uniform path to match, and an invalid expression throws
		// PatternSyntaxException.
		return Pattern.compile(pathPattern).matcher(uniformPath).matches();
	}
}
