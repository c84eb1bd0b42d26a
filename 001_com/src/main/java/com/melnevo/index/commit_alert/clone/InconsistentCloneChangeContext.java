package com.melnevo.index.commit_alert.clone;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.commit_alert.ICommitAlertContext;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Flag a potential inconsistent clone change in commit by surfacing both clones, and marking the changed locations.
 * <p>
 * This is an <em>inconsistent</em> change if only a single clone version did change.
 */
@ExportToTypeScript
public class InconsistentCloneChangeContext implements ICommitAlertContext {

	/**
	 * Bump this when fields change, because the context is serialized inside stored CommitAlert
	 * objects.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * ID of the removed clone.
	 */
	@JsonProperty("removedCloneId")
	private final String removedCloneId;

	/**
	 * The clone with location as it existed in the previous version.
	 */
	@JsonProperty("oldCloneLocation")
	private final TextRegionLocation oldCloneLocation;

	/**
	 * The location {@link #oldCloneLocation} would have, had it not changed at all in this commit.
	 */
	@JsonProperty("expectedCloneLocation")
	private final TextRegionLocation expectedCloneLocation;

	/**
	 * The sibling clone in the current version. This is the clone that did <b>not</b> change.
	 */
	@JsonProperty("expectedSiblingLocation")
	private final TextRegionLocation expectedSiblingLocation;

	/**
	 * Constructor
	 */
	public InconsistentCloneChangeContext(String removedCloneId, TextRegionLocation oldCloneLocation, TextRegionLocation expectedCloneLocation, TextRegionLocation expectedSiblingLocation) {
		// The clone ID lets the UI link the alert back to the finding of the removed clone.
		this.removedCloneId = removedCloneId;
		// The old location refers to the previous version's text, while the two expected locations
		// refer to the current version's text.
		this.oldCloneLocation = oldCloneLocation;
		this.expectedCloneLocation = expectedCloneLocation;
		this.expectedSiblingLocation = expectedSiblingLocation;
	}

	/**
	 * Returns the ID of the removed clone.
	 */
	public String getRemovedCloneId() {
		return removedCloneId;
	}

	/**
	 * Getter for {@link #oldCloneLocation}
     */
	public TextRegionLocation getOldCloneLocation() {
		// This location refers to the previous version, so resolve it against that version's text.
		return oldCloneLocation;
	}

	/**
	 * Getter for {@link #expectedCloneLocation}
     */
	public TextRegionLocation getExpectedCloneLocation() {
		// This location is in the current version and was mapped from the old location.
		return expectedCloneLocation;
	}

	/**
	 * Getter for {@link #expectedSiblingLocation}
     */
	public TextRegionLocation getExpectedSiblingLocation() {
		// The sibling is the first sibling, and createAlert verified that it is unchanged.
		return expectedSiblingLocation;
	}
}
