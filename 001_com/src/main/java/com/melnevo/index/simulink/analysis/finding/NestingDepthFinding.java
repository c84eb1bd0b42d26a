package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;

import eu.cqse.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Marks blocks with a high nesting depth.
 */
@SimulinkFindingAnalysis(name = "Deep Nesting", description = "Marks blocks with deep nesting.", group = "Model Nesting Depth", qualityIndicator = "Structure", enablement = EFindingEnablement.AUTO)
public class NestingDepthFinding extends ThresholdFindingAnalysisBase {

	private static final String MESSAGE = "Violation of nesting depth threshold ";

	@Override
	protected void analyzeModel(SimulinkModel model) {
		// we need to analyze each block, not only the whole model
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			// The depth includes the block itself, so a block with no sub-blocks has depth 1.
			double depth = calculateNestingDepth(block);
			// Every block on a deep path is checked separately, so one deep chain produces
			// findings on each ancestor that exceeds the threshold, not only on the top one.
			NumericThresholds thresholds = getThresholds();
			if (depth > thresholds.getRedThreshold()) {
				createFindingForBlock(block, MESSAGE + ": " + (int) depth, ETrafficLightColor.RED, depth);
			} else {
				if (depth > thresholds.getYellowThreshold()) {
					createFindingForBlock(block, MESSAGE + ": " + (int) depth, ETrafficLightColor.YELLOW, depth);
				}
			}
		}
	}

	/**
	 * Returns the number of levels of nested sub-blocks of the given block,
	 * counting the block itself.
	 */
	private double calculateNestingDepth(SimulinkBlock block) {
		// The recursion depth follows the block hierarchy, and subtrees are recomputed for each
		// ancestor visited by the outer loop.
		double maxChildNesting = 0;
		for (SimulinkBlock child : block.getSubBlocks()) {
			maxChildNesting = Math.max(maxChildNesting, calculateNestingDepth(child));
		}

		// For example, a block with a child that itself has one child gives 1 + (1 + (0 + 1)) = 3.
		return maxChildNesting + 1;
	}

}
