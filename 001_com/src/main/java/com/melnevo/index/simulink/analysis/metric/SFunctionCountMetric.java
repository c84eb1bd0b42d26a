/*
 * Counts blocks of type "S-Function" found in the depth-first walk of a Simulink model and returns
 * the count as a double. Blocks placed directly under a Stateflow block are left out.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * A metric which counts the number of S-functions in a model.
 */
@SimulinkMetricAnalysis(name = "S-Functions", description = "Counts the number of S-functions in a model.", internalName = "#s-functions", metricProperties = {}, qualityIndicator = "Structure")
public class SFunctionCountMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		// SFunction in stateflow is a variable definition
		int sfunctions = 0;
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			// Only the immediate parent is tested, so an S-Function below an intermediate block
			// inside a Stateflow block still counts.
			if ("S-Function".equals(block.getType()) && !(block.getParent() instanceof StateflowBlock)) {
				sfunctions++;
			}
		}
		return (double) sfunctions;
	}
}
