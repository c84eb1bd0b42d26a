package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

/**
 * Location of a text region within a file, given by raw offsets and lines.
 */
public class V48TextRegionLocation extends V48ElementLocation {

	/**
	 * Adds the region's raw offsets and lines to the element location.
	 */
	private static final long serialVersionUID = 1L;

	/** The absolute start offset of the region (0-based, inclusive). */
	private int rawStartOffset;

	/** The absolute end offset of the region (0-based, inclusive). */
	private int rawEndOffset;

	/** The line corresponding to the start offset (1-based, inclusive). */
	private int rawStartLine;

	/** The line corresponding to the end offset (1-based, inclusive). */
	private int rawEndLine;
}
