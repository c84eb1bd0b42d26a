package eu.cqse.check.framework.shallowparser;

import java.util.ArrayList;
import java.util.List;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;

/**
 * Utility methods for searching token lists by token text.
 */
public class TokenStreamTextUtils {

	/** Index returned if nothing was found. */
	public static final int NOT_FOUND = -1;

	/** Returns the index of the first token with the given text, or -1. */
	public static int findFirst(List<IToken> tokens, String text) {
		return findFirst(tokens, 0, tokens.size(), text);
	}

	/** Returns the index of the first token in [startIndex, endIndex) with the given text, or -1. */
	public static int findFirst(List<IToken> tokens, int startIndex, int endIndex, String text) {
		// The range is clamped to the list. A negative start becomes 0, an end past the list
		// becomes its size, and an empty or inverted range gives -1.
		for (int i = Math.max(0, startIndex); i < Math.min(endIndex, tokens.size()); i++) {
			if (tokens.get(i).getText().equals(text)) {
				return i;
			}
		}
		return NOT_FOUND;
	}

	/** Returns the index of the first token whose text equals the given text ignoring case, or -1. */
	public static int findFirstCaseInsensitive(List<IToken> tokens, String text) {
		return findFirstCaseInsensitive(tokens, 0, tokens.size(), text);
	}

	/**
	 * Returns the index of the first token in [startIndex, endIndex) whose text equals the given text
	 * ignoring case, or -1.
	 */
	public static int findFirstCaseInsensitive(List<IToken> tokens, int startIndex, int endIndex, String text) {
		for (int i = Math.max(0, startIndex); i < Math.min(endIndex, tokens.size()); i++) {
			// Case is ignored whatever the language of the tokens.
			if (tokens.get(i).getText().equalsIgnoreCase(text)) {
				return i;
			}
		}
		return NOT_FOUND;
	}

	/** Returns the indices of all tokens with the given text. */
	public static List<Integer> findAll(List<IToken> tokens, String text) {
		List<Integer> result = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getText().equals(text)) {
				result.add(i);
			}
		}
		return result;
	}

	/**
	 * Returns whether the tokens starting at the given index have the given texts. The comparison
	 * ignores case if the language of the tokens is case insensitive.
	 */
	public static boolean hasSequence(List<IToken> tokens, int startIndex, String... texts) {
		// The whole sequence must fit, so a match cut off at the list end gives false. An empty
		// text array at a valid index gives true.
		if (startIndex < 0 || startIndex + texts.length > tokens.size()) {
			return false;
		}
		for (int i = 0; i < texts.length; i++) {
			IToken token = tokens.get(startIndex + i);
			// Case sensitivity is decided per token. Tokens without a language compare case
			// sensitively.
			boolean caseSensitive = token.getLanguage() == null || token.getLanguage().isCaseSensitive();
			// The && binds tighter than ||, so each half is one way for the texts to differ.
			if (caseSensitive && !token.getText().equals(texts[i])
					|| !caseSensitive && !token.getText().equalsIgnoreCase(texts[i])) {
				return false;
			}
		}
		return true;
	}

	/** Returns the texts of the tokens concatenated without separator. */
	public static String concatTokenTexts(List<IToken> tokens) {
		StringBuilder builder = new StringBuilder();
		for (IToken token : tokens) {
			builder.append(token.getText());
		}
		return builder.toString();
	}

	/**
	 * Returns the indices (at or after the start index) where a token of the given type starts a
	 * sequence of tokens with the given texts.
	 */
	public static List<Integer> findAllSequences(List<IToken> tokens, int startIndex, ETokenType firstType,
			String[] texts) {
		List<Integer> result = new ArrayList<>();
		// Candidates stop where too few tokens remain for the sequence. Overlapping matches are
		// all reported.
		for (int i = Math.max(0, startIndex); i + texts.length <= tokens.size(); i++) {
			if (tokens.get(i).getType() == firstType && hasSequence(tokens, i, texts)) {
				result.add(i);
			}
		}
		return result;
	}
}
