/*
 * Adapts a control flow graph to IDataFlowGraph: entry and exit come from the graph's root and
 * exit node, and successors and predecessors are read from each node and returned as unmodifiable
 * lists.
 */
package com.melnevo.index.dataflow;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

public class DataFlowGraph implements IDataFlowGraph {

	private final ControlFlowGraph cfg;

	public DataFlowGraph(ControlFlowGraph cfg) {
		this.cfg = cfg;
	}

	@Override
	public ControlFlowNode getEntry() {
		return cfg.getRoot();
	}

	@Override
	public ControlFlowNode getExit() {
		return cfg.getExitNode();
	}

	@Override
	public UnmodifiableList<ControlFlowNode> getSuccessors(ControlFlowNode node) {
		return CollectionUtils.asUnmodifiable(node.getSuccessors());
	}

	@Override
	public UnmodifiableList<ControlFlowNode> getPredecessors(ControlFlowNode node) {
		return CollectionUtils.asUnmodifiable(node.getPredecessors());
	}

}
