/*
 * Holds the issues imported for one file, identified by its uniform path. Jackson builds it from
 * the "uniformPath" and "issues" properties. getData passes the list through
 * CollectionUtils.asUnmodifiable, while createAnalysisResult hands the stored list to the result.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * An {@link ExternalAnalysisImportInfo} containing {@link MelnevoIssue}s.
 */
public class ExternalAnalysisImportInfoIssues extends ExternalAnalysisImportInfo<List<MelnevoIssue>> {

	/** The sUID */
	private static final long serialVersionUID = 1L;

	/** JSON name of {@link #issues}. */
	private static final String ISSUES_PROPERTY = "issues";

	/** All issues in the imported file. */
	@JsonProperty(ISSUES_PROPERTY)
	private final List<MelnevoIssue> issues;

	/** Deserialization constructor. */
	@JsonCreator
	public ExternalAnalysisImportInfoIssues(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty(ISSUES_PROPERTY) List<MelnevoIssue> issues) {
		super(uniformPath);
		// The list is stored without a copy, so later changes the caller makes to it show through
		// here too.
		this.issues = issues;
	}

	@Override
	public List<MelnevoIssue> getData() {
		return CollectionUtils.asUnmodifiable(issues);
	}

	@Override
	public ExternalAnalysisResultIssues createAnalysisResult() {
		// Passes the stored list itself rather than the wrapped one from getData.
		return new ExternalAnalysisResultIssues(issues);
	}

}
