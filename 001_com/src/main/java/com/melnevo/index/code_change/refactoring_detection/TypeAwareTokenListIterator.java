package com.melnevo.index.code_change.refactoring_detection;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;
import eu.cqse.check.framework.typetracker.ScopedTypeLookup;
import eu.cqse.check.framework.typetracker.TypedVariable;
import eu.cqse.check.framework.util.tokens.TokenUtils;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.sourcecode.pattern.EnumPatternMatcher;
import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Iterates over a list of tokens, while taking type information into account. */
public class TypeAwareTokenListIterator {

	/** The tokens to iterate over. */
	private List<IToken> tokens;

	/** The current position of the iterator. */
	private int tokenPos = 0;

	/** The variable type lookup. */
	private final ScopedTypeLookup typeLookup;

	/** Constructor. */
	public TypeAwareTokenListIterator(List<IToken> tokens, ScopedTypeLookup typeLookup) {
		this.tokens = tokens;
		this.typeLookup = typeLookup;
	}

	/** Returns the current token. Fails an assertion if there is no current token. */
	public IToken getCurrentToken() {
		return getToken(tokenPos);
	}

	/** Returns the token at the given position. */
	public IToken getToken(int index) throws AssertionError {
		CCSMAssert.isTrue(index >= 0 && index < tokens.size(), "Token position is out of bounds!");
		return tokens.get(index);
	}

	/** Returns whether the tokens starting at the given offset have the given type sequence. */
	public boolean isOfType(int offset, ETokenType... tokenTypes) {
		// The offset is relative to the current position and may be negative.
		return TokenStreamUtils.hasTokenTypeSequence(tokens, tokenPos + offset, tokenTypes);
	}

	/**
	 * Returns whether the token at the given offset has any of the given types.
	 */
	public boolean isOfAnyType(int offset, EnumSet<ETokenType> tokenTypes) {
		// Unlike isOfType, an out-of-range offset fails the assertion instead of returning false.
		return tokenTypes.contains(getToken(tokenPos + offset).getType());
	}

	/** Returns whether this has a current token. */
	public boolean hasCurrentToken() {
		return tokenPos < tokens.size();
	}

	/**
	 * Get the type information for the variable with the given name, or null if
	 * there is no type lookup.
	 */
	public TypedVariable getTypeInfo(String variableName) {
		if (typeLookup == null) {
			return null;
		}
		return typeLookup.getTypeInfo(variableName);
	}

	/** Returns whether the given token list is a sublist starting at the current token. */
	public boolean isSublist(List<IToken> sublist) {
		int endIndex = tokenPos + sublist.size();
		// The end index may equal the list size, so a sublist that ends exactly at the last token
		// can still match.
		if (endIndex < 0 || endIndex > tokens.size()) {
			return false;
		}

		for (int j = 0; j < sublist.size(); j++) {
			if (!tokenNameAndTypesEqual(sublist.get(j), tokens.get(tokenPos + j))) {
				return false;
			}
		}
		return true;
	}

	/** Returns whether the given pattern matches the following tokens at the given offset. */
	public boolean matchesFollowing(int offset, TokenTypePattern tokenTypePattern) {
		int offsetTokenPos = tokenPos + offset;
		if (offsetTokenPos < 0 || offsetTokenPos >= tokens.size()) {
			return false;
		}

		// The pattern must match at the offset position (lookingAt), not anywhere later.
		List<IToken> subList = tokens.subList(offsetTokenPos, tokens.size());
		return tokenTypePattern.matcher(subList).lookingAt();
	}

	/** Returns whether the given pattern matches the following tokens. */
	public boolean matchesFollowing(TokenTypePattern tokenTypePattern) {
		return matchesFollowing(0, tokenTypePattern);
	}

	/** Skips a part matching the given pattern. */
	public void skip(TokenTypePattern tokenTypePattern) {
		List<IToken> subList = tokens.subList(tokenPos, tokens.size());
		EnumPatternMatcher matcher = tokenTypePattern.matcher(subList);
		if (matcher.lookingAt()) {
			// matcher.end() is relative to the sublist, which starts at tokenPos, so it serves
			// directly as the increment.
			incTokenPos(matcher.end());
		}
	}

	/** Skips tokens of the given token type. Returns whether tokens have been skipped. */
	public boolean skipTokens(EnumSet<ETokenType> ignoredTokenTypes) {
		boolean hasSkipped = false;
		// hasCurrentToken is checked first, so the assertion inside isOfAnyType is not hit at the
		// list end.
		while (hasCurrentToken() && isOfAnyType(0, ignoredTokenTypes)) {
			incTokenPos(1);
			hasSkipped = true;
		}
		return hasSkipped;
	}

	/**
	 * Check if the tokens are equal, dependent on the contained language. If the language is case-insensitive, the texts
	 * are compared with {@link String#equalsIgnoreCase}, otherwise simply {@link String#equals}.
	 */
	private static boolean tokenNameAndTypesEqual(IToken token1, IToken token2) {
		if (token1.getType() != token2.getType()) {
			return false;
		}

		// Some token types compare case-sensitively even in case-insensitive languages. Only the
		// first token's language decides the rule.
		if (!token1.getLanguage().isCaseSensitive()
				&& !TokenUtils.ALWAYS_CASE_SENSITIVE_TOKEN_TYPES.contains(token1.getType())) {
			return token1.getText().equalsIgnoreCase(token2.getText());
		}
		return token1.getText().equals(token2.getText());
	}

	/**
	 * Checks whether the token at the current position of this iterator is equal to the token at the current position of
	 * the given other token iterator.
	 */
	public boolean currentTokenNameAndTypesEqual(TypeAwareTokenListIterator other) {
		return tokenNameAndTypesEqual(getCurrentToken(), other.getCurrentToken());
	}

	@Override
	public String toString() {
		String text = "";
		// Shows up to 10 tokens before the current one and 9 after it, with the current token
		// marked by >> <<.
		int start = Math.max(tokenPos - 10, 0);
		int end = Math.min(tokenPos + 10, tokens.size());
		for (int i = start; i < end; i++) {
			if (i == tokenPos) {
				text += " >>" + tokens.get(i).getText() + "<<";
			} else {
				text += " " + tokens.get(i).getText();
			}
		}
		return text;
	}

	/** Get current token position. */
	public int getTokenPos() {
		return tokenPos;
	}

	/** Increment current token position by the given offset. */
	public void incTokenPos(int offset) {
		this.tokenPos += offset;
	}

	/** Set token position. */
	public void setTokenPos(int tokenPos) {
		this.tokenPos = tokenPos;
	}

	/** Get size of token list. */
	public int size() {
		return tokens.size();
	}

}
