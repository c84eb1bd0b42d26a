package com.melnevo.index.tracking.algorithm;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IStatementOracle;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.scanner.TokenListLookahead;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.ILookahead;
import org.solmerio.lib.commons.collections.IdentityHashSet;

/**
 * An {@link IStatementOracle} that decorates another {@link IStatementOracle} and uses tokens which are determined to
 * be end-of-statement tokens using a shallow-parsed statement tree.
 */
public class ShallowParserStatementOracle implements IStatementOracle {

	/**
	 * The set of tokens for which {@link #isEndOfStatementToken(ETokenType, ILookahead)} could be true.
	 */
	private final Set<IToken> statementEndTokens = new IdentityHashSet<>();

	/** The decorated {@link IStatementOracle}. */
	private final IStatementOracle innerOracle;

	/** Whether the next token fed to this {@link IStatementOracle} is an end-of-statement token or not. */
	private boolean nextIsEndOfStatement = false;

	/**
	 * @param entities    the entire tree of {@link ShallowEntity}s retrieved from the shallow parser
	 * @param innerOracle the decorated statement oracle
	 */
	public ShallowParserStatementOracle(List<ShallowEntity> entities, IStatementOracle innerOracle) {
		// Stateful: the flag set while answering one token is consumed by the next call, so an
		// instance serves a single in-order pass over one token list.
		this.innerOracle = innerOracle;
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(entities)) {
			List<IToken> tokens = entity.includedTokens();
			int last = tokens.size() - 1;
			// if the entity has children, only the tokens before the first child can end the entity's own statement
			if (!entity.getChildren().isEmpty()) {
				int firstChildStartIndex = entity.getChildren().get(0).getStartTokenIndex();
				// Relative index of the last token before the first child; e.g. entity starting at
				// token 10 with first child at 14 gives 14 - 10 - 1 = 3. A child starting right at
				// the entity start gives -1, so nothing is marked.
				int tokensToFirstChild = firstChildStartIndex - entity.getStartTokenIndex() - 1;
				last = Math.min(tokensToFirstChild, last);
			}
			// If the last token is already a terminator for the inner oracle, the token before it
			// is marked instead, so that terminator is also reported through the flag.
			if (last >= 0 && isEndOfStatementToken(tokens, last)) {
				last -= 1;
			}
			if (last >= 0) {
				statementEndTokens.add(tokens.get(last));
			}
		}
	}

	private boolean isEndOfStatementToken(List<IToken> tokens, int index) {
		return innerOracle.isEndOfStatementTokenType(tokens.get(index).getType(),
				new TokenListLookahead(tokens, index));
	}

	@Override
	public <X extends Exception> boolean isEndOfStatementToken(ETokenType tokenType, ILookahead<IToken, X> tokens) throws X {
		// The flag applies to exactly one following call and is cleared here.
		if (nextIsEndOfStatement) {
			nextIsEndOfStatement = false;
			return true;
		}
		// Identity lookup: only the very token objects collected in the constructor match, not
		// tokens with equal text.
		if (statementEndTokens.contains(tokens.lookahead(0))) {
			nextIsEndOfStatement = true;
		}
		return innerOracle.isEndOfStatementToken(tokenType, tokens);
	}

	@Override
	public <X extends Exception> boolean isEndOfStatementTokenType(ETokenType tokenType, ILookahead<ETokenType, X> tokens) {
		// Only the token-based query is supported; the constructor uses the inner oracle's
		// type-based query directly.
		throw new UnsupportedOperationException("This method is not supported by this implementation");
	}
}
