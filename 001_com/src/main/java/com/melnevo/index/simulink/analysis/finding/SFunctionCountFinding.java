/*
 * Flags a whole model whose S-function count from SFunctionCountMetric exceeds the yellow or red
 * threshold. The inherited analyzeModel does the comparison and formats the message.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;
import com.melnevo.index.simulink.analysis.metric.SFunctionCountMetric;

import eu.cqse.check.framework.core.EFindingEnablement;

/**
 * Marks models with many S-functions.
 */
@SimulinkFindingAnalysis(name = "Too many S-Functions", description = "Marks models with many S-functions.", group = "S-Functions", qualityIndicator = "Structure", enablement = EFindingEnablement.AUTO)
public class SFunctionCountFinding extends MetricThresholdFindingAnalysisBase {

	@Override
	protected String getMetricIdentifier() {
		// Used in the message, for example "Violation of S-function count threshold : 3".
		return "S-function count";
	}

	@Override
	protected SimulinkMetricAnalysisBase getMetric() {
		return new SFunctionCountMetric();
	}

}
