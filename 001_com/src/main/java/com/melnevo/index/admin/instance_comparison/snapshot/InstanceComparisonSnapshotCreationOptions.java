package com.melnevo.index.admin.instance_comparison.snapshot;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * All options that are necessary in order to create a snapshot on the computing Melnevo instance.
 */
@ExportToTypeScript
public class InstanceComparisonSnapshotCreationOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String USERNAME_PROPERTY = "username";
	private static final String PROJECTS_OR_ALIASES_PROPERTY = "projectsOrAliases";
	private static final String PROJECT_INCLUSION_PATTERN_PROPERTY = "projectInclusionPattern";
	private static final String PROJECT_EXCLUSION_PATTERN_PROPERTY = "projectExclusionPattern";
	private static final String END_TIMESTAMP_PROPERTY = "endTimestamp";

	/** The name of the user who started the snapshot creation. */
	@JsonProperty(USERNAME_PROPERTY)
	private final String username;

	/** The aliases for that compare should be executed. */
	@JsonProperty(PROJECTS_OR_ALIASES_PROPERTY)
	private final List<String> projectsOrAliases;

	/** A Java regular expressions of all project names that should be included in the snapshot creation. */
	@Nullable
	@JsonProperty(PROJECT_INCLUSION_PATTERN_PROPERTY)
	private final String projectInclusionPattern;

	/** A Java regular expressions of all project names that should be excluded in the snapshot creation. */
	@Nullable
	@JsonProperty(PROJECT_EXCLUSION_PATTERN_PROPERTY)
	private final String projectExclusionPattern;

	/** The timestamp until which the data for the snapshot creation should be collected. */
	@JsonProperty(END_TIMESTAMP_PROPERTY)
	private final long endTimestamp;

	/**
	 * endTimestamp arrives boxed and is unboxed on assignment, so a missing value in JSON throws a
	 * NullPointerException.
	 */
	@JsonCreator
	public InstanceComparisonSnapshotCreationOptions(@JsonProperty(USERNAME_PROPERTY) String username,
			@JsonProperty(PROJECTS_OR_ALIASES_PROPERTY) List<String> projectsOrAliases,
			@JsonProperty(PROJECT_INCLUSION_PATTERN_PROPERTY) String projectInclusionPattern,
			@JsonProperty(PROJECT_EXCLUSION_PATTERN_PROPERTY) String projectExclusionPattern,
			@JsonProperty(END_TIMESTAMP_PROPERTY) Long endTimestamp) {

		this.username = username;
		this.projectsOrAliases = projectsOrAliases;
		this.projectInclusionPattern = projectInclusionPattern;
		this.projectExclusionPattern = projectExclusionPattern;
		this.endTimestamp = endTimestamp;
	}

	public String getUsername() {
		return username;
	}

	public String getProjectInclusionPattern() {
		return projectInclusionPattern;
	}

	public String getProjectExclusionPattern() {
		return projectExclusionPattern;
	}

	public long getEndTimestamp() {
		return endTimestamp;
	}

	/**
	 * Returns all {@link #projectsOrAliases} that match an inclusion pattern and do not match an exclusion pattern.
	 */
	public List<String> getFilteredProjectsOrAliases() {
		// With neither pattern set, the support object has no include or exclude patterns added at
		// all.
		IncludeExcludeRegexSupport filteringSupport = new IncludeExcludeRegexSupport();
		// Null and empty patterns are both skipped, so an empty string means no inclusion filter
		// rather than a pattern matching nothing.
		if (!StringUtils.isEmpty(projectInclusionPattern)) {
			filteringSupport.addIncludePattern(projectInclusionPattern);
		}

		if (!StringUtils.isEmpty(projectExclusionPattern)) {
			filteringSupport.addExcludePattern(projectExclusionPattern);
		}

		// Keeps the input order of projectsOrAliases; duplicates stay duplicated.
		return CollectionUtils.filter(projectsOrAliases, filteringSupport::isIncluded);
	}
}
