package org.solmerio.lib.simulink.model.stateflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Stateflow machine of a model, holding its charts.
 */
public class StateflowMachine {

	/** The charts. */
	private final List<StateflowChart> charts = new ArrayList<>();

	/** Adds a chart. */
	public void addChart(StateflowChart chart) {
		// Charts keep insertion order, and no duplicate check is made.
		charts.add(chart);
	}

	/** Returns the charts. */
	public List<StateflowChart> getCharts() {
		return Collections.unmodifiableList(charts);
	}
}
