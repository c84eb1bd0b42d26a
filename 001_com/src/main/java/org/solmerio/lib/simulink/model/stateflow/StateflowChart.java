package org.solmerio.lib.simulink.model.stateflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A Stateflow chart. Its nodes are all nodes displayed in the chart, including those nested in states,
 * but not those within subcharts (they belong to the subchart's viewer).
 */
public class StateflowChart {

	/** The parameter holding the path of the chart's block in the model. */
	public static final String NAME_PARAMETER = "name";

	/** The id of the chart within the Stateflow machine. */
	private final String id;

	/** The path of the chart's block in the model (e.g. "model/Subsystem/Chart"). */
	private final String resolvedId;

	/** The nodes directly contained in the chart (top-level nodes). */
	private final List<StateflowNodeBase> topLevelNodes = new ArrayList<>();

	/** Constructor. */
	public StateflowChart(String id, String resolvedId) {
		this.id = id;
		this.resolvedId = resolvedId;
	}

	/** Creates the viewer of a subchart state, showing the state's nested nodes. */
	/* package */ static StateflowChart createSubViewer(StateflowState state) {
		StateflowChart parentChart = state.getParentChart();
		// The viewer takes the state's id and the enclosing chart's path, or null if the state has
		// no chart yet.
		StateflowChart viewer = new StateflowChart(state.getId(), parentChart == null ? null
				: parentChart.getResolvedId());
		// Copies the direct nodes at creation time, so nodes added to the state later are not
		// shown. The nodes keep the enclosing chart as their parent chart.
		viewer.topLevelNodes.addAll(state.getNodes());
		return viewer;
	}

	/** Returns the id of the chart within the Stateflow machine. */
	public String getId() {
		return id;
	}

	/** Returns the path of the chart's block in the model. */
	public String getResolvedId() {
		return resolvedId;
	}

	/** Adds a top-level node; the node (and all nodes nested in it) belongs to this chart. */
	public void addNode(StateflowNodeBase node) {
		topLevelNodes.add(node);
		// Only nodes nested at this moment get the parent chart. Nodes added to a state afterwards
		// keep none, so build states fully before adding them.
		setParentChartRecursively(node);
	}

	/** Sets this chart as parent of the node and the nodes nested in it. */
	private void setParentChartRecursively(StateflowNodeBase node) {
		node.setParentChart(this);
		// Unlike getNodes, this also descends into subcharts, so their nodes belong to this chart
		// too.
		if (node instanceof StateflowState) {
			for (StateflowNodeBase child : ((StateflowState) node).getNodes()) {
				setParentChartRecursively(child);
			}
		}
	}

	/** Returns the nodes displayed in the chart (nested ones included, subchart contents excluded). */
	public List<StateflowNodeBase> getNodes() {
		// A new list on each call, in depth-first order with each node before its contents.
		List<StateflowNodeBase> result = new ArrayList<>();
		for (StateflowNodeBase node : topLevelNodes) {
			collectDisplayedNodes(node, result);
		}
		return Collections.unmodifiableList(result);
	}

	/** Adds the node and the nodes displayed within it. */
	private static void collectDisplayedNodes(StateflowNodeBase node, List<StateflowNodeBase> result) {
		result.add(node);
		// The subchart state itself is listed, but its contents are shown only in its sub-viewer.
		if (node instanceof StateflowState && !((StateflowState) node).isSubChart()) {
			for (StateflowNodeBase child : ((StateflowState) node).getNodes()) {
				collectDisplayedNodes(child, result);
			}
		}
	}

	/** Returns all states of the chart, including those within subcharts. */
	public List<StateflowState> getAllStates() {
		List<StateflowState> result = new ArrayList<>();
		for (StateflowNodeBase node : topLevelNodes) {
			collectStates(node, result);
		}
		// Unlike getNodes, this returns a new modifiable list.
		return result;
	}

	/** Adds the node (if it is a state) and all states nested in it. */
	private static void collectStates(StateflowNodeBase node, List<StateflowState> result) {
		if (node instanceof StateflowState) {
			StateflowState state = (StateflowState) node;
			result.add(state);
			for (StateflowNodeBase child : state.getNodes()) {
				collectStates(child, result);
			}
		}
	}
}
