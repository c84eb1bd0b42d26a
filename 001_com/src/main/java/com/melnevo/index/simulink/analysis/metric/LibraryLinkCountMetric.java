/*
 * Counts the blocks of a Simulink model that carry referenced-block info. It visits every block in
 * depth-first order and returns the tally as a double, which is 0 when no block has such info.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * A metric which counts the number of library links in a model.
 */
@SimulinkMetricAnalysis(name = "Library Links", description = "Calculates the number of library links in a model.", internalName = "#library-links", metricProperties = {}, qualityIndicator = "Structure")
public class LibraryLinkCountMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		int libraryLinks = 0;
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			// A block counts as a library link exactly when its referenced block info is non-null;
			// its block type is not consulted.
			if (block.getReferencedBlockInfo() != null) {
				libraryLinks++;
			}
		}
		return (double) libraryLinks;
	}
}
