/*
 * Flags a whole model when the subsystem count from SubsystemCountMetric exceeds the yellow or red
 * threshold, using the inherited comparison and message logic.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;
import com.melnevo.index.simulink.analysis.metric.SubsystemCountMetric;

import eu.cqse.check.framework.core.EFindingEnablement;

/**
 * Marks models with many subsystems.
 */
@SimulinkFindingAnalysis(name = "Too many subsystems", description = "Marks models with many subsystems.", group = "Subsystems", qualityIndicator = "Structure", enablement = EFindingEnablement.AUTO)
public class SubsystemCountFinding extends MetricThresholdFindingAnalysisBase {

	@Override
	protected String getMetricIdentifier() {
		// Becomes part of the message, for example "Violation of subsystem count threshold : 25".
		return "subsystem count";
	}

	@Override
	protected SimulinkMetricAnalysisBase getMetric() {
		return new SubsystemCountMetric();
	}

}
