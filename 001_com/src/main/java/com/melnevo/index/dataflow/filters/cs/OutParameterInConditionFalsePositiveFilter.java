package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.util.tokens.TokenPattern;
import eu.cqse.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Possible false positives: Out parameters in a condition might be accessed in a statement
 * that isn't the condition (out parameter in a try-parse). Therefore, the false positive is filtered if we
 * encounter the out parameter in any node of the condition CFG.
 */
public class OutParameterInConditionFalsePositiveFilter implements IFalsePositiveFilter {

	/**
	 * Captures the identifier directly after "out" as group 0, and only when a comma or closing
	 * parenthesis follows, so member accesses like "out a.b" do not match.
	 */
	private static final TokenPattern OUT_PARAMETER_PATTERN =
			/* Example statement: (out int.TryParse(out someVar, out anotherVar))
			 *                                    ^          ^         ^
			 *                                    |          |         |
			 *                            ETokenType.OUT     |        COMMA
			 *                                               |
			 *                                        ETokenType.IDENTIFIER
			 */
			new TokenPattern().sequence(ETokenType.OUT)
					.sequence(ETokenType.IDENTIFIER).group(0)
					.alternative(ETokenType.COMMA, ETokenType.RPAREN);

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
							  List<ShallowEntity> fileEntities, TokenElementInfo node) {
		// Only condition nodes are considered; any other statement is never filtered here.
		if (statement.getCondition() == null) {
			return false;
		}
		// Matches on the condition's whole token list, so an out argument anywhere in the
		// condition suppresses the finding for that variable.
		for (TokenPatternMatch match : OUT_PARAMETER_PATTERN.findAll(statement.getTokens())) {
			if (match.groupString(0).equals(variable)) {
				return true;
			}
		}
		return false;
	}
}
