package org.solmerio.lib.simulink.model.stateflow;

import org.solmerio.lib.simulink.model.SimulinkBlock;

/**
 * The block of a Stateflow chart in the Simulink diagram. Its sub-blocks implement the chart and are no
 * blocks of the modeler's own.
 */
public class StateflowBlock extends SimulinkBlock {
	// distinguishes chart blocks from other blocks
}
