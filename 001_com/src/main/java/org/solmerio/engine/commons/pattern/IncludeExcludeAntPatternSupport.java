package org.solmerio.engine.commons.pattern;

import java.util.regex.Pattern;

import org.solmerio.lib.commons.filesystem.AntPatternDirectoryScanner;

/**
 * Include/exclude support for paths whose patterns are Ant patterns: "*" matches any characters
 * within a path segment, "?" one such character and "**" any number of segments. Backslashes
 * count as separators.
 */
public class IncludeExcludeAntPatternSupport extends IncludeExcludePatternSupportBase {

	private static final long serialVersionUID = 1L;

	@Override
	protected Pattern compile(String pattern) {
		return convertAntPattern(pattern);
	}

	@Override
	public boolean isIncluded(String path) {
		// Only the path is normalized, not the patterns. "src\a\B.java" is tested as
		// "src/a/B.java".
		return super.isIncluded(path.replace('\\', '/'));
	}

	/** Converts an Ant pattern to a regular expression matching whole paths. */
	public static Pattern convertAntPattern(String antPattern) {
		// The returned pattern is used with matches(), so it has to cover the whole path.
		return AntPatternDirectoryScanner.convertAntPattern(antPattern);
	}
}
