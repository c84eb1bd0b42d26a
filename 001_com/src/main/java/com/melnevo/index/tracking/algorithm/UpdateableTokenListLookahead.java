package com.melnevo.index.tracking.algorithm;

import eu.cqse.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ILookahead;
import org.solmerio.lib.commons.error.NeverThrownRuntimeException;

/**
 * Similar to {@link eu.cqse.check.framework.scanner.TokenListLookahead}, but allows updating the current index
 * position. This avoids multiple allocations of lookahead objects.
 */
public class UpdateableTokenListLookahead implements ILookahead<IToken, NeverThrownRuntimeException> {

	private final List<IToken> tokenList;
	private int currentIndex;

	/**
	 * Creates a new instance with the given token list and starting index.
	 */
	public UpdateableTokenListLookahead(List<IToken> tokens, int index) {
		tokenList = tokens;
		// Goes through the setter so the non-negative check also applies here.
		setCurrentIndex(index);
	}

	public void setCurrentIndex(int index) {
		// Only negative indices are rejected; an index past the end is allowed and then makes
		// lookahead return null.
		CCSMAssert.isFalse(index < 0, "Index must not be negative but was: " + index);
		currentIndex = index;
	}

	@Override
	public IToken lookahead(int lookahead) throws NeverThrownRuntimeException {
		CCSMAssert.isFalse(lookahead < 0, "Lookahead must not be negative but was: " + lookahead);
		int index = currentIndex + lookahead;
		// Positions beyond the list yield null instead of throwing.
		if (index >= tokenList.size()) {
			// Documentation states that we must return null
			return null;
		}
		return tokenList.get(index);
	}
}
