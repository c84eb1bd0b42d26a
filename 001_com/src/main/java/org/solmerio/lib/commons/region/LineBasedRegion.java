package org.solmerio.lib.commons.region;

/**
 * A region of lines in a text (start and end line inclusive, 1-based).
 */
public class LineBasedRegion extends SimpleRegion {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public LineBasedRegion(int startLine, int endLine) {
		// Never equal to another region type, even one with the same bounds.
		super(startLine, endLine);
	}
}
