/*
 * Flags a whole model when the number of MATLAB functions, counted by MatlabFunctionCountMetric,
 * exceeds the yellow or red threshold. The base class does the comparison and uses the identifier
 * below in the message.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;
import com.melnevo.index.simulink.analysis.metric.MatlabFunctionCountMetric;

import eu.cqse.check.framework.core.EFindingEnablement;

/**
 * Marks models with many MATLAB Functions.
 */
@SimulinkFindingAnalysis(name = "Too many MATLAB functions", description = "Marks models with many MATLAB functions.", group = "MATLAB Functions", qualityIndicator = "Structure", enablement = EFindingEnablement.AUTO)
public class MatlabFunctionCountFinding extends MetricThresholdFindingAnalysisBase {

	@Override
	protected String getMetricIdentifier() {
		// Appears verbatim in the message, for example "Violation of MATLAB function count
		// threshold : 7".
		return "MATLAB function count";
	}

	@Override
	protected SimulinkMetricAnalysisBase getMetric() {
		return new MatlabFunctionCountMetric();
	}

}
