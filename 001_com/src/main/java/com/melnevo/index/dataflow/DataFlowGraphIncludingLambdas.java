package com.melnevo.index.dataflow;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** A view on a {@link ControlFlowGraph} that also connects the control-flow graphs of its lambdas. */
public class DataFlowGraphIncludingLambdas implements IDataFlowGraph {

	/** The original top-level control-flow graph. */
	private final ControlFlowGraph cfg;

	/**
	 * Stores the cross-level successors and predecessors for all nodes in {@link #cfg}.
	 */
	private ImmutableListMultimap<ControlFlowNode, ControlFlowNode> crossLevelSuccessors;
	private ImmutableListMultimap<ControlFlowNode, ControlFlowNode> crossLevelPredecessors;

	/** Constructor. */
	public DataFlowGraphIncludingLambdas(ControlFlowGraph cfg) {
		// The cross-level edges refer to the node objects of this graph, so lookups only work for
		// nodes from this graph or its lambdas.
		this.cfg = cfg;

		// Both cross-level maps are built once here and never change afterwards, so the graph view
		// is fixed at construction.
		ImmutableListMultimap.Builder<ControlFlowNode, ControlFlowNode> builder = ImmutableListMultimap.builder();
		collectCrossLevelDataflowPredecessors(
				builder,
				cfg.listDepthFirst(),
				cfg.getExitNode());
		crossLevelSuccessors = builder.build();
		// The predecessor map is the inverse of the successor map, so every extra edge appears in
		// both directions and forward and backward traversal stay consistent.
		crossLevelPredecessors = crossLevelSuccessors.inverse();
	}

	/**
	 * Collects cross-level edges from the ends of lambdas to the top-level exit, and from the definition to the
	 * beginning of lambdas. Nested lambdas are handled recursively.
	 */
	private void collectCrossLevelDataflowPredecessors(
			ImmutableListMultimap.Builder<ControlFlowNode, ControlFlowNode> builder, List<ControlFlowNode> graphNodes,
			ControlFlowNode topLevelExit) {
		for (ControlFlowNode node : graphNodes) {
			for (ControlFlowGraph lambdaCfg : node.getLambdas()) {
				/*
				 * We also need to add edges allowing to view the lambda as if it had just been
				 * inlined at the point of definition (with early returns allowed within).
				 */
				builder.put(lambdaCfg.getExitNode(), topLevelExit);

				/*
				 * We need to add the lambda's beginning as a successor of the lambda's definition,
				 * in case the lambda is executed.
				 */
				builder.put(node, lambdaCfg.getRoot());

				// Nested lambdas still get their exit linked to the top-level exit, not to the
				// enclosing lambda's exit, so any nesting depth drains into the one method exit.
				collectCrossLevelDataflowPredecessors(builder, lambdaCfg.listDepthFirst(), topLevelExit);
			}
		}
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
		return getAdjacentNodes(node, ControlFlowNode::getSuccessors, crossLevelSuccessors);
	}

	@Override
	public UnmodifiableList<ControlFlowNode> getPredecessors(ControlFlowNode node) {
		return getAdjacentNodes(node, ControlFlowNode::getPredecessors, crossLevelPredecessors);
	}

	/**
	 * Cross-level neighbours are appended after the plain control-flow neighbours. A copy is made
	 * only when there are extra edges; otherwise the node's own list is wrapped as it is.
	 */
	private static UnmodifiableList<ControlFlowNode> getAdjacentNodes(
			ControlFlowNode node,
			Function<ControlFlowNode, List<ControlFlowNode>> adjaceny,
			ListMultimap<ControlFlowNode, ControlFlowNode> crossLevelAdjacency) {
		Collection<ControlFlowNode> adjacentLambdaNodes = crossLevelAdjacency.get(node);
		List<ControlFlowNode> adjacentNodes;
		if (!adjacentLambdaNodes.isEmpty()) {
			adjacentNodes = new ArrayList<>(adjaceny.apply(node));
			adjacentNodes.addAll(adjacentLambdaNodes);
		} else {
			adjacentNodes = adjaceny.apply(node);
		}
		return CollectionUtils.asUnmodifiable(adjacentNodes);
	}
}
