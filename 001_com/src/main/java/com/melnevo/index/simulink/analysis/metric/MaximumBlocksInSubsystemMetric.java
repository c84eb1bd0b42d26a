/*
 * Finds the largest number of direct child blocks held by the model root or by any SubSystem
 * block, scanning all blocks depth first. The annotation declares MAX aggregation for the value.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * A metric which counts the maximum number of blocks in a subsystem for a
 * model.
 */
@SimulinkMetricAnalysis(name = "Maximum Blocks in Subsystem", description = "Counts the maximum number of blocks in a subsystem for a model.", internalName = "#max-blocks-in-subsystem", metricProperties = {}, qualityIndicator = "Structure", aggregation = MetricDirectorySchemaEntry.EAggregation.MAX)
public class MaximumBlocksInSubsystemMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		// Starting from the root's child count treats the model itself as a subsystem. For
		// example, a root with 4 blocks and subsystems holding 7 and 3 gives 7.
		int maxBlocksInSubsytem = model.getSubBlocks().size();
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			if ("SubSystem".equals(block.getType())) {
				// Only direct sub-blocks are counted here, not deeper descendants.
				maxBlocksInSubsytem = Math.max(maxBlocksInSubsytem, block.getSubBlocks().size());
			}
		}
		return (double) maxBlocksInSubsytem;
	}
}
