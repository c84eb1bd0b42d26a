package org.solmerio.engine.controlflowgraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.solmerio.lib.commons.visitor.ITreeWalker;

import eu.cqse.check.framework.scanner.IToken;

/**
 * A node of a control flow graph: usually one statement (given by its tokens) with the variables
 * it reads and writes. Synthetic nodes (e.g. the exit node) have no tokens. Assume nodes stand for
 * the assumption that a branch condition held.
 */
public class ControlFlowNode {

	/** Walks from a node to its successors. */
	public static final ITreeWalker<ControlFlowNode, RuntimeException> WALKER = ControlFlowNode::getSuccessors;

	/** Walks from a node to its successors and the roots of the graphs of its lambdas. */
	public static final ITreeWalker<ControlFlowNode, RuntimeException> LAMBDA_WALKER = node -> {
		// A new list is needed because getSuccessors is read-only. Lambda roots come after the
		// successors and are never successors themselves, so only this walker reaches lambda
		// graphs.
		List<ControlFlowNode> children = new ArrayList<>(node.getSuccessors());
		for (ControlFlowGraph lambda : node.getLambdas()) {
			children.add(lambda.getRoot());
		}
		return children;
	};

	/** Source of node ids. */
	private static final AtomicInteger NEXT_ID = new AtomicInteger();

	/** The unique id of the node. */
	private final int id = NEXT_ID.getAndIncrement();

	/** The tokens of the node (empty for synthetic nodes). */
	private final List<IToken> tokens;

	/** Whether the node was created by the graph construction and has no code. */
	private final boolean synthetic;

	/** Whether the node stands for the assumption that a branch condition held. */
	private final boolean assumeNode;

	/** The read and written variables. */
	private final VariableReadWriteInfo readWriteInfo = new VariableReadWriteInfo();

	/** The condition the node branches on, or {@code null}. */
	private Condition condition;

	/** Whether the node's outgoing edge returns to the head of a loop. */
	private boolean loopReturnEdge;

	/** The graphs of lambdas defined in the node. */
	private final List<ControlFlowGraph> lambdas = new ArrayList<>();

	/** The successors. */
	private final List<ControlFlowNode> successors = new ArrayList<>();

	/** The predecessors. */
	private final List<ControlFlowNode> predecessors = new ArrayList<>();

	/** Constructor for a synthetic node. */
	public ControlFlowNode() {
		// No tokens, synthetic, not an assume node; buildGraph uses this for the exit node.
		this(Collections.emptyList(), true, false);
	}

	/** Constructor. */
	public ControlFlowNode(List<IToken> tokens, boolean synthetic, boolean assumeNode) {
		// Copies the list, so later changes to the caller's list do not reach the node.
		this.tokens = new ArrayList<>(tokens);
		this.synthetic = synthetic;
		this.assumeNode = assumeNode;
	}

	/** Adds an edge from this node to the successor. */
	public void addSuccessor(ControlFlowNode successor) {
		// Both directions are set here and nowhere else, so predecessors always mirror successors.
		// Calling this twice for the same pair records the edge twice.
		successors.add(successor);
		successor.predecessors.add(this);
	}

	/** @see #id */
	public int getId() {
		// Ids come from one counter shared by all nodes, so they are unique across graphs in a run
		// and grow in creation order; they do not restart at 0 per graph.
		return id;
	}

	/** @see #tokens */
	public List<IToken> getTokens() {
		return Collections.unmodifiableList(tokens);
	}

	/** @see #synthetic */
	public boolean isSynthetic() {
		return synthetic;
	}

	/** @see #assumeNode */
	public boolean isAssumeNode() {
		return assumeNode;
	}

	/** @see #readWriteInfo */
	public VariableReadWriteInfo getReadWriteInfo() {
		// Returns the live object, not a view: graph builders fill a node's reads and writes
		// through it after construction.
		return readWriteInfo;
	}

	/** @see #condition */
	public Condition getCondition() {
		return condition;
	}

	/** @see #condition */
	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	/** @see #loopReturnEdge */
	public boolean continuesWithLoopReturnEdge() {
		return loopReturnEdge;
	}

	/** @see #loopReturnEdge */
	public void setContinuesWithLoopReturnEdge(boolean loopReturnEdge) {
		this.loopReturnEdge = loopReturnEdge;
	}

	/** @see #lambdas */
	public List<ControlFlowGraph> getLambdas() {
		return Collections.unmodifiableList(lambdas);
	}

	/** Adds the graph of a lambda defined in the node. */
	public void addLambdas(Collection<ControlFlowGraph> lambdaGraphs) {
		lambdas.addAll(lambdaGraphs);
	}

	/** @see #successors */
	public List<ControlFlowNode> getSuccessors() {
		return Collections.unmodifiableList(successors);
	}

	/** @see #predecessors */
	public List<ControlFlowNode> getPredecessors() {
		return Collections.unmodifiableList(predecessors);
	}

	@Override
	public String toString() {
		// For example "#7 return x ;" for a statement or "#3 (synthetic)" for an exit node; token
		// texts are joined by single spaces.
		StringBuilder text = new StringBuilder("#" + id);
		if (synthetic) {
			text.append(" (synthetic)");
		}
		for (IToken token : tokens) {
			text.append(' ').append(token.getText());
		}
		return text.toString();
	}
}
