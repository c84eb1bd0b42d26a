/*
 * Suppresses a finding when the node directly assigns the variable and the shallow parser reports
 * the graph's first entity as a lambda method.
 */
package com.melnevo.index.dataflow.filters;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Filters assignments to variables that happen within a lambda method.
 */
public class AssignmentInLambdaDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg,
							  List<ShallowEntity> entities, TokenElementInfo element) {
		// Only the first of the graph's entities decides the lambda test; the list must not be
		// empty, or get(0) throws.
		ShallowEntity executedEntity = cfg.getEntities().get(0);
		return isAssigned(statement, variable) && ShallowParsingUtils.isLambdaMethod(executedEntity);
	}

	private static boolean isAssigned(ControlFlowNode statement, String variable) {
		// Looks at assignments only, not every write, and matches the changed variable's name
		// exactly.
		return statement.getReadWriteInfo().getAssignments().stream()
				.filter(a -> variable.equals(a.getChangedVariable())).findAny().isPresent();
	}
}
