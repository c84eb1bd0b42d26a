package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Result of {@link EExternalAnalysis#TEST_EXECUTION} analysis. */
public class ExternalAnalysisImportInfoTestExecution extends ExternalAnalysisImportInfo<TestExecution> {
	/** Unique version ID */
	private static final long serialVersionUID = 1;

	/** Label for {@link #getData()}. */
	private static final String TEST_EXECUTION_PROPERTY = "testExecution";

	/** The test execution. */
	@JsonProperty(TEST_EXECUTION_PROPERTY)
	private final TestExecution testExecution;

	/** Constructor needs to be public for usage with Jackson. */
	@JsonCreator
	public ExternalAnalysisImportInfoTestExecution(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(TEST_EXECUTION_PROPERTY) TestExecution testExecution) {
		super(uniformPath);
		// The execution is kept by reference. getData() and createAnalysisResult() both hand out
		// this same instance.
		this.testExecution = testExecution;
	}

	/** Constructor with {@link UniformPath} instead of {@link String}. */
	public ExternalAnalysisImportInfoTestExecution(UniformPath uniformPath, TestExecution testExecution) {
		// The path is converted to a String so that both constructors share one path form. A null
		// UniformPath fails here.
		this(uniformPath.toString(), testExecution);
	}

	/** {@inheritDoc} */
	@Override
	public TestExecution getData() {
		return testExecution;
	}

	/** {@inheritDoc} */
	@Override
	public ExternalAnalysisResultTestExecution createAnalysisResult() {
		return new ExternalAnalysisResultTestExecution(testExecution);
	}
}
