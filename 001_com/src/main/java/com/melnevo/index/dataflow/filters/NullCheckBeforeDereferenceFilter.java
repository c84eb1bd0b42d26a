package com.melnevo.index.dataflow.filters;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.TokenStreamTextUtils;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.util.tokens.TokenPattern;
import eu.cqse.check.framework.util.tokens.TokenPatternMatch;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.controlflowgraph.Condition;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.cpp.CDataflowUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Filters variables with write if a write to this variable has only been NULL
 * checked before.
 */
public class NullCheckBeforeDereferenceFilter implements IFalsePositiveFilter {

	/** ETokenTypes not allowed before or after a variable in a NULL pattern. */
	private static final EnumSet<ETokenType> NOT_ALLOWED_AROUND_VARIABLE = EnumSet.of(ETokenType.DOT,
			ETokenType.ARROWSTAR);

	/** Null check patterns; group 0 is the checked variable. */
	private static final TokenPattern GENERAL_NULL_CHECK_PATTERNS = new TokenPattern()
			.alternative(
					// if (x != NULL) { /* Something */ }
					new TokenPattern().notPrecededBy(NOT_ALLOWED_AROUND_VARIABLE)
							.sequence(ETokenType.ETokenClass.IDENTIFIER).group(0)
							.alternative(ETokenType.NEQ,
									ETokenType.EQ,
									ETokenType.EQEQ,
									ETokenType.NOTEQ,
									ETokenType.NOTEQEQ,
									ETokenType.EQEQEQ)
							.sequence(CDataflowUtils.NULL_VALUE_PATTERN),
					// if (NULL != x) { /* Something */ }
					new TokenPattern().sequence(CDataflowUtils.NULL_VALUE_PATTERN)
							.alternative(ETokenType.NEQ, ETokenType.EQ, ETokenType.EQEQ, ETokenType.NOTEQ,
									ETokenType.NOTEQEQ, ETokenType.EQEQEQ)
							.sequence(ETokenType.ETokenClass.IDENTIFIER)
							.group(0)
							.notFollowedBy(NOT_ALLOWED_AROUND_VARIABLE),
					new TokenPattern().sequence(ETokenType.ETokenClass.IDENTIFIER).group(0)
							.sequence(ETokenType.QUESTION));

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg,
			List<ShallowEntity> fileEntities, TokenElementInfo node) {
		// Either a null check the condition records, or a null-check pattern in the statement's
		// own tokens, suffices.
		return hasConditionNullCheck(statement.getCondition(), variable)
				|| hasExpressionNullCheck(statement.getTokens(), variable);
	}

	/**
	 * Returns true if the given condition checks the variable for null.
	 */
	private static boolean hasConditionNullCheck(Condition condition, String variableName) {
		// Statements without a condition cannot carry a condition null check.
		if (condition == null) {
			return false;
		}

		for (String variable : condition.getNullCheckedVariables()) {
			if (variable.equals(variableName)) {
				return true;
			}
		}

		return false;

	}

	/**
	 * Returns true if the write happens in an expression with a variable which is
	 * null checked and dereferenced, e.g. "a = a.b + 1".
	 */
	private static boolean hasExpressionNullCheck(List<IToken> tokens, String variableName) {
		// the first token of the variable
		int variableTokenIndex = TokenStreamTextUtils.findFirst(tokens, variableName);

		// if there is no first token the variables does not exist
		if (variableTokenIndex == TokenStreamTextUtils.NOT_FOUND) {
			// A variable absent from the tokens cannot take part in a null-check pattern.
			return false;
		}

		// All null-check forms are collected first; only those whose group 0 holds this variable's
		// first occurrence count.
		List<TokenPatternMatch> matches = GENERAL_NULL_CHECK_PATTERNS.findAll(tokens);

		// search for the first match of this variable within the null check patterns
		for (TokenPatternMatch match : matches) {
			// Group 0 is the checked identifier in each alternative of the pattern.
			List<IToken> matchedTokens = match.groupTokens(0);
			int matchedTokenIndex = TokenStreamTextUtils.findFirst(matchedTokens, variableName);

			// if first tokens are equal and vars match we found a matching pattern
			if (matchedTokenIndex != TokenStreamTextUtils.NOT_FOUND
					&& tokens.get(variableTokenIndex).equals(matchedTokens.get(matchedTokenIndex))) {
				return true;
			}
		}

		// pattern was not found
		return false;
	}
}
