package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;

/** Encapsulates information about a process step (e.g. a build). */
public class ExternalAnalysisResultProcessStepInfo extends ExternalAnalysisResult<ExternalProcessStepInfo> {

	private static final long serialVersionUID = 1L;

	/** The data of the result. */
	private final ExternalProcessStepInfo processInfo;

	/** Constructor. */
	public ExternalAnalysisResultProcessStepInfo(ExternalProcessStepInfo processInfo) {
		// Kept as given, not copied and not checked for null, so later caller changes show in
		// getData.
		this.processInfo = processInfo;
	}

	@Override
	public ExternalProcessStepInfo getData() {
		return processInfo;
	}
}
