/*
 * Adds the compared project's name to the base comparison result, so that one contributor's
 * differences are reported per project.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Comparison result of a contributor for a single {@link #project}.
 */
@ExportToTypeScript
public class ProjectComparisonResult extends InstanceComparisonResultBase {

	private static final long serialVersionUID = 1L;

	/** Static fields where chosen for all (De)Serialization properties fields. */
	private static final String PROJECT_PROPERTY = "project";

	/** Name of the compared project. */
	@JsonProperty(PROJECT_PROPERTY)
	private final String project;

	/**
	 * Jackson builds instances through this constructor and binds each argument by the property
	 * names declared on the fields, so the JSON keys must match those constants. The three lists
	 * go to the base class unchanged.
	 */
	@JsonCreator
	public ProjectComparisonResult(@JsonProperty(CONTRIBUTOR_PROPERTY) String contributor,
			@JsonProperty(PROJECT_PROPERTY) String project,
			@JsonProperty(ONLY_IN_LOCAL_INSTANCE_PROPERTY) List<InstanceComparisonDiffEntry> onlyInLocalInstance,
			@JsonProperty(ONLY_IN_REMOTE_INSTANCE_PROPERTY) List<InstanceComparisonDiffEntry> onlyInRemoteInstance,
			@JsonProperty(DIFFS_PROPERTY) List<InstanceComparisonDiffEntry> diffs) {
		super(contributor, onlyInLocalInstance, onlyInRemoteInstance, diffs);
		this.project = project;
	}

	public String getProject() {
		return project;
	}

	@Override
	public String toString() {
		// Delegates to the reflective helper in ToStringHelpers, so this method needs no change
		// when fields are added.
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
