package org.solmerio.engine.index.resource;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Resolves the files named in include directives to the uniform paths of known files, without knowing the include
 * path of the compiler.
 */
public class FileIncludeLookup {

	/** All known uniform paths. */
	private final Set<String> uniformPaths;

	/** The known uniform paths by file name. */
	private final Map<String, List<String>> pathsByFileName = new HashMap<>();

	/** Constructor. */
	public FileIncludeLookup(List<String> uniformPaths) {
		this.uniformPaths = new HashSet<>(uniformPaths);
		for (String path : uniformPaths) {
			// Grouping by file name lets a lookup check only the paths that end in the included
			// file name.
			pathsByFileName.computeIfAbsent(getFileName(path), name -> new ArrayList<>()).add(path);
		}
	}

	/**
	 * Returns the uniform path of the file included by the given file: the included name relative to the including
	 * file's directory if that file exists, else the known file whose path ends with the included name and shares
	 * the longest prefix with the including file (on ties the shortest path). Returns <code>null</code> if no known
	 * file matches.
	 */
	public String heuristicallyResolveInclude(String includingPath, String includedName) {
		// Example: "src/a/main.c" including "../inc/x.h" tries "src/inc/x.h". An including path
		// without a slash has the empty directory.
		String relative = normalize(getDirectory(includingPath) + includedName);
		if (relative != null && uniformPaths.contains(relative)) {
			return relative;
		}
		String suffix = normalize(includedName);
		// An include that leaves the root, e.g. "../x.h", can only be resolved relative to the
		// including file.
		if (suffix == null) {
			return null;
		}
		String best = null;
		int bestPrefixLength = -1;
		for (String candidate : pathsByFileName.getOrDefault(getFileName(suffix), new ArrayList<>())) {
			// Matches whole path segments only: "inc/x.h" matches "lib/inc/x.h" but not
			// "lib/myinc/x.h".
			if (!candidate.equals(suffix) && !candidate.endsWith("/" + suffix)) {
				continue;
			}
			int prefixLength = commonPrefixLength(candidate, includingPath);
			// best is never null on a tie, because the first candidate always beats the start
			// value -1.
			if (prefixLength > bestPrefixLength
					|| (prefixLength == bestPrefixLength && candidate.length() < best.length())) {
				best = candidate;
				bestPrefixLength = prefixLength;
			}
		}
		return best;
	}

	private static String getFileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static String getDirectory(String path) {
		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	/** Resolves "." and ".." segments; returns null if the path leaves the root. */
	private static String normalize(String path) {
		Deque<String> segments = new ArrayDeque<>();
		for (String segment : path.split("/")) {
			if (segment.isEmpty() || segment.equals(".")) {
				continue;
			}
			if (segment.equals("..")) {
				if (segments.isEmpty()) {
					return null;
				}
				segments.removeLast();
			} else {
				segments.addLast(segment);
			}
		}
		// A path that resolves to nothing, e.g. "a/..", gives the empty string.
		return String.join("/", segments);
	}

	private static int commonPrefixLength(String first, String second) {
		int length = Math.min(first.length(), second.length());
		for (int i = 0; i < length; ++i) {
			if (first.charAt(i) != second.charAt(i)) {
				return i;
			}
		}
		return length;
	}
}
