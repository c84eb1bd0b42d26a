package com.melnevo.index.configuration.service;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Object used to include additional information about an analysis profile in the transfer object that is returned
 * for requests. Contains information that has to be resolved separately and is not part of the analysis profile itself.
 */
@ExportToTypeScript
public class AnalysisProfileWithProjects extends AnalysisProfileWithProjectsBase {

	/**
	 * The referenced analysis profile.
	 */
	@JsonProperty("analysisProfile")
	private final AnalysisProfile analysisProfile;

	/**
	 * Pairs the full profile with the projects that reference it; the base keeps its own copy of
	 * the project collection.
	 */
	public AnalysisProfileWithProjects(AnalysisProfile analysisProfile,
			Collection<ProjectInfo> referencedProjects,
			boolean projectsMissingBecauseOfPermissions) {
		// The collection is copied by the base constructor, so the caller may reuse or change it
		// afterwards; passing null fails there.
		super(referencedProjects, projectsMissingBecauseOfPermissions);
		this.analysisProfile = analysisProfile;
	}

	/**
	 * Returns the same profile instance that was passed in, with no copy made.
	 */
	public AnalysisProfile getAnalysisProfile() {
		return analysisProfile;
	}
}
