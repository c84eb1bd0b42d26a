/*
 * Counts the blocks in a Simulink model whose type is exactly "MATLABFcn", visiting all blocks
 * depth first and returning the count as a double, or 0 when none match.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * A metric which counts the number of MATLAB functions in a model.
 */
@SimulinkMetricAnalysis(name = "MATLAB Functions", description = "Counts the number of MATLAB functions in a model.", internalName = "#matlab-functions", metricProperties = {}, qualityIndicator = "Structure")
public class MatlabFunctionCountMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		int matlabFunctions = 0;
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			// The constant is on the left of equals, so a block with a null type is skipped rather
			// than causing a failure.
			if ("MATLABFcn".equals(block.getType())) {
				matlabFunctions++;
			}
		}
		return (double) matlabFunctions;
	}
}
