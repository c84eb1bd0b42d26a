/*
 * Holds the line coverage imported for one file and turns it into an analysis result.
 * adjustCoverage changes the stored coverage in place with a given LocationAdjuster, so later
 * getData and createAnalysisResult calls see the adjusted data. createAdjustedAnalysisResult
 * instead builds a SimpleValidLinesFilter from the current file text and returns a newly adjusted
 * result, leaving the stored coverage unchanged. The field is not final because adjustCoverage
 * replaces it.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.commons.findings.location.ILineAdjuster;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.SimpleValidLinesFilter;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;

/**
 * An {@link ExternalAnalysisImportInfo} containing {@link LineCoverageInfo}.
 */
public class ExternalAnalysisImportInfoLineCoverage extends ExternalAnalysisImportInfo<LineCoverageInfo> {

	/** The sUID */
	private static final long serialVersionUID = 1L;

	/** JSON property name of the {@link #lineCoverage}. */
	private static final String LINE_COVERAGE_PROPERTY = "lineCoverage";

	/** Available line coverage. */
	@JsonProperty(LINE_COVERAGE_PROPERTY)
	private LineCoverageInfo lineCoverage;

	/** Constructor. */
	@JsonCreator
	public ExternalAnalysisImportInfoLineCoverage(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty(LINE_COVERAGE_PROPERTY) LineCoverageInfo info) {
		super(uniformPath);
		// No null check is made, so a missing "lineCoverage" property leaves the field null.
		this.lineCoverage = info;
	}

	/**
	 * Adjusts the contained line coverage with the given adjuster, replacing it
	 * with the adjusted coverage.
	 */
	public void adjustCoverage(LocationAdjuster adjuster, String uniformPath) {
		// Each call adjusts the current value, so a second call works on coverage already adjusted
		// by the first. The path only appears in the message string passed along.
		lineCoverage = TestCoverageUtils.adjustCoverageInfo(lineCoverage, adjuster,
				"Performing coverage line adjustment in file \"" + uniformPath + "\"");
	}

	@Override
	public LineCoverageInfo getData() {
		// Reflects any earlier adjustCoverage call.
		return lineCoverage;
	}

	@Override
	public ExternalAnalysisResultLineCoverage createAnalysisResult() {
		// Wraps the coverage as it is now, adjusted only if adjustCoverage ran before.
		return new ExternalAnalysisResultLineCoverage(lineCoverage);
	}

	@Override
	public ExternalAnalysisResult<?> createAdjustedAnalysisResult(TokenElementInfo content, String uniformPath,
			IFindingAdjuster.IFactory findingsAdjusterFactory,
			IDependencyAdjuster.Factory dependencyAdjusterFactory) {
		// The filter takes only the current file text, whereas LocationAdjuster in adjustCoverage
		// is supplied by the caller.
		ILineAdjuster locationAdjuster = new SimpleValidLinesFilter(content.getText());
		// The result gets the adjusted copy while the field keeps its old value; uniformPath is
		// used only in the message.
		return new ExternalAnalysisResultLineCoverage(TestCoverageUtils.adjustCoverageInfo(lineCoverage,
				locationAdjuster, "Adjust line based coverage for file \"" + uniformPath + "\""));
	}

}
