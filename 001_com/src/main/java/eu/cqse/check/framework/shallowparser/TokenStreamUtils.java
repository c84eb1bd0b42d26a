package eu.cqse.check.framework.shallowparser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;

/**
 * Utility methods for searching token lists by token type.
 */
public class TokenStreamUtils {

	/** Index returned if nothing was found. */
	public static final int NOT_FOUND = -1;

	/** Returns whether the tokens start with tokens of the given types. */
	public static boolean startsWith(List<IToken> tokens, ETokenType... types) {
		return hasTokenTypeSequence(tokens, 0, types);
	}

	/**
	 * Returns whether the tokens starting at the given index have the given types. Returns false if
	 * the index is out of range.
	 */
	public static boolean hasTokenTypeSequence(List<IToken> tokens, int startIndex, ETokenType... types) {
		// An empty type array gives true for any index from 0 up to the list size.
		if (startIndex < 0 || startIndex + types.length > tokens.size()) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (tokens.get(startIndex + i).getType() != types[i]) {
				return false;
			}
		}
		return true;
	}

	/** Same as {@link #hasTokenTypeSequence(List, int, ETokenType...)}. */
	public static boolean tokenTypesAt(List<IToken> tokens, int startIndex, ETokenType... types) {
		return hasTokenTypeSequence(tokens, startIndex, types);
	}

	/** Returns whether the token types are exactly the given types (same length and order). */
	public static boolean hasTypes(List<IToken> tokens, ETokenType[] types) {
		// The length check makes this an exact match rather than a prefix match.
		return tokens.size() == types.length && hasTokenTypeSequence(tokens, 0, types);
	}

	/**
	 * Returns the index of the first token at or after the start index where the type sequence
	 * starts, or -1.
	 */
	public static int firstTokenOfTypeSequence(List<IToken> tokens, int startIndex, ETokenType... types) {
		return firstTokenOfTypeSequence(tokens, startIndex, tokens.size(), types);
	}

	/**
	 * Returns the index of the first token in [startIndex, endIndex) where the type sequence starts
	 * (the sequence must lie within the range), or -1.
	 */
	public static int firstTokenOfTypeSequence(List<IToken> tokens, int startIndex, int endIndex,
			ETokenType... types) {
		// The sequence must end before endIndex. With two types and endIndex 5, the last candidate
		// start is 3.
		int end = Math.min(endIndex, tokens.size());
		for (int i = Math.max(0, startIndex); i + types.length <= end; i++) {
			if (hasTokenTypeSequence(tokens, i, types)) {
				return i;
			}
		}
		return NOT_FOUND;
	}

	/** Returns all indices at or after the start index where the type sequence starts. */
	public static List<Integer> firstTokenOfTypeSequences(List<IToken> tokens, int startIndex, ETokenType... types) {
		// This returns every start index, not only the first.
		return allStartingIndicesOfTypeSequence(tokens, startIndex, tokens.size(), types);
	}

	/** Returns all indices in [startIndex, endIndex) where the type sequence starts. */
	public static List<Integer> allStartingIndicesOfTypeSequence(List<IToken> tokens, int startIndex, int endIndex,
			ETokenType... types) {
		List<Integer> result = new ArrayList<>();
		int end = Math.min(endIndex, tokens.size());
		// Overlapping starts are all reported: types A A on tokens A A A give 0 and 1.
		for (int i = Math.max(0, startIndex); i + types.length <= end; i++) {
			if (hasTokenTypeSequence(tokens, i, types)) {
				result.add(i);
			}
		}
		return result;
	}

	/** Returns the index of the first token of one of the given types, or -1. */
	public static int firstTokenOfType(List<IToken> tokens, ETokenType... types) {
		return firstTokenOfType(tokens, 0, types);
	}

	/** Returns the index of the first token at or after the start index of one of the types, or -1. */
	public static int firstTokenOfType(List<IToken> tokens, int startIndex, ETokenType... types) {
		// An empty type array matches nothing and gives -1.
		List<ETokenType> typeList = Arrays.asList(types);
		for (int i = Math.max(0, startIndex); i < tokens.size(); i++) {
			if (typeList.contains(tokens.get(i).getType())) {
				return i;
			}
		}
		return NOT_FOUND;
	}


	/** Returns the indices of all tokens whose type is in the given set. */
	public static List<Integer> findAll(List<IToken> tokens, Set<ETokenType> types) {
		List<Integer> result = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			if (types.contains(tokens.get(i).getType())) {
				result.add(i);
			}
		}
		return result;
	}

	/**
	 * Returns the index of the first token at or after the start index that has one of the given
	 * types and is not nested in a pair of the given opening/closing types, or -1. The opening and
	 * closing lists are matched by position.
	 */
	public static int findFirstTopLevel(List<IToken> tokens, int startIndex, Set<ETokenType> types,
			List<ETokenType> openingTypes, List<ETokenType> closingTypes) {
		int depth = 0;
		for (int i = Math.max(0, startIndex); i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			// The match test comes before the depth update. An opening or closing type that is
			// also searched for is therefore returned when it sits at depth 0.
			if (depth == 0 && types.contains(type)) {
				return i;
			}
			// Any opening type raises the depth and any closing type lowers it, whatever their
			// kinds.
			if (openingTypes.contains(type)) {
				depth++;
			} else if (closingTypes.contains(type)) {
				depth--;
				// A closer that leaves the group where the search started ends the search. Matches
				// after that group are not reported.
				if (depth < 0) {
					return NOT_FOUND;
				}
			}
		}
		return NOT_FOUND;
	}

	/** Returns whether any token has one of the given types. */
	public static boolean containsAny(List<IToken> tokens, ETokenType... types) {
		return firstTokenOfType(tokens, types) != NOT_FOUND;
	}



	/** Returns the number of tokens of the given type. */
	public static int count(List<IToken> tokens, ETokenType type) {
		int count = 0;
		for (IToken token : tokens) {
			if (token.getType() == type) {
				count++;
			}
		}
		return count;
	}

	/** Returns the language of the tokens (that of the first token) or null for an empty list. */
	public static ELanguage getLanguage(List<IToken> tokens) {
		if (tokens.isEmpty()) {
			return null;
		}
		// Only the first token decides; later tokens may have another language.
		return tokens.get(0).getLanguage();
	}

	/** Returns the tokens that lie in the same line as the token at the given index. */
	public static List<IToken> getTokensInSameLine(List<IToken> tokens, int index) {
		List<IToken> result = new ArrayList<>();
		if (index < 0 || index >= tokens.size()) {
			return result;
		}
		int line = tokens.get(index).getLineNumber();
		int start = index;
		// Only the contiguous run of tokens with the same start line is collected. A multi-line
		// token belongs to the line it starts on.
		while (start > 0 && tokens.get(start - 1).getLineNumber() == line) {
			start--;
		}
		for (int i = start; i < tokens.size() && tokens.get(i).getLineNumber() == line; i++) {
			result.add(tokens.get(i));
		}
		return result;
	}

	/** Returns the index of the token starting at the given offset, or -1. */
	public static int indexOfByOffset(List<IToken> tokens, int offset) {
		int low = 0;
		int high = tokens.size() - 1;
		// The binary search assumes the list is sorted by offset. With several tokens at one
		// offset it may return any of them.
		while (low <= high) {
			// The unsigned shift keeps the midpoint right even if low + high overflows.
			int middle = (low + high) >>> 1;
			int middleOffset = tokens.get(middle).getOffset();
			if (middleOffset < offset) {
				low = middle + 1;
			} else if (middleOffset > offset) {
				high = middle - 1;
			} else {
				return middle;
			}
		}
		// fall back to a linear search for unsorted lists
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getOffset() == offset) {
				return i;
			}
		}
		return NOT_FOUND;
	}

	/** Returns the tokens without the last token if it is of the given type. */
	public static List<IToken> removeAtEnd(List<IToken> tokens, ETokenType type) {
		if (!tokens.isEmpty() && tokens.get(tokens.size() - 1).getType() == type) {
			// The result is a subList view backed by the input, so changes to either list show in
			// the other.
			return tokens.subList(0, tokens.size() - 1);
		}
		return tokens;
	}

	/** Returns the tokens without the first token if it is of the given type. */
	public static List<IToken> removeAtFront(List<IToken> tokens, ETokenType type) {
		if (!tokens.isEmpty() && tokens.get(0).getType() == type) {
			// This is a view of the input as well, not a copy.
			return tokens.subList(1, tokens.size());
		}
		return tokens;
	}

	/** Splits the tokens at the tokens of the given type (which are dropped). */
	public static List<List<IToken>> split(List<IToken> tokens, ETokenType separator) {
		List<List<IToken>> result = new ArrayList<>();
		int start = 0;
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == separator) {
				result.add(tokens.subList(start, i));
				start = i + 1;
			}
		}
		// The last segment is always added, so n separators give n + 1 segments. Empty input gives
		// one empty list, and "a , b ," gives [a], [b], []. The segments are views of the input.
		result.add(tokens.subList(start, tokens.size()));
		return result;
	}

	/**
	 * Returns the tokens between the opening token at the start index and its matching closing token
	 * (both excluded). If the start token is not an opening token, the tokens up to the matching
	 * closing token are returned. Unclosed groups reach to the end.
	 */
	public static List<IToken> tokensBetweenWithNesting(List<IToken> tokens, int startIndex, ETokenType open,
			ETokenType close) {
		// Out-of-range indices give an empty, modifiable list.
		if (startIndex < 0 || startIndex >= tokens.size()) {
			return new ArrayList<>();
		}
		int first = startIndex;
		if (tokens.get(startIndex).getType() == open) {
			first = startIndex + 1;
		}
		// The depth starts at 1, as if the opener had been seen. If the start token is not an
		// opener, it is included and the first unmatched closer ends the result. "( a ( b ) ) c"
		// from 0 gives "a ( b )".
		int depth = 1;
		for (int i = first; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == open) {
				depth++;
			} else if (type == close) {
				depth--;
				if (depth == 0) {
					// Unlike the other helpers, this one returns copies, not views.
					return new ArrayList<>(tokens.subList(first, i));
				}
			}
		}
		return new ArrayList<>(tokens.subList(first, tokens.size()));
	}

	/** Returns the texts of the tokens of the given type (in order, with duplicates). */
	public static List<String> getTokenTextsByType(List<IToken> tokens, ETokenType type) {
		List<String> texts = new ArrayList<>();
		for (IToken token : tokens) {
			if (token.getType() == type) {
				texts.add(token.getText());
			}
		}
		return texts;
	}
}
