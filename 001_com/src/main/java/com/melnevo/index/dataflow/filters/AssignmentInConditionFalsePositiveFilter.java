/*
 * Suppresses a finding when a node that has a condition also assigns the finding's variable within
 * its own tokens.
 */
package com.melnevo.index.dataflow.filters;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.util.tokens.TokenPattern;
import eu.cqse.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * If a cfg node contains a variable in the condition that gets assigned in the
 * expression of the node.
 */
public class AssignmentInConditionFalsePositiveFilter implements IFalsePositiveFilter {

	/**
	 * Captures an identifier directly before an EQ token as group 0; the look-behind skips member
	 * targets, so "a.x =" or "p->x =" never match.
	 */
	private static final TokenPattern ASSIGNMENT_PATTERN = new TokenPattern().notPrecededBy(ETokenType.DOT)
			.notPrecededBy(ETokenType.ARROW).sequence(ETokenType.IDENTIFIER).group(0).sequence(ETokenType.EQ);

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg,
			List<ShallowEntity> fileEntities, TokenElementInfo node) {
		if (statement.getCondition() == null) {
			return false;
		}

		// Scans all of the node's tokens, not only the condition: for "while ((x = read()) > 0)"
		// and variable x, group 0 is "x" and the finding is filtered.
		for (TokenPatternMatch match : ASSIGNMENT_PATTERN.findAll(statement.getTokens())) {
			if (match.groupString(0).equals(variable)) {
				return true;
			}
		}
		return false;
	}

}
