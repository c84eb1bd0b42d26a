package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.index.shared.ExternalDependencyInfo;

/** Encapsulates the dependencies of an element. */
public class ExternalAnalysisResultDependencyInfo extends ExternalAnalysisResult<ExternalDependencyInfo> {

	private static final long serialVersionUID = 1L;

	/** The data of the result. */
	private final ExternalDependencyInfo dependencyInfo;

	/** Constructor. */
	public ExternalAnalysisResultDependencyInfo(ExternalDependencyInfo dependencyInfo) {
		// Kept as given, not copied, and not checked for null; later changes by the caller show in
		// getData.
		this.dependencyInfo = dependencyInfo;
	}

	@Override
	public ExternalDependencyInfo getData() {
		return dependencyInfo;
	}
}
