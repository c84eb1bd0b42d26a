package org.solmerio.engine.controlflowgraph.heuristics;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.PairList;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/** Builds control flow graphs (with the variables each node reads and writes) for a language. */
public interface IDataFlowHeuristic {

	/**
	 * Returns the executables (e.g. methods) of the file: for each a name unique in the file and
	 * its entities (the executable's entity, possibly preceded by entities that belong to it,
	 * such as annotations).
	 */
	PairList<String, List<ShallowEntity>> extractExecutables(String uniformPath, List<ShallowEntity> entities);

	/** Creates the control flow graph of an executable. */
	ControlFlowGraph createControlFlow(List<ShallowEntity> executableEntities, String executableName,
			DataFlowContext context) throws SolmeRioException;
}
