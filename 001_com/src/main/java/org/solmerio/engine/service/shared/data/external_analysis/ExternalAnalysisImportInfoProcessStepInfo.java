package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;

/** Result of {@link EExternalAnalysis#PROCESSOR_SEMANTICS} analysis. */
public class ExternalAnalysisImportInfoProcessStepInfo extends ExternalAnalysisImportInfo<ExternalProcessStepInfo> {

	/** Unique version ID */
	private static final long serialVersionUID = 1;

	/** Label for {@link #getData()}. */
	private static final String PROCESS_INFO_PROPERTY = "processInfo";

	/** Information describing a single step in the analysis process. */
	@JsonProperty(PROCESS_INFO_PROPERTY)
	private final ExternalProcessStepInfo processInfo;

	/** Constructor needs to be public for usage with Jackson. */
	@JsonCreator
	public ExternalAnalysisImportInfoProcessStepInfo(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(PROCESS_INFO_PROPERTY) ExternalProcessStepInfo processInfo) {
		// The info is kept by reference. getData() and createAnalysisResult() both hand out this
		// same instance, and neither copies it.
		super(uniformPath);
		this.processInfo = processInfo;
	}

	/** {@inheritDoc} */
	@Override
	public ExternalProcessStepInfo getData() {
		return processInfo;
	}

	/** {@inheritDoc} */
	@Override
	public ExternalAnalysisResultProcessStepInfo createAnalysisResult() {
		return new ExternalAnalysisResultProcessStepInfo(processInfo);
	}
}
