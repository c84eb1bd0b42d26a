package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.tools.ant.DirectoryScanner;

/**
 * Finds the files below a directory that match Ant patterns (e.g. "**&#47;*.java").
 */
public final class AntPatternDirectoryScanner {

	private AntPatternDirectoryScanner() {
		// static helpers only
	}

	/**
	 * Returns the paths (relative to the base directory, sorted) of all files below the base directory that
	 * match one of the include patterns and none of the exclude patterns. Empty patterns are ignored; without
	 * include patterns nothing matches.
	 *
	 * @throws IOException
	 *             if the base directory is not a readable directory
	 */
	public static String[] scan(String baseDirectory, boolean caseSensitive, String[] includePatterns,
			String[] excludePatterns) throws IOException {
		File directory = new File(baseDirectory);
		if (!directory.isDirectory() || !directory.canRead()) {
			throw new IOException("Cannot read directory " + baseDirectory);
		}
		String[] includes = withoutEmpty(includePatterns);
		if (includes.length == 0) {
			return new String[0];
		}
		DirectoryScanner scanner = new DirectoryScanner();
		scanner.setBasedir(directory);
		scanner.setCaseSensitive(caseSensitive);
		scanner.setIncludes(includes);
		scanner.setExcludes(withoutEmpty(excludePatterns));
		scanner.scan();
		String[] files = scanner.getIncludedFiles();
		Arrays.sort(files);
		return files;
	}

	/** Returns the trimmed non-empty patterns. */
	private static String[] withoutEmpty(String[] patterns) {
		if (patterns == null) {
			return new String[0];
		}
		return Arrays.stream(patterns).map(String::trim).filter(pattern -> !pattern.isEmpty()).toArray(String[]::new);
	}
}
