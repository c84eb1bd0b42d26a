package org.solmerio.lib.commons.uniformpath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A path relative to a {@link UniformPath}, made of segments that are joined by "/".
 */
public final class RelativeUniformPath implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The segments of the path. */
	private final List<String> segments;

	/** Constructor. */
	private RelativeUniformPath(List<String> segments) {
		// The segments are copied and then wrapped, so neither the caller nor getSegments can
		// change them.
		this.segments = Collections.unmodifiableList(new ArrayList<>(segments));
	}

	/** Creates the relative path of the given segments, each of which may contain further "/". */
	public static RelativeUniformPath of(String... segments) {
		List<String> result = new ArrayList<>();
		for (String segment : segments) {
			// splitSegments drops empty segments, so leading, trailing and doubled "/" vanish. For
			// example, of("a/", "/b") gives [a, b].
			result.addAll(UniformPath.splitSegments(segment));
		}
		return new RelativeUniformPath(result);
	}

	/** Returns the segments of the path. */
	public List<String> getSegments() {
		return segments;
	}

	@Override
	public boolean equals(Object other) {
		// Equality depends only on the segments, which are kept in order.
		return other instanceof RelativeUniformPath && segments.equals(((RelativeUniformPath) other).segments);
	}

	@Override
	public int hashCode() {
		return segments.hashCode();
	}

	@Override
	public String toString() {
		// No segments gives "".
		return String.join(UniformPath.SEPARATOR, segments);
	}
}
