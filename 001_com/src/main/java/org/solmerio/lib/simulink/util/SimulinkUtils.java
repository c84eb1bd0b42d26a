package org.solmerio.lib.simulink.util;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;

/**
 * Static helpers for Simulink models.
 */
public final class SimulinkUtils {

	private SimulinkUtils() {
		// static helpers only
	}

	/** Returns the block and all blocks nested in it, in depth-first pre-order (the block first). */
	public static List<SimulinkBlock> listBlocksDepthFirst(SimulinkBlock block) {
		List<SimulinkBlock> result = new ArrayList<>();
		collectBlocks(block, result);
		return result;
	}

	/** Adds the block and its nested blocks in depth-first pre-order. */
	private static void collectBlocks(SimulinkBlock block, List<SimulinkBlock> result) {
		result.add(block);
		for (SimulinkBlock subBlock : block.getSubBlocks()) {
			collectBlocks(subBlock, result);
		}
	}

	/** Returns the number of blocks nested in the block (not counting the block itself). */
	public static int getBlockCount(SimulinkBlock block) {
		return listBlocksDepthFirst(block).size() - 1;
	}

	/** Returns the number of states in all charts of the machine. */
	public static int countStates(StateflowMachine machine) {
		int count = 0;
		for (StateflowChart chart : machine.getCharts()) {
			count += chart.getAllStates().size();
		}
		return count;
	}
}
