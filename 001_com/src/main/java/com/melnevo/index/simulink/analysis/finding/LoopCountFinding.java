/*
 * Flags a whole model when the loop count from LoopCountMetric exceeds the configured thresholds,
 * using the comparison and message building inherited from the metric threshold base class.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;
import com.melnevo.index.simulink.analysis.metric.LoopCountMetric;

import eu.cqse.check.framework.core.EFindingEnablement;

/**
 * Marks models with many loops.
 */
@SimulinkFindingAnalysis(name = "Too many loops", description = "Marks models with many loops.", group = "Loops", qualityIndicator = "Structure", enablement = EFindingEnablement.AUTO)
public class LoopCountFinding extends MetricThresholdFindingAnalysisBase {

	@Override
	protected String getMetricIdentifier() {
		return "loop count";
	}

	@Override
	protected SimulinkMetricAnalysisBase getMetric() {
		// A fresh metric instance is returned on every call, and the base class asks for one each
		// time it analyzes a model.
		return new LoopCountMetric();
	}

}
