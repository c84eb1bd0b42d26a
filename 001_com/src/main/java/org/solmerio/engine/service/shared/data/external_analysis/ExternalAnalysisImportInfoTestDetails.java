package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Result of {@link EExternalAnalysis#TEST_DETAILS} analysis. */
public class ExternalAnalysisImportInfoTestDetails extends ExternalAnalysisImportInfo<TestDetails> {

	/** Unique version ID */
	private static final long serialVersionUID = 1;

	/** Label for {@link #getData()}. */
	private static final String TEST_DETAILS_PROPERTY = "testDetails";

	/** The test details. */
	@JsonProperty(TEST_DETAILS_PROPERTY)
	private final TestDetails testDetails;

	/** Constructor needs to be public for usage with Jackson. */
	@JsonCreator
	public ExternalAnalysisImportInfoTestDetails(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(TEST_DETAILS_PROPERTY) TestDetails testDetails) {
		super(uniformPath);
		// The details are stored by reference. getData() and createAnalysisResult() both expose
		// this same instance.
		this.testDetails = testDetails;
	}

	/** Constructor with {@link UniformPath} instead of {@link String}. */
	public ExternalAnalysisImportInfoTestDetails(UniformPath uniformPath, TestDetails testDetails) {
		// The path is converted to a String so that both constructors share one path form. A null
		// UniformPath fails here.
		this(uniformPath.toString(), testDetails);
	}

	/** {@inheritDoc} */
	@Override
	public TestDetails getData() {
		return testDetails;
	}

	/** {@inheritDoc} */
	@Override
	public ExternalAnalysisResultTestDetails createAnalysisResult() {
		return new ExternalAnalysisResultTestDetails(testDetails);
	}
}
