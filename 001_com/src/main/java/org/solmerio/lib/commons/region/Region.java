package org.solmerio.lib.commons.region;

/**
 * A range of positions (start and end inclusive), e.g. of indexes in a list.
 */
public class Region extends SimpleRegion {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public Region(int start, int end) {
		// Never equal to another region type, even one with the same bounds.
		super(start, end);
	}
}
