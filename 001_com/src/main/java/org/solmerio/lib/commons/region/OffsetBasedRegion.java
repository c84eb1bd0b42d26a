package org.solmerio.lib.commons.region;

/**
 * A region of character offsets in a text (start and end inclusive, 0-based).
 */
public class OffsetBasedRegion extends SimpleRegion {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public OffsetBasedRegion(int startOffset, int endOffset) {
		// Never equal to another region type, even one with the same bounds.
		super(startOffset, endOffset);
	}
}
