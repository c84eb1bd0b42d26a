package com.melnevo.index.code_change.refactoring_detection;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.typetracker.ScopedTypeLookup;
import eu.cqse.check.framework.typetracker.TypedVariable;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;

/**
 * Offers iteration over two related lists of tokens.
 * 
 * Contains TypeAwareTokenListIterators for both lists.
 */
public class ParallelTokenListIterator {

	private final TypeAwareTokenListIterator oldTokenListIterator;

	private final TypeAwareTokenListIterator newTokenListIterator;

	public ParallelTokenListIterator(List<IToken> oldTokens, ScopedTypeLookup oldTypeLookup, List<IToken> newTokens,
			ScopedTypeLookup newTypeLookup) {
		oldTokenListIterator = new TypeAwareTokenListIterator(oldTokens, oldTypeLookup);
		newTokenListIterator = new TypeAwareTokenListIterator(newTokens, newTypeLookup);
	}

	/** Returns TypeAwareTokenListIterator for old token list */
	public TypeAwareTokenListIterator getOldTokenListIterator() {
		return oldTokenListIterator;
	}

	/** Returns TypeAwareTokenListIterator for new token list */
	public TypeAwareTokenListIterator getNewTokenListIterator() {
		return newTokenListIterator;
	}

	/** Resets both iterators */
	public void reset() {
		oldTokenListIterator.setTokenPos(0);
		newTokenListIterator.setTokenPos(0);
	}

	/** Returns true if neither end was reached after performing next() */
	public boolean next() {
		// Both sides advance together and never move past the end of the shorter list.
		if (hasMoreTokens()) {
			oldTokenListIterator.incTokenPos(1);
			newTokenListIterator.incTokenPos(1);
		}

		return hasMoreTokens();
	}

	/** Returns the token string of the old program */
	public String getOldTokenText() {
		return oldTokenListIterator.getCurrentToken().getText();
	}

	/** Returns the token string of the new program */
	public String getNewTokenText() {
		return newTokenListIterator.getCurrentToken().getText();
	}

	/**
	 * Returns true if the new token is of one of the given types and the old token has the same type as the new token.
	 */
	public boolean bothAreAnyOfType(EnumSet<ETokenType> tokenTypes) {
		// The type set is checked on the new token only. The old token must then have exactly the
		// same type.
		return newTokenListIterator.isOfAnyType(0, tokenTypes)
				&& oldTokenListIterator.getCurrentToken().getType() == newTokenListIterator.getCurrentToken().getType();
	}

	/** Returns true if old token and new token match the subsequent tokens in the given sequence */
	public boolean bothMatchTypeSequence(int offset, ETokenType... tokenTypes) {
		return oldTokenListIterator.isOfType(offset, tokenTypes) && newTokenListIterator.isOfType(offset, tokenTypes);
	}

	/** Returns true if old token and new token match the pattern */
	public boolean bothMatchTypePattern(int offset, TokenTypePattern pattern) {
		return oldTokenListIterator.matchesFollowing(offset, pattern)
				&& newTokenListIterator.matchesFollowing(offset, pattern);
	}

	/** Returns true if both token lists have not ended yet */
	public boolean hasMoreTokens() {
		return oldTokenListIterator.hasCurrentToken() && newTokenListIterator.hasCurrentToken();
	}

	/** Returns type information for old program */
	public TypedVariable getOldTypeInfo(String variableName) {
		return oldTokenListIterator.getTypeInfo(variableName);
	}

	/** Returns type information about the specified variable in the new program */
	public TypedVariable getNewTypeInfo(String variableName) {
		return newTokenListIterator.getTypeInfo(variableName);
	}

	/** Checks whether the old and new token have equal names and types */
	public boolean tokenNameAndTypesEqual() {
		return oldTokenListIterator.currentTokenNameAndTypesEqual(newTokenListIterator);
	}

	/** Returns true if both token list ends have been reached. */
	public boolean bothEndsReached() {
		return !oldTokenListIterator.hasCurrentToken() && !newTokenListIterator.hasCurrentToken();
	}

	/**
	 * Checks whether the token list of old program starting at current position contains the given sublist. If true,
	 * old token position is moved accordingly.
	 */
	public boolean oldEquals(List<IToken> sublist) {
		boolean contains = oldTokenListIterator.isSublist(sublist);
		if (contains) {
			// The position moves by size minus one, so the iterator stays on the last matched
			// token. The caller's following next() then steps past it.
			oldTokenListIterator.incTokenPos(sublist.size() - 1);
		}
		return contains;
	}

	/**
	 * Checks whether the token list of new program starting at current position contains the given sublist. If true,
	 * new token position is moved accordingly.
	 */
	public boolean newEquals(List<IToken> sublist) {
		boolean contains = newTokenListIterator.isSublist(sublist);
		if (contains) {
			// The iterator stays on the last token of the sublist, as in oldEquals.
			newTokenListIterator.incTokenPos(sublist.size() - 1);
		}
		return contains;
	}

	/**
	 * Returns true if one of the patterns match. The other pattern has to match the other previous tokens (in any
	 * order). Advances iterator until the end of the matching pattern.
	 */
	public boolean skipIfMatchesInAnyDirection(TokenTypePattern tokenTypePattern1, TokenTypePattern tokenTypePattern2) {
		// All four matches are computed before either iterator moves, so skipping on one side
		// cannot change the result for the other.
		boolean oldMatchesPattern1 = oldTokenListIterator.matchesFollowing(tokenTypePattern1);
		boolean oldMatchesPattern2 = oldTokenListIterator.matchesFollowing(tokenTypePattern2);

		boolean newMatchesPattern1 = newTokenListIterator.matchesFollowing(tokenTypePattern1);
		boolean newMatchesPattern2 = newTokenListIterator.matchesFollowing(tokenTypePattern2);

		// A skip happens only when the two sides match different patterns, crosswise. If both
		// sides match the same pattern, false is returned.
		if (oldMatchesPattern1 && newMatchesPattern2) {
			oldTokenListIterator.skip(tokenTypePattern1);
			newTokenListIterator.skip(tokenTypePattern2);
			return true;
		} else if (oldMatchesPattern2 && newMatchesPattern1) {
			oldTokenListIterator.skip(tokenTypePattern2);
			newTokenListIterator.skip(tokenTypePattern1);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true if the sequence matches in only one of the two token lists. Advances that iterator past the
	 * sequence.
	 */
	public boolean skipIfMatchesInAnyDirection(ETokenType... sequence) {
		boolean oldMatchesPattern1 = oldTokenListIterator.isOfType(0, sequence);
		boolean newMatchesPattern1 = newTokenListIterator.isOfType(0, sequence);

		// If both sides or neither side match, nothing moves. Here, unlike oldEquals, the iterator
		// moves past the whole sequence.
		if (oldMatchesPattern1 && !newMatchesPattern1) {
			oldTokenListIterator.incTokenPos(sequence.length);
			return true;
		} else if (!oldMatchesPattern1 && newMatchesPattern1) {
			newTokenListIterator.incTokenPos(sequence.length);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return oldTokenListIterator + "\n" + newTokenListIterator;
	}

	/** Skips the next token if it matches one of the specified types. Returns true if a token was skipped. */
	public boolean skipFirstIfTypeAnyOf(EnumSet<ETokenType> tokenTypes) {
		boolean skipped = false;
		boolean oldMatchesPattern = oldTokenListIterator.isOfAnyType(0, tokenTypes);
		boolean newMatchesPattern = newTokenListIterator.isOfAnyType(0, tokenTypes);

		// Each side is skipped on its own, so a token present in only one list is consumed there
		// alone.
		if (oldMatchesPattern) {
			oldTokenListIterator.incTokenPos(1);
			skipped = true;
		}

		if (newMatchesPattern) {
			newTokenListIterator.incTokenPos(1);
			skipped = true;
		}
		return skipped;
	}

}
