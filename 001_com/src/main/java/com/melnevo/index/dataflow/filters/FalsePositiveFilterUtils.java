package com.melnevo.index.dataflow.filters;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.lib.commons.visitor.VisitorUtils;

/** Utilities for false positive filtering. */
public class FalsePositiveFilterUtils {

	private static final String UNDERSCORE_SIGN = "_";

	/**
	 * Returns true if there is more than one write to the given variable in the
	 * control flow graph.
	 */
	public static boolean hasMoreThanOneVersion(ControlFlowNode statement, String variable) {
		// Walks every node reachable from the statement, so only writes at or after it count, not
		// earlier ones.
		for (ControlFlowNode node : VisitorUtils.listAllDepthFirst(statement, ControlFlowNode.WALKER)) {
			// The statement's own write is skipped; any single other write means more than one
			// version.
			if (node == statement) {
				continue;
			}
			for (VariableWrite write : node.getReadWriteInfo().getAllWrites()) {
				if (write.getChangedVariable().equals(variable)) {
					return true;
				}
			}
		}

		return false;
	}

	/** Returns true if the variable is a method parameter. */
	public static boolean isMethodParameter(String variable, ControlFlowGraph cfg) {
		// Parameters are taken to be the writes recorded on the graph's root node.
		ControlFlowNode parameterControlFlowNode = cfg.getRoot();

		for (VariableWrite write : parameterControlFlowNode.getReadWriteInfo().getAllWrites()) {
			if (write.getChangedVariable().equals(variable)) {
				return true;
			}
		}

		return false;
	}

	/** Returns true if the variable is a underscore discard. */
	public static boolean isUnderscoreDiscard(String variable) {
		return variable.equals(UNDERSCORE_SIGN);
	}

	/**
	 * checks if variableName is used in a statement after the index of the write
	 * index
	 */
	public static boolean isVariableUsedInStatementAfterward(List<IToken> tokens, String variableName,
			int variableIndex) {
		// Starts one past the write so the written token itself never counts; the i - 1 lookup
		// therefore stays in range.
		for (int i = variableIndex + 1; i < tokens.size(); i++) {
			IToken preceedingToken = tokens.get(i - 1);
			IToken sameOtherVariableToken = tokens.get(i);
			// A preceding DOT marks a member access such as a.x, which is not a use of variable x.
			if (sameOtherVariableToken.getType().getTokenClass() == ETokenType.ETokenClass.IDENTIFIER
					&& sameOtherVariableToken.getText().equals(variableName)
					&& preceedingToken.getType() != ETokenType.DOT) {
				return true;
			}
		}
		return false;
	}
}
