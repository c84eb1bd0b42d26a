package eu.cqse.check.framework.scanner;

import org.solmerio.lib.commons.collections.ILookahead;

/**
 * Decides which tokens end a statement of a language.
 */
public interface IStatementOracle {

	/**
	 * Returns whether a token of the given type ends a statement. The lookahead starts at that token
	 * (lookahead(0) is the token itself).
	 */
	<X extends Exception> boolean isEndOfStatementToken(ETokenType tokenType, ILookahead<IToken, X> tokens) throws X;

	/**
	 * Returns whether a token of the given type ends a statement, judged from the token types only.
	 * The lookahead starts at that token.
	 */
	<X extends Exception> boolean isEndOfStatementTokenType(ETokenType tokenType, ILookahead<ETokenType, X> tokens)
			throws X;
}
