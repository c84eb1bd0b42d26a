package eu.cqse.check.framework.util.tokens;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import eu.cqse.check.framework.scanner.IToken;

/**
 * A match of a {@link TokenPattern}: the matched range of the token list and the ranges of the
 * groups.
 */
public class TokenPatternMatch {

	/** The tokens the pattern was applied to. */
	private final List<IToken> tokens;

	/** The start index of the match. */
	private final int startIndex;

	/** The end index of the match (exclusive). */
	private final int endIndex;

	/** The recorded group ranges. */
	private final TokenPattern.GroupRange groups;

	/** Constructor. */
	/* package */ TokenPatternMatch(List<IToken> tokens, int startIndex, int endIndex, TokenPattern.GroupRange groups) {
		this.tokens = tokens;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.groups = groups;
	}

	/** Returns the end index (exclusive) of the match in the token list. */
	/* package */ int getEndIndex() {
		return endIndex;
	}

	/** Returns the matched tokens. */
	public List<IToken> getMatchedTokens() {
		// The returned list is a view backed by the token list, not a copy.
		return tokens.subList(startIndex, endIndex);
	}

	/** Returns the indices (in the token list, ascending) of the tokens of the group. */
	public List<Integer> groupIndices(int groupIndex) {
		TreeSet<Integer> indices = new TreeSet<>();
		// Ranges form a chain through previous. One group index can own several ranges, and the
		// sorted set merges overlaps and orders the indices ascending.
		for (TokenPattern.GroupRange range = groups; range != null; range = range.previous) {
			if (range.groupIndex == groupIndex) {
				for (int i = range.start; i < range.end; i++) {
					indices.add(i);
				}
			}
		}
		return new ArrayList<>(indices);
	}

	/** Returns the tokens of the group (empty if the group did not match). */
	public List<IToken> groupTokens(int groupIndex) {
		List<IToken> result = new ArrayList<>();
		// Yields an empty list when no range carries the group index.
		for (int index : groupIndices(groupIndex)) {
			result.add(tokens.get(index));
		}
		return result;
	}

	/** Returns the concatenated texts of the tokens of the group (empty if it did not match). */
	public String groupString(int groupIndex) {
		// Texts are joined without separators, so "a", "." and "b" give "a.b".
		StringBuilder builder = new StringBuilder();
		for (IToken token : groupTokens(groupIndex)) {
			builder.append(token.getText());
		}
		return builder.toString();
	}
}
