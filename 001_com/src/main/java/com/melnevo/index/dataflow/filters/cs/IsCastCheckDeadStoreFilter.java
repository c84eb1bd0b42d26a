/*
 * Filters findings on variables declared by C# "is" pattern checks such as "o is Foo f". The
 * pattern captures the identifier after "is" and an optional type token. For the first capture
 * equal to the variable, a discard is filtered outright. Otherwise FalsePositiveFilterUtils
 * decides whether the variable is used later in the same statement.
 */
package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.FalsePositiveFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.util.tokens.TokenPattern;
import eu.cqse.check.framework.util.tokens.TokenPatternMatch;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

public class IsCastCheckDeadStoreFilter implements IFalsePositiveFilter {

	/**
	 * In "o is string s" group 0 is s; the type may be a keyword or an identifier.
	 */
	private static final TokenPattern IS_CAST_CHECK_PATTERN = new TokenPattern().sequence(ETokenType.IS)
			.optional(EnumSet.of(ETokenType.ETokenClass.IDENTIFIER, ETokenType.ETokenClass.KEYWORD))
			.sequence(ETokenType.ETokenClass.IDENTIFIER)
			.group(0);

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		List<IToken> tokens = statement.getTokens();

		// find "is" cast checks that declare the variable and filter if it is a
		// discard or used later in the same statement
		List<TokenPatternMatch> matches = IS_CAST_CHECK_PATTERN.findAll(tokens);
		// Only the first match naming the variable decides; the loop returns on it.
		for (TokenPatternMatch match : matches) {
			if (!match.groupString(0)
					.equals(variable)) {
				continue;
			}

			// A discard, as judged by FalsePositiveFilterUtils.isUnderscoreDiscard, is filtered
			// whatever follows.
			if (match.groupString(0)
					.equals(variable) && FalsePositiveFilterUtils.isUnderscoreDiscard(variable)) {
				return true;
			}

			// The token index of the captured name is passed, so only later uses count; "o is Foo
			// f && f.Ok" would be filtered.
			return FalsePositiveFilterUtils.isVariableUsedInStatementAfterward(tokens, variable,
					match.groupIndices(0)
							.get(0));
		}

		return false;
	}
}
