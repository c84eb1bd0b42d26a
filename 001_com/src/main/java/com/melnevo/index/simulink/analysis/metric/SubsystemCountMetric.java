/*
 * Counts every block of type "SubSystem" reached by the depth-first walk of a model, at any
 * nesting level, and returns the total as a double.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * A metric which counts the number of subsystems in a model.
 */
@SimulinkMetricAnalysis(name = "Subsystems", description = "Counts the number of subsystems in a model.", internalName = "#subsystems", metricProperties = {}, qualityIndicator = "Structure")
public class SubsystemCountMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		int subsystems = 0;
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			// The type match is exact and case-sensitive. Blocks of other types are still visited
			// by the walk but add nothing.
			if ("SubSystem".equals(block.getType())) {
				subsystems++;
			}
		}
		return (double) subsystems;
	}
}
