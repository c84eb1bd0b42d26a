package com.melnevo.index.dataflow.filters.c;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Filters all null pointer findings on statements with lambdas. The control flow
 * graphs do not model lambdas. Therefore every use of a variable in a lambda, is
 * a false positive.
 */
public class NullPointerFindingOnStatementWithLambda implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> entities, TokenElementInfo element) {
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.STATEMENT)) {
			// Only the first simple statement whose own start tokens include this statement's
			// first token is checked; the loop stops there.
			if (!entity.getSubtype().equals("simple statement")
					|| !entity.ownStartTokens().contains(statement.getTokens().get(0))) {
				continue;
			}
			// Both lambda subtype spellings are accepted since either may appear as a child
			// entity.
			if (entity.getChildren().stream()
					.anyMatch(child -> "lambda".equals(child.getSubtype()) || "lambda expression".equals(child.getSubtype()))) {
				return true;
			}
			break;
		}
		return false;
	}

}
