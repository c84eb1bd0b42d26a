package org.solmerio.lib.simulink.model.stateflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A state of a Stateflow chart. States may contain further nodes; a state shown as subchart has its
 * contents in a viewer of its own.
 */
public class StateflowState extends StateflowNodeBase {

	/** The parameter holding the label of the state. */
	public static final String LABEL_PARAMETER = "labelString";

	/** The parameter marking a subchart ("SUBCHART"). */
	public static final String SUPER_STATE_PARAMETER = "superState";

	/** The nodes directly contained in this state. */
	private final List<StateflowNodeBase> nodes = new ArrayList<>();

	/** Constructor. */
	public StateflowState(String id) {
		super(id);
	}

	/** Returns the label of the state (its name and actions). */
	public String getLabel() {
		String label = getParameter(LABEL_PARAMETER);
		// A missing label gives an empty string, so callers never get null.
		if (label == null) {
			return "";
		}
		return label;
	}

	/** Adds a directly contained node. */
	public void addNode(StateflowNodeBase node) {
		nodes.add(node);
	}

	/** Returns the nodes directly contained in this state. */
	public List<StateflowNodeBase> getNodes() {
		return Collections.unmodifiableList(nodes);
	}

	/** Returns whether the state is shown as subchart. */
	public boolean isSubChart() {
		// Exact, case-sensitive match. Any other superState value means an ordinary state.
		return "SUBCHART".equals(getParameter(SUPER_STATE_PARAMETER));
	}

	/**
	 * Returns the viewer of a subchart state: a chart holding the nodes displayed within the subchart, or
	 * null if the state is no subchart.
	 */
	public StateflowChart getSubViewer() {
		if (!isSubChart()) {
			return null;
		}
		// Builds a new viewer on each call from the state's current nodes, so two calls never
		// return the same object.
		return StateflowChart.createSubViewer(this);
	}
}
