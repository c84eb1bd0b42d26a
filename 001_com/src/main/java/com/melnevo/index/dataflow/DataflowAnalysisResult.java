package com.melnevo.index.dataflow;

import java.util.Map;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Basically a {@link Map}
 * <p>
 * mapping {@link ControlFlowNode}s to {@link Map}s that map facts about these control flow nodes to terms. For example
 * a "defined variables" analysis might contain:
 * 
 * <pre>
 * facts.get(node)="i" -> { d1, d3 }
 * facts.get(node)="j" -> { d2 }
 * </pre>
 * 
 * , i.e. at {@code node} can be definitions {@code d1} or {@code d3} for variable {@code i} and definition {@code d2}
 * for variable {@code j}.
 * 
 * @param KeyT   the type used to find facts (e.g. "defined variable")
 * @param ValueT the type of objects stored for these facts (e.g. "definition of a variable")
 */
public class DataflowAnalysisResult<KeyT, ValueT> {

	/** Used control flow graph. */
	private final ControlFlowGraph controlFlowGraph;

	/** The facts for each node in the graph. */
	private final TwoDimHashMap<ControlFlowNode, KeyT, ValueT> facts;

	/** Constructor. */
	public DataflowAnalysisResult(ControlFlowGraph cfg, Map<ControlFlowNode, Map<KeyT, ValueT>> facts) {
		this.controlFlowGraph = cfg;
		// The facts are copied into a two-dimensional map, so a facts map of n nodes gives n
		// first-level keys.
		this.facts = new TwoDimHashMap<>(facts);
	}

	/** Returns the used control flow graph. */
	public ControlFlowGraph getControlFlowGraph() {
		return this.controlFlowGraph;
	}

	/** Returns the facts for each node */
	public TwoDimHashMap<ControlFlowNode, KeyT, ValueT> getFacts() {
		return this.facts;
	}
}
