/*
 * Walks the blocks of a model depth-first and reports every block that has at least one input or
 * output port not connected to anything. In a library model, the top-level blocks are exempt.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;

import java.util.Collection;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkPortBase;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Marks blocks with unconnected ports.
 */
@SimulinkFindingAnalysis(name = "Unconnected port", description = "Marks blocks with unconnected ports.", group = "Unconnected Simulink Model", qualityIndicator = "Code Anomalies")
public class UnconnectedPortFinding extends SimulinkFindingAnalysisBase {

	@Override
	protected void analyzeModel(SimulinkModel model) {
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			// Blocks placed directly in a library model are skipped, while their nested blocks are
			// still checked.
			if (model.isLibrary() && block.getParent() == model) {
				continue;
			}
			// One finding per block, no matter how many of its ports are open.
			if (hasUnconnectedPorts(block)) {
				createFindingForBlock(block, "Block has unconnected port");
			}
		}
	}

	/**
	 * Returns <code>true</code> if the given block has unconnected ports.
	 */
	private static boolean hasUnconnectedPorts(SimulinkBlock block) {
		// Input ports are checked first, and output ports are not examined once an open input port
		// is found.
		return isAnyUnconnected(block.getInPorts()) || isAnyUnconnected(block.getOutPorts());
	}

	/** Checks whether any of the ports is unconnected. */
	private static boolean isAnyUnconnected(Collection<? extends SimulinkPortBase> ports) {
		for (SimulinkPortBase port : ports) {
			// Stops at the first unconnected port. An empty collection yields false.
			if (!port.isConnected()) {
				return true;
			}
		}
		return false;
	}
}
