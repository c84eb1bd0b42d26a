package com.melnevo.index.report.generic;

import com.melnevo.index.report.parser.ReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProcessStepInfo;

/**
 * Parses generic non code metrics reports that have a configurable metric key.
 * It expects to receive a JSON response as described in the following <br>
 * 
 * <pre>
 *  [
 *   {
 *      "path":"some/path/file.java",
 *      "content":"metric-key-for-this-file",
 *      "count":1
 *   },  
 *   ...
 *  ]
 * </pre>
 * 
 * Besides the count, an assessment and a time can be passed along for each
 * entry.
 */
public class GenericNonCodeMetricsParser extends ReportParserBase {

	/** The parsing result. */
	private ExternalAnalysisImportInfos result;

	@Override
	protected void resetState() {
		result = null;
	}

	@Override
	protected void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		NonCodeMetricsEntry[] nonCodeMetricEntries;
		try {
			nonCodeMetricEntries = JsonUtils.deserializeFromJsonWithNullCheck(report, NonCodeMetricsEntry[].class);
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}

		// Deserialization errors are wrapped so that callers only see ReportParserException.
		parseReport(Arrays.asList(nonCodeMetricEntries));
	}

	/** Converts the given entries into process step infos. */
	protected void parseReport(List<NonCodeMetricsEntry> nonCodeMetricEntries) throws ReportParserException {
		// Entries are not validated; a missing path or count is passed through as it is.
		List<ExternalAnalysisImportInfo<?>> processStepInfos = new ArrayList<>();
		for (NonCodeMetricsEntry nonCodeMetricData : nonCodeMetricEntries) {
			ExternalProcessStepInfo processStep = new ExternalProcessStepInfo(nonCodeMetricData.getContent(),
					nonCodeMetricData.getCount(), nonCodeMetricData.getAssessment(), nonCodeMetricData.getTime());
			processStepInfos.add(
					new ExternalAnalysisImportInfoProcessStepInfo(nonCodeMetricData.getUniformPath(), processStep));
		}
		// Replaces any earlier result; parse() clears the state before this runs.
		result = new ExternalAnalysisImportInfos(processStepInfos);
	}

	/**
	 * Parse non-code-metrics.
	 */
	public final void parse(List<NonCodeMetricsEntry> metrics) throws ReportParserException {
		// Clears the previous result before this instance is reused.
		resetState();
		parseReport(metrics);
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		return result;
	}

}
