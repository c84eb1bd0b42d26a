/*
 * Immutable, serializable value that points at a path inside a project, with an optional branch.
 * The fields and the Jackson constructor share one constant per JSON property name, and equals and
 * hashCode both use all three fields.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * References a folder (or file) in the given branch of the given project.
 */
@ExportToTypeScript
public class ProjectBranchPath implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String PROPERTY_PROJECT = "projectOrAlias";

	private static final String PROPERTY_PATH = "path";

	private static final String PROPERTY_BRANCH = "branch";

	@JsonProperty(PROPERTY_PROJECT)
	private final String projectOrAlias;

	@JsonProperty(PROPERTY_PATH)
	private final String path;

	/**
	 * Null is allowed and kept as is; equals treats two null branches as equal.
	 */
	@JsonProperty(PROPERTY_BRANCH)
	@Nullable
	private final String branch;

	@JsonCreator
	public ProjectBranchPath(@JsonProperty(PROPERTY_PROJECT) String projectOrAlias,
			@JsonProperty(PROPERTY_PATH) String path,
			@Nullable @JsonProperty(PROPERTY_BRANCH) String branch) {
		this.projectOrAlias = projectOrAlias;
		this.path = path;
		this.branch = branch;
	}

	/** Returns the ID of the project OR the project's alias. */
	public String getProjectOrAlias() {
		return this.projectOrAlias;
	}

	public String getPath() {
		return this.path;
	}

	@Nullable
	public String getBranch() {
		return this.branch;
	}

	@Override
	public int hashCode() {
		return Objects.hash(projectOrAlias, path, branch);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (!(obj instanceof ProjectBranchPath)) {
			return false;
		}

		ProjectBranchPath other = (ProjectBranchPath) obj;
		return Objects.equals(projectOrAlias, other.projectOrAlias)
				&& Objects.equals(path, other.path)
				&& Objects.equals(branch, other.branch);
	}

}
