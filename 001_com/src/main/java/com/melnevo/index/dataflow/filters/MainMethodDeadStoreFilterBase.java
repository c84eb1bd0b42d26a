package com.melnevo.index.dataflow.filters;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Base class for filters that filter any dead stores (all versions) of the
 * command line parameters of the main method.
 */
public abstract class MainMethodDeadStoreFilterBase implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo node) {
		// Filtered only if the variable is the main method's arguments parameter and no other node
		// writes it; a reassigned argument is still reported.
		return isMainMethodArgumentsParameter(variable, controlFlowGraph)
				&& !FalsePositiveFilterUtils.hasMoreThanOneVersion(statement, variable);
	}

	/** Returns true if variable is of array type and main method parameter. */
	protected abstract boolean isMainMethodArgumentsParameter(String variable, ControlFlowGraph controlFlowGraph);

}
