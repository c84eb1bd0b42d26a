package org.solmerio.engine.controlflowgraph;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.visitor.VisitorUtils;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * The control flow graph of one executable (a method, a function or the initializer code of a
 * file): nodes reachable from the root, ending in the exit node. Variables declared outside the
 * executable (file scope or fields) are global variables.
 */
public class ControlFlowGraph {

	/** The shallow entities of the executable. */
	private final List<ShallowEntity> entities;

	/** The name of the executable. */
	private final String methodName;

	/** The entry node. */
	private final ControlFlowNode root;

	/** The exit node. */
	private final ControlFlowNode exitNode;

	/** Whether the graph describes the initializer code of a file rather than a method. */
	private final boolean initializerCode;

	/** The names of the global variables visible in the executable. */
	private final Set<String> globalVariables;

	/** Constructor. */
	public ControlFlowGraph(List<ShallowEntity> entities, String methodName, ControlFlowNode root,
			ControlFlowNode exitNode, boolean initializerCode, Set<String> globalVariables) {
		this.entities = entities;
		this.methodName = methodName;
		this.root = root;
		this.exitNode = exitNode;
		this.initializerCode = initializerCode;
		// The set is copied in insertion order. The entity list is stored as given.
		this.globalVariables = new LinkedHashSet<>(globalVariables);
	}

	/** @see #entities */
	public List<ShallowEntity> getEntities() {
		return Collections.unmodifiableList(entities);
	}

	/** @see #methodName */
	public String getMethodName() {
		return methodName;
	}

	/** @see #root */
	public ControlFlowNode getRoot() {
		return root;
	}

	/** @see #exitNode */
	public ControlFlowNode getExitNode() {
		return exitNode;
	}

	/** @see #initializerCode */
	public boolean isInitializerCode() {
		return initializerCode;
	}

	/** Returns all nodes reachable from the root, depth-first. */
	public List<ControlFlowNode> listDepthFirst() {
		// The graph is walked again on every call. Nodes not reachable from the root are never
		// listed.
		return VisitorUtils.listAllDepthFirst(root, ControlFlowNode.WALKER);
	}

	/** Returns the local variables written in the graph (global variables excluded). */
	public Set<String> getDefinedVariables() {
		Set<String> variables = new LinkedHashSet<>();
		for (ControlFlowNode node : listDepthFirst()) {
			for (VariableWrite write : node.getReadWriteInfo().getAllWrites()) {
				// Globals are matched by name only, so a local variable with the same name as a
				// global counts as global.
				if (!globalVariables.contains(write.getChangedVariable())) {
					variables.add(write.getChangedVariable());
				}
			}
		}
		return variables;
	}

	/** Returns the writes of global variables in the graph. */
	public Set<VariableWrite> getDefinedGlobalVariables() {
		// Duplicates are removed according to the equals of VariableWrite.
		Set<VariableWrite> writes = new LinkedHashSet<>();
		for (ControlFlowNode node : listDepthFirst()) {
			for (VariableWrite write : node.getReadWriteInfo().getAllWrites()) {
				if (globalVariables.contains(write.getChangedVariable())) {
					writes.add(write);
				}
			}
		}
		return writes;
	}

	/** Returns the global variables read or written in the graph. */
	public Set<String> getUsedGlobalVariables() {
		// Reads and writes are merged, in order of first appearance in the depth-first walk.
		Set<String> used = new LinkedHashSet<>();
		for (ControlFlowNode node : listDepthFirst()) {
			for (String read : node.getReadWriteInfo().getReads()) {
				if (globalVariables.contains(read)) {
					used.add(read);
				}
			}
			for (VariableWrite write : node.getReadWriteInfo().getAllWrites()) {
				if (globalVariables.contains(write.getChangedVariable())) {
					used.add(write.getChangedVariable());
				}
			}
		}
		return used;
	}
}
