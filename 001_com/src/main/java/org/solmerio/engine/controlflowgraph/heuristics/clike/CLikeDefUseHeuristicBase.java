package org.solmerio.engine.controlflowgraph.heuristics.clike;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.util.tokens.TokenPattern;

/**
 * Base of the def-use heuristics of C-like languages (C, C++, C#, Java): token patterns that
 * recognize statements that modify a variable based on its own value.
 */
public abstract class CLikeDefUseHeuristicBase {

	/** The operators that modify a variable based on its own value ("+=", "++", ...). */
	private static final ETokenType[] SELF_MODIFICATION_OPERATORS = { ETokenType.PLUSEQ, ETokenType.MINUSEQ,
			ETokenType.MULTEQ, ETokenType.DIVEQ, ETokenType.MODEQ, ETokenType.ANDEQ, ETokenType.OREQ,
			ETokenType.XOREQ, ETokenType.LSHIFTEQ, ETokenType.RSHIFTEQ, ETokenType.URSHIFTEQ, ETokenType.PLUSPLUS,
			ETokenType.MINUSMINUS };

	/** Matches a prefix increment or decrement ("++x", "--x"); group 0 is the variable. */
	public static final TokenPattern PREFIX_SELF_MODIFICATION_PATTERN = new TokenPattern()
			.alternative(ETokenType.PLUSPLUS, ETokenType.MINUSMINUS).sequence(ETokenType.IDENTIFIER).group(0);

	/**
	 * Matches a self modification of a variable, prefix ("++x") or postfix ("x++", "x += 2");
	 * group 0 is the variable.
	 */
	public static final TokenPattern SELF_MODIFICATION_PATTERN = new TokenPattern().alternative(
			new TokenPattern().sequence(ETokenType.IDENTIFIER).group(0).sequence((Object) SELF_MODIFICATION_OPERATORS),
			PREFIX_SELF_MODIFICATION_PATTERN);
}
