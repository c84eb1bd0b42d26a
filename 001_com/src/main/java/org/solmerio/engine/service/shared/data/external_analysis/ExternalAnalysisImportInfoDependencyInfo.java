package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;

/**
 * An {@link ExternalAnalysisImportInfo} containing {@link ExternalDependencyInfo}.
 */
public class ExternalAnalysisImportInfoDependencyInfo
		extends ExternalAnalysisImportInfo<ExternalDependencyInfo> {

	/** The sUID */
	private static final long serialVersionUID = 1L;

	/** JSON property name of the {@link #dependencyInfo}. */
	private static final String DEPENDENCY_INFO_PROPERTY = "dependencyInfo";

	/** The dependency info. */
	@JsonProperty(DEPENDENCY_INFO_PROPERTY)
	private final ExternalDependencyInfo dependencyInfo;

	/**
	 * Creates new info for the given file path.
	 * 
	 * @param uniformPath
	 *            the path relative to the project root without any leading or
	 *            trailing slashes
	 * @param dependencyInfo
	 *            the dependency data
	 */
	@JsonCreator
	public ExternalAnalysisImportInfoDependencyInfo(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty(DEPENDENCY_INFO_PROPERTY) ExternalDependencyInfo dependencyInfo) {
		// Jackson uses this constructor, so the JSON names must match the annotations.
		super(uniformPath);
		this.dependencyInfo = dependencyInfo;
	}

	@Override
	public ExternalDependencyInfo getData() {
		return dependencyInfo;
	}

	@Override
	public ExternalAnalysisResultDependencyInfo createAnalysisResult() {
		return new ExternalAnalysisResultDependencyInfo(dependencyInfo);
	}

	/**
	 * The factory passed for findings is not used; only the dependency adjuster factory matters
	 * for this type.
	 */
	@Override
	public ExternalAnalysisResult<?> createAdjustedAnalysisResult(TokenElementInfo content, String uniformPath,
			IFindingAdjuster.IFactory findingsAdjusterFactory,
			IDependencyAdjuster.Factory dependencyAdjusterFactory) throws SolmeRioException {
		// The adjuster is built from the current file text, so dependency data is adjusted against
		// that text.
		IDependencyAdjuster dependencyAdjuster = dependencyAdjusterFactory.produce(content.getText());
		// Only the result gets the adjusted data; the stored dependencyInfo stays unchanged, so
		// repeated calls start from the same input.
		return new ExternalAnalysisResultDependencyInfo(dependencyAdjuster.adjust(dependencyInfo));

	}

}
