package com.melnevo.index.dataflow.filters.cs;

import com.google.common.base.Preconditions;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.cqse.check.framework.util.cs.CsCheckUtils;

import java.util.List;
import java.util.Objects;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Removes findings written to a variable that gets used in a C# String
 * interpolation.
 */
public class CsValueAssignedToVariableDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {

		// Loop over the statements of the control flow graph and look for uses
		// in string interpolations
		List<ShallowEntity> entities = controlFlowGraph.getEntities();
		// Fails at once if the graph has no entity list.
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(Preconditions.checkNotNull(entities), EShallowEntityType.STATEMENT);

		for (ShallowEntity investigatedStatement : statements) {

			// A statement whose name equals the variable is not treated as a use of it.
			if (Objects.equals(investigatedStatement.getName(), variable)) {
				// Skip statements named after the variable itself
				continue;
			}

			for (List<IToken> tokens : investigatedStatement.ownTokens()) {

				// Any use of the variable inside an interpolated string in any statement filters
				// the finding, regardless of where the write took place.
				if (!CsCheckUtils.checkForVariableUseInStringInterpolation(tokens, variable).isEmpty()) {
					return true;
				}
			}
		}

		return false;
	}

}
