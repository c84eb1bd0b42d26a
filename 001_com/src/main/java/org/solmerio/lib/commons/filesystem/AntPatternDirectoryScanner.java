package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Finds the files below a directory that match Ant patterns (e.g. "**&#47;*.java"): "*" matches any characters
 * within a path segment, "?" one such character, "**&#47;" any number of segments and "**" elsewhere any characters
 * (e.g. "**.abap" all ABAP files below the directory). Backslashes count as separators.
 */
public final class AntPatternDirectoryScanner {

	private AntPatternDirectoryScanner() {
		// static helpers only
	}

	/**
	 * Returns the paths (relative to the base directory, with "/" as separator, sorted) of all files below the base
	 * directory that match one of the include patterns and none of the exclude patterns. Empty patterns are ignored;
	 * without include patterns nothing matches.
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
		List<Pattern> includes = compile(includePatterns, caseSensitive);
		// Without include patterns nothing can match, so the directory walk is skipped.
		if (includes.isEmpty()) {
			return new String[0];
		}
		List<Pattern> excludes = compile(excludePatterns, caseSensitive);
		Path base = directory.toPath();
		try (Stream<Path> files = Files.walk(base)) {
			// Paths use "/" before matching because patterns are normalized to "/" as well.
			// Sorting makes the order independent of the file system.
			return files.filter(Files::isRegularFile)
					.map(file -> base.relativize(file).toString().replace(File.separatorChar, '/'))
					.filter(path -> matchesAny(includes, path) && !matchesAny(excludes, path)).sorted()
					.toArray(String[]::new);
		}
	}

	/** Converts an Ant pattern to a regular expression matching whole paths. */
	public static Pattern convertAntPattern(String antPattern) {
		// Backslashes become "/" so that Windows-style patterns match the normalized paths.
		String pattern = antPattern.replace('\\', '/');
		StringBuilder regex = new StringBuilder();
		int i = 0;
		while (i < pattern.length()) {
			char c = pattern.charAt(i);
			if (pattern.startsWith("**/", i)) {
				regex.append("(?:.*/)?");
				i += 3;
			} else if (pattern.startsWith("**", i)) {
				regex.append(".*");
				i += 2;
			} else if (c == '*') {
				regex.append("[^/]*");
				i++;
			} else if (c == '?') {
				regex.append("[^/]");
				i++;
			} else {
				// All other characters are quoted, so "." or "(" match literally.
				regex.append(Pattern.quote(String.valueOf(c)));
				i++;
			}
		}
		// A trailing "/" matches everything below that directory, e.g. "build/" matches
		// "build/x/y.class".
		if (pattern.endsWith("/")) {
			regex.append(".*");
		}
		return Pattern.compile(regex.toString());
	}

	/** Returns the trimmed non-empty patterns, converted to regular expressions. */
	private static List<Pattern> compile(String[] patterns, boolean caseSensitive) {
		if (patterns == null) {
			return List.of();
		}
		// The converted pattern is recompiled from its text because that is the only place the
		// case flag can be applied.
		return Arrays.stream(patterns).map(String::trim).filter(pattern -> !pattern.isEmpty())
				.map(pattern -> Pattern.compile(convertAntPattern(pattern).pattern(),
						caseSensitive ? 0 : Pattern.CASE_INSENSITIVE))
				.collect(Collectors.toList());
	}

	/** Returns whether one of the patterns matches the whole path. */
	private static boolean matchesAny(List<Pattern> patterns, String path) {
		return patterns.stream().anyMatch(pattern -> pattern.matcher(path).matches());
	}
}
