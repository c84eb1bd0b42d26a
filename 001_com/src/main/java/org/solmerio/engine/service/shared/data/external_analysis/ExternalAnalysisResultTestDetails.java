package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.sourcecode.coverage.TestDetails;

/** Encapsulates the details of a test. */
public class ExternalAnalysisResultTestDetails extends ExternalAnalysisResult<TestDetails> {

	private static final long serialVersionUID = 1L;

	/** The data of the result. */
	private final TestDetails testDetails;

	/** Constructor. */
	public ExternalAnalysisResultTestDetails(TestDetails testDetails) {
		// Kept as given, not copied or checked for null; later changes by the caller show in
		// getData.
		this.testDetails = testDetails;
	}

	@Override
	public TestDetails getData() {
		return testDetails;
	}
}
