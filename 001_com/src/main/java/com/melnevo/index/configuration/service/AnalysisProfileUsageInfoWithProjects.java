package com.melnevo.index.configuration.service;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Object used to include additional information about an analysis profile in the transfer object that is returned
 * for requests. Contains information that has to be resolved separately and is not part of the analysis profile itself.
 */
@ExportToTypeScript
public class AnalysisProfileUsageInfoWithProjects extends AnalysisProfileWithProjectsBase {

	/**
	 * The name of the referenced analysis profile.
	 */
	@JsonProperty("analysisProfileName")
	public final String analysisProfileName;

	/**
	 * Only the profile's name is carried, not the profile itself; the project list and permission
	 * flag are handled by the base class exactly as in the full variant.
	 */
	public AnalysisProfileUsageInfoWithProjects(String analysisProfileName,
			Collection<ProjectInfo> referencedProjectsInfos,
			boolean projectsMissingBecauseOfPermissions) {
		// The base copies the collection, so later changes to referencedProjectsInfos do not reach
		// this object; a null collection fails there.
		super(referencedProjectsInfos, projectsMissingBecauseOfPermissions);
		this.analysisProfileName = analysisProfileName;
	}
}
