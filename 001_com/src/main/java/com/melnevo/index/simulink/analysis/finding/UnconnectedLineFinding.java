/*
 * Walks every block of a model depth-first and reports each line inside a block that lacks a
 * source port or a destination port.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Marks unconnected lines.
 */
@SimulinkFindingAnalysis(name = "Unconnected line", description = "Marks lines which are not connected.", group = "Unconnected Simulink Model", qualityIndicator = "Code Anomalies")
public class UnconnectedLineFinding extends SimulinkFindingAnalysisBase {

	@Override
	protected void analyzeModel(SimulinkModel model) {
		// Lines are reached through the block that contains them, so each line is checked once, by
		// its containing block.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			for (SimulinkLine line : block.getContainedLines()) {
				// A missing end on either side is enough. A line missing both ends still yields
				// just one finding.
				if (line.getSrcPort() == null || line.getDstPort() == null) {
					createFindingForLine(line, "Unconnected line");
				}
			}
		}
	}
}
