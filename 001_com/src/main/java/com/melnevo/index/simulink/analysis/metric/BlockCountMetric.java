/*
 * Reports the number of blocks in a Simulink model by delegating the counting to
 * SimulinkUtils.getBlockCount and widening its integer result to a double.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * A metric which counts the number of blocks in a model.
 */
@SimulinkMetricAnalysis(name = "Block Count", description = "Counts the number of blocks in a model.", internalName = "#blocks", metricProperties = {
        EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL }, qualityIndicator = "Structure")
public class BlockCountMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		// The int result is widened to double and autoboxed, because calculateMetricValue must
		// return a Double.
		return (double) SimulinkUtils.getBlockCount(model);
	}
}
