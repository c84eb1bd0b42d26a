/*
 * Flags a whole model when its library link count, computed by LibraryLinkCountMetric, exceeds the
 * configured yellow or red threshold. The inherited analyzeModel compares the value and builds the
 * message from the identifier given here.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;
import com.melnevo.index.simulink.analysis.metric.LibraryLinkCountMetric;

import eu.cqse.check.framework.core.EFindingEnablement;

/**
 * Marks models with many library links.
 */
@SimulinkFindingAnalysis(name = "Too many library links", description = "Marks models with many library links.", group = "Library Links", qualityIndicator = "Structure", enablement = EFindingEnablement.AUTO)
public class LibraryLinkCountFinding extends MetricThresholdFindingAnalysisBase {

	@Override
	protected String getMetricIdentifier() {
		// Goes into the finding text, for example "Violation of library link count threshold :
		// 12".
		return "library link count";
	}

	@Override
	protected SimulinkMetricAnalysisBase getMetric() {
		return new LibraryLinkCountMetric();
	}

}
