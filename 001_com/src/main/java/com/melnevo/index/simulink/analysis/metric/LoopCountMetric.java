/*
 * Counts loop blocks in a Simulink model. Each block from the depth-first walk whose type is one
 * of the three iterator types in LOOP_TYPES adds one, and the total is returned as a double.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * A metric which counts the number of loops in a model.
 */
@SimulinkMetricAnalysis(name = "Loops", description = "Calculates the number of loops in a model.", internalName = "#loops", metricProperties = {}, qualityIndicator = "Structure")
public class LoopCountMetric extends SimulinkMetricAnalysisBase {

	// Type names are matched by exact, case-sensitive set lookup, so a block type spelled any
	// other way is not counted.
	private final Set<String> LOOP_TYPES = CollectionUtils.asHashSet("ForIterator", "ForEach", "WhileIterator");

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		int loops = 0;
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			if (LOOP_TYPES.contains(block.getType())) {
				loops++;
			}
		}
		return (double) loops;
	}
}
