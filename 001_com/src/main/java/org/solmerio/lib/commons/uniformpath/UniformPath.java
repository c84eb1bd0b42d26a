package org.solmerio.lib.commons.uniformpath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A path of an element of a project. Besides code paths there are artificial paths for tests,
 * architectures, non-code (process) artifacts and issues, which start with the prefix of their
 * {@link EType} as first segment (e.g. "-test-/MyTest/testSomething").
 */
public final class UniformPath implements Comparable<UniformPath>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The separator of segments. */
	public static final String SEPARATOR = "/";

	/** The types of uniform paths. */
	public enum EType {

		/** Source code and other repository files. */
		CODE(""),

		/** Test executions and test details. */
		TEST("-test-"),

		/** Architecture definitions. */
		ARCHITECTURE("-architectures-"),

		/** Non-code artifacts, e.g. of external process steps. */
		NON_CODE("-non-code-"),

		/** Issues of issue trackers. */
		ISSUE("-issues-");

		/** The first segment of paths of this type (empty for code paths). */
		private final String prefix;

		EType(String prefix) {
			this.prefix = prefix;
		}

		/** Returns the first segment of paths of this type (empty for code paths). */
		public String getPrefix() {
			return prefix;
		}

		/** Returns the type with the given prefix, or null if there is none. */
		static EType fromPrefix(String prefix) {
			for (EType type : values()) {
				// CODE is skipped because it has no prefix segment. A first segment equal to
				// another type's prefix always makes the path that type.
				if (type != CODE && type.prefix.equals(prefix)) {
					return type;
				}
			}
			return null;
		}
	}

	/** The type of the path. */
	private final EType type;

	/** The segments of the path below the type's root. */
	private final List<String> segments;

	/** Constructor. */
	private UniformPath(EType type, List<String> segments) {
		this.type = type;
		// The segments are copied and then wrapped, so the path cannot change after construction.
		this.segments = Collections.unmodifiableList(new ArrayList<>(segments));
	}

	/** Returns the root of test paths. */
	public static UniformPath testRoot() {
		return new UniformPath(EType.TEST, Collections.emptyList());
	}


	/** Parses a uniform path string; its type is determined by the first segment. */
	static UniformPath parse(String path) {
		List<String> segments = splitSegments(path);
		if (!segments.isEmpty()) {
			EType type = EType.fromPrefix(segments.get(0));
			if (type != null) {
				// The prefix segment is removed. For example, "-test-/MyTest/x" gives TEST with
				// [MyTest, x].
				return new UniformPath(type, segments.subList(1, segments.size()));
			}
		}
		// Any other path, including "" and "/" (which both give no segments), is a CODE path.
		return new UniformPath(EType.CODE, segments);
	}

	/** Splits a path at "/" into its non-empty segments. */
	static List<String> splitSegments(String path) {
		List<String> segments = new ArrayList<>();
		// "/" is not a regex metacharacter, so split cuts at it literally. Empty pieces from
		// leading or doubled separators are skipped.
		for (String segment : path.split(SEPARATOR)) {
			if (!segment.isEmpty()) {
				segments.add(segment);
			}
		}
		return segments;
	}

	/**
	 * Returns whether the string is a valid uniform path: it must not be null, not start with "/", contain no
	 * backslash, no empty segment (except a trailing "/") and no "." or ".." segment.
	 */
	public static boolean isValidPath(String path) {
		if (path == null || path.startsWith(SEPARATOR) || path.contains("\\")) {
			return false;
		}
		String withoutTrailingSeparator = path;
		// One trailing "/" is allowed. For example, "a//" leaves "a/", which fails below on its
		// empty segment.
		if (path.endsWith(SEPARATOR)) {
			withoutTrailingSeparator = path.substring(0, path.length() - 1);
		}
		// Only "" can reach here because "/" was rejected above, and it counts as valid.
		if (withoutTrailingSeparator.isEmpty()) {
			return path.isEmpty();
		}
		// Limit -1 keeps trailing empty segments so they are checked.
		for (String segment : withoutTrailingSeparator.split(SEPARATOR, -1)) {
			if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
				return false;
			}
		}
		return true;
	}

	/** Returns the type of the path. */
	public EType getType() {
		return type;
	}

	/** Returns the segments below the type's root. */
	public List<String> getSegments() {
		return segments;
	}

	/** Returns whether the path is the root of its type. */
	public boolean isRoot() {
		return segments.isEmpty();
	}


	/** Returns whether this is a test path. */
	public boolean isTestPath() {
		return type == EType.TEST;
	}


	/** Returns whether this is a path of a non-code artifact. */
	public boolean isNonCodePath() {
		return type == EType.NON_CODE;
	}

	/** Returns whether this is an issue path. */
	public boolean isIssuePath() {
		return type == EType.ISSUE;
	}

	/** Returns the path with the relative path appended. */
	public UniformPath resolve(RelativeUniformPath relativePath) {
		List<String> newSegments = new ArrayList<>(segments);
		newSegments.addAll(relativePath.getSegments());
		// The type is kept and this path is not changed.
		return new UniformPath(type, newSegments);
	}

	/** Returns the path with the relative path (segments separated by "/") appended. */
	public UniformPath resolve(String relativePath) {
		return resolve(RelativeUniformPath.of(relativePath));
	}

	@Override
	public int compareTo(UniformPath other) {
		// Paths are ordered by their string form, prefix included.
		return toString().compareTo(other.toString());
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof UniformPath)) {
			return false;
		}
		UniformPath otherPath = (UniformPath) other;
		return type == otherPath.type && segments.equals(otherPath.segments);
	}

	@Override
	public int hashCode() {
		// Built from the same fields as equals.
		return type.hashCode() * 31 + segments.hashCode();
	}

	/** Returns the path string, starting with the type's prefix for artificial paths. */
	@Override
	public String toString() {
		List<String> allSegments = new ArrayList<>();
		// CODE has no prefix segment. Joining its empty prefix would produce a leading "/".
		if (type != EType.CODE) {
			allSegments.add(type.getPrefix());
		}
		allSegments.addAll(segments);
		return String.join(SEPARATOR, allSegments);
	}
}
