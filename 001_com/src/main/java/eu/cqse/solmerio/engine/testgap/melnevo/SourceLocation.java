package eu.cqse.solmerio.engine.testgap.melnevo;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.region.LineBasedRegion;

/**
 * The location of a method in the source code: uniform path and line region.
 */
public class SourceLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The line region. */
	private final LineBasedRegion region;

	/** The uniform path. */
	private final String uniformPath;

	/** Constructor. */
	public SourceLocation(LineBasedRegion region, String uniformPath) {
		this.region = region;
		this.uniformPath = uniformPath;
	}

	/** Returns the line region. */
	public LineBasedRegion getRegion() {
		return region;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof SourceLocation)) {
			return false;
		}
		SourceLocation location = (SourceLocation) other;
		// Compares the region only by its start and end lines, in line with hashCode. The uniform
		// path must not be null here.
		return uniformPath.equals(location.uniformPath) && region.getStart() == location.region.getStart()
				&& region.getEnd() == location.region.getEnd();
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, region.getStart(), region.getEnd());
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// For example "src/Foo.java:10-20"; the region is written as start-end only.
		return uniformPath + ":" + region.getStart() + "-" + region.getEnd();
	}
}
