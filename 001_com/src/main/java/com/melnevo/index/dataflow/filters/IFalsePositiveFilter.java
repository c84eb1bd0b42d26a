package com.melnevo.index.dataflow.filters;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Interface for dataflow finding (false-positive) filters. */
public interface IFalsePositiveFilter {

	/**
	 * Returns true if the given finding should be ignored.
	 *
	 * @param variable         the variable being analyzed
	 */
	boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg, List<ShallowEntity> fileEntities, TokenElementInfo node) throws SolmeRioException;
}
