package com.melnevo.index.code_change;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * A changed code region of a file.
 */
@ExportToTypeScript
public class ChangeRegion extends OffsetBasedRegion {

	/** Serial Version UID. */
	private static final long serialVersionUID = 1;

	/**
	 * The timestamp of the last change that happened in the specified region.
	 */
	@JsonProperty("lastChangeTimestamp")
	private long lastChangeTimestamp;

	/** Constructor. */
	public ChangeRegion(int startOffset, int endOffset, long lastChangeTimestamp) {
		// The constructor does not apply the positive-timestamp check that the setter enforces, so
		// zero or negative values can be set here.
		super(startOffset, endOffset);
		this.lastChangeTimestamp = lastChangeTimestamp;
	}

	/** Getter. */
	public long getLastChangeTimestamp() {
		return lastChangeTimestamp;
	}

	/** Updates the timestamp of the region. */
	public void setLastChangeTimestamp(long lastChangeTimestamp) {
		// Zero is excluded because getMaximalTimestamp uses zero to mean no intersecting region.
		CCSMAssert.isTrue(lastChangeTimestamp > 0, "Timestamp must be positive!");
		this.lastChangeTimestamp = lastChangeTimestamp;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Example: a region from 10 to 20 changed at 500 prints as the parent text followed by
		// "@500".
		return super.toString() + "@" + lastChangeTimestamp;
	}
}
