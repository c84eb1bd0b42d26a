package com.melnevo.index.dataflow;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;

/**
 * Holds the result of the computed control flow graphs for a single element.
 */
public class CfgConstructorResult {

	/** Control flow graphs of all methods. */
	private final List<ControlFlowGraph> graphs;

	/** Shallow Entities of element. */
	private final List<ShallowEntity> entities;

	/**
	 * Stores both lists as given, without copying them.
	 */
	public CfgConstructorResult(List<ShallowEntity> entities, List<ControlFlowGraph> graphs) {
		this.entities = entities;
		this.graphs = graphs;
	}

	public List<ShallowEntity> getEntities() {
		return entities;
	}

	public List<ControlFlowGraph> getGraphs() {
		return graphs;
	}
}
