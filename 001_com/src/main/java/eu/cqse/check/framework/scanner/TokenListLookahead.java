package eu.cqse.check.framework.scanner;

import java.util.List;

import org.solmerio.lib.commons.collections.ILookahead;
import org.solmerio.lib.commons.error.NeverThrownRuntimeException;

/**
 * Lookahead on the token types of a token list, starting at a fixed index. Positions past the end
 * yield null.
 */
public class TokenListLookahead implements ILookahead<ETokenType, NeverThrownRuntimeException> {

	/** The tokens. */
	private final List<IToken> tokens;

	/** The start index. */
	private final int index;

	/** Constructor. */
	public TokenListLookahead(List<IToken> tokens, int index) {
		this.tokens = tokens;
		this.index = index;
	}

	/** {@inheritDoc} */
	@Override
	public ETokenType lookahead(int lookahead) {
		// The lookahead is relative to the start index and may be negative. Positions outside the
		// list, on either side, give null instead of an exception.
		int position = index + lookahead;
		if (position < 0 || position >= tokens.size()) {
			return null;
		}
		return tokens.get(position).getType();
	}
}
