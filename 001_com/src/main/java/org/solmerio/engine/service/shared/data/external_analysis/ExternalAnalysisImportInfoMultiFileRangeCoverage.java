/*
 * Wraps the covered ranges of several files recorded for one test, whose uniform path goes to the
 * superclass. Jackson builds it through the annotated constructor, and the UniformPath constructor
 * delegates to it. getData and createAnalysisResult both hand on the same
 * MultiFileRangeCoverageInfo object. appendLineCoverageTo folds that object's entries into a
 * caller-owned map keyed by file path.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.lib.commons.collections.IntList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Result of {@link EExternalAnalysis#MULTI_FILE_RANGE_COVERAGE} analysis. */
public class ExternalAnalysisImportInfoMultiFileRangeCoverage
		extends ExternalAnalysisImportInfo<MultiFileRangeCoverageInfo> {

	/** Unique version ID */
	private static final long serialVersionUID = 1;

	/** Label for {@link #getData()}. */
	private static final String COVERAGE_PROBE_INFO_PROPERTY = "coverageProbeInfo";

	/** The ranges covered in files with the given uniform paths. */
	@JsonProperty(COVERAGE_PROBE_INFO_PROPERTY)
	private final MultiFileRangeCoverageInfo coverageProbeInfo;

	/** Constructor needs to be public for usage with Jackson. */
	@JsonCreator
	public ExternalAnalysisImportInfoMultiFileRangeCoverage(@JsonProperty(UNIFORM_PATH_PROPERTY) String testUniformPath,
			@JsonProperty(COVERAGE_PROBE_INFO_PROPERTY) MultiFileRangeCoverageInfo coverageProbeInfo) {
		super(testUniformPath);
		// Stored by reference, so later changes to the passed object show through getData and any
		// created result.
		this.coverageProbeInfo = coverageProbeInfo;
	}

	/** Constructor with {@link UniformPath} instead of {@link String}. */
	public ExternalAnalysisImportInfoMultiFileRangeCoverage(UniformPath testUniformPath,
			MultiFileRangeCoverageInfo coverageProbeInfo) {

		// A null UniformPath fails here with a NullPointerException before the main constructor
		// runs.
		this(testUniformPath.toString(), coverageProbeInfo);
	}

	/** {@inheritDoc} */
	@Override
	public MultiFileRangeCoverageInfo getData() {
		return coverageProbeInfo;
	}

	/** {@inheritDoc} */
	@Override
	public ExternalAnalysisResultMultiFileRangeCoverage createAnalysisResult() {
		return new ExternalAnalysisResultMultiFileRangeCoverage(coverageProbeInfo);
	}

	/** Append line coverage for this analysis */
	public void appendLineCoverageTo(Map<String, LineCoverageInfo> coverage) {
		for (Map.Entry<String, IntList> coveredRangesPerFile : coverageProbeInfo.getCoverage().entrySet()) {
			// Only files absent from the map get a new entry stamped with this probe info's
			// timestamp; an existing entry keeps its own timestamp and just receives more lines.
			LineCoverageInfo lineCoverageInfo = coverage.computeIfAbsent(coveredRangesPerFile.getKey(),
					uniformPath -> new LineCoverageInfo(coverageProbeInfo.getTimestamp(), false));
			for (int i = 0; i < coveredRangesPerFile.getValue().getSize(); i++) {
				// Every int in the file's list is passed on its own as FULLY_COVERED, so a list of
				// 3, 4, 9 marks exactly those three values.
				lineCoverageInfo.addLineCoverage(coveredRangesPerFile.getValue().get(i), ELineCoverage.FULLY_COVERED);
			}
		}
	}
}
