package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.List;
import org.solmerio.engine.index.shared.MelnevoIssue;

/** Encapsulates issues reported by an external tool. */
public class ExternalAnalysisResultIssues extends ExternalAnalysisResult<List<MelnevoIssue>> {

	private static final long serialVersionUID = 1L;

	/** The data of the result. */
	private final List<MelnevoIssue> issues;

	/** Constructor. */
	public ExternalAnalysisResultIssues(List<MelnevoIssue> issues) {
		// The list is neither copied nor wrapped, so changes made by the caller after construction
		// show in getData.
		this.issues = issues;
	}

	@Override
	public List<MelnevoIssue> getData() {
		return issues;
	}
}
