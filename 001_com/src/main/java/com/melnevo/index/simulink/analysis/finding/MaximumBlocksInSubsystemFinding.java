/*
 * Finds the largest number of direct child blocks in any subsystem of a model, with the model's
 * own top level counted as well. It reports that maximum as one finding on the model when it
 * passes the configured threshold.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;

import eu.cqse.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Marks models with more than the defined number of blocks in a subsystem.
 */
@SimulinkFindingAnalysis(name = "Maximum blocks in subsystem", description = "Marks models with many blocks in a subsystem.", group = "Maximum Blocks in Subsystem", qualityIndicator = "Structure", enablement = EFindingEnablement.AUTO)
public class MaximumBlocksInSubsystemFinding extends ThresholdFindingAnalysisBase {

	private static final String MESSAGE = "Violation of maximum number of blocks in subsystem ";

	@Override
	protected void analyzeModel(SimulinkModel model) {
		// The model's own direct children form the starting value, so a flat model with many
		// top-level blocks can also be flagged. Only direct sub-blocks count, never deeper
		// descendants.
		int maxBlocksInSubsytem = model.getSubBlocks().size();
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			// Blocks of any other type are skipped, even when they have sub-blocks of their own.
			if ("SubSystem".equals(block.getType())) {
				maxBlocksInSubsytem = Math.max(maxBlocksInSubsytem, block.getSubBlocks().size());
			}
		}

		NumericThresholds thresholds = getThresholds();

		// The comparison is strict and red is checked first, so each model gets at most one
		// finding. With yellow 20 and red 40, a maximum of 30 gives yellow, 40 gives nothing, and
		// 41 gives red.
		if (maxBlocksInSubsytem > thresholds.getRedThreshold()) {
			// MESSAGE ends in a space, so the text reads "...blocks in subsystem : 41". The
			// finding is attached to the model, not to the subsystem that holds the maximum.
			createFindingForBlock(model, MESSAGE + ": " + maxBlocksInSubsytem, ETrafficLightColor.RED,
					(double) maxBlocksInSubsytem);
		} else if (maxBlocksInSubsytem > thresholds.getYellowThreshold()) {
			createFindingForBlock(model, MESSAGE + ": " + maxBlocksInSubsytem, ETrafficLightColor.YELLOW,
					(double) maxBlocksInSubsytem);
		}
	}

}
