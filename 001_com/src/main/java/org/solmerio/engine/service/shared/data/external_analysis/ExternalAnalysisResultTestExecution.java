package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.index.shared.tests.TestExecution;

/** Encapsulates the execution of a test. */
public class ExternalAnalysisResultTestExecution extends ExternalAnalysisResult<TestExecution> {

	private static final long serialVersionUID = 1L;

	/** The data of the result. */
	private final TestExecution testExecution;

	/** Constructor. */
	public ExternalAnalysisResultTestExecution(TestExecution testExecution) {
		// Kept as given, not copied, not checked for null; later caller changes show in getData.
		this.testExecution = testExecution;
	}

	@Override
	public TestExecution getData() {
		return testExecution;
	}
}
