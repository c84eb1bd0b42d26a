package org.solmerio.lib.simulink.model.stateflow;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base class of the nodes of a Stateflow chart (states and the like).
 */
public abstract class StateflowNodeBase {

	/** The id of the node within the Stateflow machine. */
	private final String id;

	/** The parameters of the node. */
	private final Map<String, String> parameters = new LinkedHashMap<>();

	/** The chart containing the node. */
	private StateflowChart parentChart;

	/** Constructor. */
	protected StateflowNodeBase(String id) {
		this.id = id;
	}

	/** Returns the id of the node within the Stateflow machine. */
	public String getId() {
		return id;
	}

	/** Returns the value of the parameter, or null. */
	public String getParameter(String name) {
		return parameters.get(name);
	}

	/** Sets the value of the parameter. */
	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	/** Returns the chart containing the node. */
	public StateflowChart getParentChart() {
		return parentChart;
	}

	/** Sets the chart containing the node. */
	/* package */ void setParentChart(StateflowChart parentChart) {
		// Set by StateflowChart.addNode, not by StateflowState.addNode. A nested node stays null
		// until its state is added to a chart.
		this.parentChart = parentChart;
	}

	@Override
	public String toString() {
		// For example, "StateflowState 12".
		return getClass().getSimpleName() + " " + id;
	}
}
