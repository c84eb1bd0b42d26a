package org.solmerio.lib.simulink.model.stateflow;

import org.solmerio.lib.simulink.model.SimulinkBlock;

/**
 * The block of a Stateflow chart in the Simulink diagram.
 */
public class StateflowBlock extends SimulinkBlock {

	/** The chart shown by the block. */
	private StateflowChart chart;

	/** Returns the chart shown by the block, or null if it was not found. */
	public StateflowChart getChart() {
		return chart;
	}

	/** Sets the chart shown by the block. */
	public void setChart(StateflowChart chart) {
		this.chart = chart;
	}
}
