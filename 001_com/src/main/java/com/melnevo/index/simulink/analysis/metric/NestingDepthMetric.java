/*
 * Computes the depth of the model's block tree by recursion from the model root, counting the root
 * as one level. The annotation declares MAX aggregation.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * A metric which calculates the nesting depth in a model.
 */
@SimulinkMetricAnalysis(name = "Model Nesting Depth", description = "Calculates the nesting depth in a model.", internalName = "#nesting", metricProperties = {}, aggregation = MetricDirectorySchemaEntry.EAggregation.MAX, qualityIndicator = "Structure")
public class NestingDepthMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		// The model is passed in as a block, so the model itself is the first level.
		return calculateNestingDepth(model);
	}

	/**
	 * Computes the maximum nesting depth of the given Simulink block.
	 */
	private Double calculateNestingDepth(SimulinkBlock block) {
		// A block without children returns 0 + 1 = 1, so a model with no blocks has depth 1. For
		// model → subsystem → gain, the levels come out as 1, 2, then 3.
		double maxChildNesting = 0;
		for (SimulinkBlock child : block.getSubBlocks()) {
			maxChildNesting = Math.max(maxChildNesting, calculateNestingDepth(child));
		}
		return maxChildNesting + 1;
	}
}
