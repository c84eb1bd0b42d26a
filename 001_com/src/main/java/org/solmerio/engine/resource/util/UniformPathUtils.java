package org.solmerio.engine.resource.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Utility methods for uniform paths, i.e. paths separated by slashes whose first segment may
 * name the project.
 */
public class UniformPathUtils {

	/** The separator of uniform paths. */
	public static final String SEPARATOR = "/";

	/** Matches paths that start with a Windows drive letter, e.g. "C:\dir" or "c:/dir". */
	public static final Pattern DRIVE_LETTER_PATTERN = Pattern.compile("[A-Za-z]:([/\\\\].*)?");

	/** Replaces all backslashes by slashes. */
	public static String normalizeAllSeparators(String path) {
		// Only separators are changed; no other cleaning is done.
		return path.replace('\\', '/');
	}

	/** Turns a path of the local file system (or of Windows) into a path separated by slashes. */
	public static String createSystemIndependentPath(String path) {
		return normalizeAllSeparators(path);
	}

	/**
	 * Joins the given parts with the separator. Empty and {@code null} parts are skipped, and
	 * separators at the joints are not doubled (e.g. "a/", "/b" gives "a/b").
	 */
	public static String concatenate(String... parts) {
		StringBuilder result = new StringBuilder();
		for (String part : parts) {
			if (part == null || part.isEmpty()) {
				continue;
			}
			// The first part is taken as is, so a leading separator is kept.
			if (result.length() == 0) {
				result.append(part);
				continue;
			}
			boolean endsWithSeparator = result.charAt(result.length() - 1) == '/';
			boolean startsWithSeparator = part.startsWith(SEPARATOR);
			if (endsWithSeparator && startsWithSeparator) {
				// Only one separator is dropped: "a/" and "//b" give "a//b".
				result.append(part, 1, part.length());
			} else if (endsWithSeparator || startsWithSeparator) {
				result.append(part);
			} else {
				result.append(SEPARATOR).append(part);
			}
		}
		return result.toString();
	}

	/**
	 * Cleans a path: resolves "." and ".." segments and removes duplicate separators. Leading ".."
	 * segments of a relative path are kept; a leading separator is kept.
	 */
	public static String cleanPath(String path) {
		boolean absolute = path.startsWith(SEPARATOR);
		// A lone "/" does not count as a trailing separator; it comes back through the absolute
		// flag instead.
		boolean trailingSeparator = path.length() > 1 && path.endsWith(SEPARATOR);
		Deque<String> segments = new ArrayDeque<>();
		// Split drops trailing empty strings; leading and doubled separators give empty segments,
		// which are skipped.
		for (String segment : path.split(SEPARATOR)) {
			if (segment.isEmpty() || segment.equals(".")) {
				continue;
			}
			// ".." removes the previous segment unless that segment is ".." or a drive letter,
			// which are never removed.
			if (segment.equals("..") && !segments.isEmpty() && !segments.peekLast().equals("..")
					&& !DRIVE_LETTER_PATTERN.matcher(segments.peekLast()).matches()) {
				segments.removeLast();
			} else if (!segment.equals("..") || !absolute || !segments.isEmpty()) {
				segments.addLast(segment);
			}
		}
		String result = String.join(SEPARATOR, segments);
		if (absolute) {
			result = SEPARATOR + result;
		}
		// The separator is not re-added to an empty result, so "a/../" gives "".
		if (trailingSeparator && !result.isEmpty() && !result.endsWith(SEPARATOR)) {
			result += SEPARATOR;
		}
		return result;
	}

	/**
	 * Resolves a relative path against the given base path the way a URI is resolved: the last
	 * segment of the base (a file name) is replaced by the relative path, unless the base ends
	 * with a separator. An absolute relative path is returned cleaned but unresolved.
	 */
	public static String resolveRelativePath(String basePath, String relativePath) {
		String normalizedRelative = normalizeAllSeparators(relativePath);
		// A relative path starting with a drive letter, such as "C:/x", counts as absolute.
		if (normalizedRelative.startsWith(SEPARATOR) || DRIVE_LETTER_PATTERN.matcher(normalizedRelative).matches()) {
			return cleanPath(normalizedRelative);
		}
		String base = normalizeAllSeparators(basePath);
		int lastSeparator = base.lastIndexOf('/');
		String baseDirectory = "";
		if (lastSeparator >= 0) {
			// The base is kept up to and including its last separator. "src/a/B.java" with
			// "../C.java" gives "src/C.java". A base without a separator contributes nothing.
			baseDirectory = base.substring(0, lastSeparator + 1);
		}
		return cleanPath(baseDirectory + normalizedRelative);
	}

	/** Returns the segments of the path (empty segments are dropped). */
	public static List<String> splitPath(String path) {
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size and its
		// removeIf would fail.
		List<String> segments = new ArrayList<>(Arrays.asList(path.split(SEPARATOR)));
		segments.removeIf(String::isEmpty);
		return segments;
	}

	/** Returns the last segment of the path, e.g. "A.java" for "src/A.java". */
	public static String getElementName(String path) {
		String stripped = path;
		// Trailing separators are stripped first, so "src/" gives "src" and "/" gives "".
		while (stripped.endsWith(SEPARATOR)) {
			stripped = stripped.substring(0, stripped.length() - 1);
		}
		return stripped.substring(stripped.lastIndexOf('/') + 1);
	}

	/** Returns the extension of the path's element name without the dot, or "" if there is none. */
	public static String getExtension(String path) {
		String elementName = getElementName(path);
		// Uses the last dot: "a.tar.gz" gives "gz" and ".gitignore" gives "gitignore".
		int dot = elementName.lastIndexOf('.');
		if (dot < 0) {
			return "";
		}
		return elementName.substring(dot + 1);
	}

	/** Returns the path without its last segment, or "" for a path of only one segment. */
	public static String getParentPath(String path) {
		String stripped = path;
		while (stripped.endsWith(SEPARATOR)) {
			stripped = stripped.substring(0, stripped.length() - 1);
		}
		int lastSeparator = stripped.lastIndexOf('/');
		// Also for "/a", where the separator is at position 0, the result is "".
		if (lastSeparator < 0) {
			return "";
		}
		return stripped.substring(0, lastSeparator);
	}

	/** Returns the first segment of the path (the project), or the whole path if it has only one. */
	public static String extractProject(String path) {
		// The path is not normalized, so "/a/b" gives "" as project.
		int firstSeparator = path.indexOf('/');
		if (firstSeparator < 0) {
			return path;
		}
		return path.substring(0, firstSeparator);
	}

	/** Returns the path without its first segment (the project), or "" if it has only one. */
	public static String stripProject(String path) {
		int firstSeparator = path.indexOf('/');
		if (firstSeparator < 0) {
			return "";
		}
		return path.substring(firstSeparator + 1);
	}
}
