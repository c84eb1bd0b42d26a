package com.melnevo.index.dataflow.filters;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.TokenStreamTextUtils;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.controlflowgraph.heuristics.cpp.CDataflowUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Filters all dead stores where the initial value is overwritten on first use.
 * This is either done by a write with undefined, null or nullptr value or by
 * the write being a null assignment made by a local variable definition.
 */
public class OverwrittenDefaultInitializationDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo node) {

		// Filters only when the statement itself writes the variable; a statement that merely
		// reads it falls through to false.
		for (VariableWrite write : statement.getReadWriteInfo().getAllWrites()) {
			if (!write.getChangedVariable().equals(variable)) {
				continue;
			}

			// Only the first write to the variable decides the result; later writes to the same
			// variable in this statement are never looked at.
			return (write.isDefaultInitialization() || isCNullInitialization(node, statement, variable))
					// if there is more than one version of a variable and that variable is overwritten by null,
					// it indicates that the variable is defined and then immediately overwritten by null, which is
					// usually a false positive. If the statement is a variable declaration, then this is also always
					// a trivial assignment
					&& FalsePositiveFilterUtils.hasMoreThanOneVersion(statement, variable);
		}

		return false;
	}

	/**
	 * Checks if the variable is assigned with a NULL pointer
	 */
	private static boolean isCNullInitialization(TokenElementInfo node, ControlFlowNode statement, String variable) {
		// The token-based null check applies to C++ elements only; other languages rely on the
		// default-initialization flag alone.
		if (node.getLanguage() != ELanguage.CPP) {
			return false;
		}

		List<IToken> tokens = statement.getTokens();

		// The null pattern is searched only from the variable's first occurrence onward, so a null
		// literal earlier in the statement does not count.
		int variableIndex = TokenStreamTextUtils.findFirst(tokens, variable);
		if (variableIndex != TokenStreamTextUtils.NOT_FOUND && CDataflowUtils.NULL_VALUE_PATTERN
				.matchesAnywhere(tokens.subList(variableIndex, tokens.size()))) {
			return true;
		}

		return false;
	}

}
