package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A region in a file, by 1-based lines and columns. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoslynTextRegion {

	/**
	 * Fields absent from the JSON stay 0, so a region giving only startLine has the others at 0.
	 */
	@JsonProperty("startLine")
	private int startLine;

	@JsonProperty("startColumn")
	private int startColumn;

	@JsonProperty("endLine")
	private int endLine;

	@JsonProperty("endColumn")
	private int endColumn;

	/** The first line. */
	public int getStartLine() {
		return startLine;
	}

	/** The first column. */
	public int getStartColumn() {
		return startColumn;
	}

	/** The last line. */
	public int getEndLine() {
		return endLine;
	}

	/** The column after the region's end. */
	public int getEndColumn() {
		return endColumn;
	}

	@Override
	public String toString() {
		return startLine + ":" + startColumn + "-" + endLine + ":" + endColumn;
	}
}
