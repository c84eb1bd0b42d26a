package com.melnevo.index.dataflow;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Interface for a generic graph that can be traversed in both forward and
 * backward direction
 */
public interface IDataFlowGraph {

	/**
	 * Returns the graph's starting node
	 */
	ControlFlowNode getEntry();

	/**
	 * Returns the graph's end node
	 */
	ControlFlowNode getExit();

	/**
	 * Returns successor {@link ControlFlowNode ControlFlowNodes} given a
	 * ControlFlowNode.
	 * 
	 * @return Successor nodes
	 */
	UnmodifiableList<ControlFlowNode> getSuccessors(ControlFlowNode node);

	/**
	 * Returns predecessor {@link ControlFlowNode ControlFlowNodes} given a
	 * ControlFlowNode.
	 *
	 * @return Predecessor nodes
	 */
	UnmodifiableList<ControlFlowNode> getPredecessors(ControlFlowNode node);
}
