package com.melnevo.index.configuration.service;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Contains information that has to be resolved separately and is not part of the analysis profile itself.
 */
@ExportToTypeScript
public abstract class AnalysisProfileWithProjectsBase {

	/**
	 * List of {@link ProjectInfo}s.
	 * This will only include projects that the querying user has read access to.
	 * This property is non-<code>null</code>.
	 */
	@JsonProperty("referencedProjects")
	private final List<ProjectInfo> referencedProjects;

	/**
	 * Indicates whether projects (see {@link #referencedProjects}) are missing that have not been returned because of insufficient permissions.
	 */
	@JsonProperty("projectsMissingBecauseOfPermissions")
	private boolean projectsMissingBecauseOfPermissions;

	/**
	 * Copying into a new ArrayList keeps the list non-null and detached from the caller's
	 * collection; a null collection throws here instead of producing a null field.
	 */
	protected AnalysisProfileWithProjectsBase(Collection<ProjectInfo> referencedProjects,
			boolean projectsMissingBecauseOfPermissions) {
		this.referencedProjects = new ArrayList<>(referencedProjects);
		this.projectsMissingBecauseOfPermissions = projectsMissingBecauseOfPermissions;
	}

	/**
	 * Returns the internal mutable list, so callers can change this object's contents through it.
	 */
	public List<ProjectInfo> getReferencedProjects() {
		return referencedProjects;
	}

	public boolean areProjectsMissingBecauseOfPermissions() {
		return projectsMissingBecauseOfPermissions;
	}

	/**
	 * The only mutable state; lets the flag be set after construction, for example once further
	 * filtering has dropped projects.
	 */
	public void setProjectsMissingBecauseOfPermissions(boolean projectsMissingBecauseOfPermissions) {
		this.projectsMissingBecauseOfPermissions = projectsMissingBecauseOfPermissions;
	}
}
