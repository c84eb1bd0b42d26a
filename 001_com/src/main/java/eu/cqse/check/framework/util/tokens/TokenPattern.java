package eu.cqse.check.framework.util.tokens;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.ETokenType.ETokenClass;
import eu.cqse.check.framework.scanner.IToken;

/**
 * A pattern on token streams, built like a regular expression from elements: sequences,
 * alternatives, optional and repeated parts, look-behind/ahead conditions and nested groups. The
 * items of an element are token types, token classes, collections of these, or sub-patterns. Each
 * element can be marked as numbered group with {@link #group(int)}; groups of sub-patterns are
 * visible in the match.
 */
public class TokenPattern {

	/** The elements of the pattern. */
	private final List<PatternElement> elements = new ArrayList<>();

	/** Adds a sequence of items that must match one after the other. */
	public TokenPattern sequence(Object... items) {
		return add(new SequenceElement(items));
	}

	/** Adds an element that matches one of the given items. */
	public TokenPattern alternative(Object... items) {
		return add(new AlternativeElement(items));
	}

	/** Adds a sequence of items that may occur any number of times (also not at all). */
	public TokenPattern repeated(Object... items) {
		return add(new RepeatedElement(new SequenceElement(items)));
	}

	/** Adds a sequence of items that may occur once or not at all. */
	public TokenPattern optional(Object... items) {
		return add(new OptionalElement(new SequenceElement(items)));
	}

	/** Adds the condition that the previous token does not match any of the items. */
	public TokenPattern notPrecededBy(Object... items) {
		return add(new LookElement(items, -1));
	}

	/** Adds the condition that the next token does not match any of the items. */
	public TokenPattern notFollowedBy(Object... items) {
		return add(new LookElement(items, 0));
	}

	/** Adds the condition that the match starts at the beginning of the token stream. */
	public TokenPattern beginningOfStream() {
		return add(new BeginningElement());
	}

	/**
	 * Adds an element matching a nested group from the opening to the matching closing token. If
	 * optional, the element also matches nothing when no opening token follows.
	 */
	public TokenPattern skipNested(ETokenType open, ETokenType close, boolean optional) {
		return add(new SkipNestedElement(open, close, optional));
	}

	/** Marks the last element as group with the given index. */
	public TokenPattern group(int groupIndex) {
		if (elements.isEmpty()) {
			throw new IllegalStateException("group() needs a preceding element");
		}
		// Sets the index on the most recently added element, replacing any index set on it before.
		elements.get(elements.size() - 1).groupIndex = groupIndex;
		return this;
	}

	/** Adds an element. */
	private TokenPattern add(PatternElement element) {
		elements.add(element);
		return this;
	}

	/** Returns all non-overlapping matches in the tokens (searched from left to right). */
	public List<TokenPatternMatch> findAll(List<IToken> tokens) {
		List<TokenPatternMatch> result = new ArrayList<>();
		int start = 0;
		// Also tries the position after the last token, so patterns that match nothing can match
		// at the end.
		while (start <= tokens.size()) {
			TokenPatternMatch match = matchAt(tokens, start);
			if (match == null) {
				start++;
				continue;
			}
			result.add(match);
			// Resuming at the match end keeps matches non-overlapping. start + 1 guarantees
			// progress after an empty match; for example, an empty match at 3 resumes at 4.
			start = Math.max(start + 1, match.getEndIndex());
		}
		return result;
	}

	/** Returns the first match in the tokens or null if there is none. */
	public TokenPatternMatch findFirstMatch(List<IToken> tokens) {
		// The leftmost start wins. Among matches at that start, the first one found in
		// backtracking order is returned.
		for (int start = 0; start <= tokens.size(); start++) {
			TokenPatternMatch match = matchAt(tokens, start);
			if (match != null) {
				return match;
			}
		}
		return null;
	}

	/** Returns whether the pattern matches anywhere in the tokens. */
	public boolean matchesAnywhere(List<IToken> tokens) {
		return findFirstMatch(tokens) != null;
	}

	/** Returns the match starting at the given index or null. */
	private TokenPatternMatch matchAt(List<IToken> tokens, int start) {
		// The final continuation accepts any end, so a match need not reach the end of the tokens.
		MatchState state = matchElements(tokens, 0, start, null, (end, groups) -> new MatchState(end, groups));
		if (state == null) {
			return null;
		}
		return new TokenPatternMatch(tokens, start, state.end, state.groups);
	}

	/** Matches the elements from the given element index on, then calls the continuation. */
	private MatchState matchElements(List<IToken> tokens, int elementIndex, int position, GroupRange groups,
			Continuation continuation) {
		if (elementIndex >= elements.size()) {
			return continuation.apply(position, groups);
		}
		PatternElement element = elements.get(elementIndex);
		// Passing the rest of the pattern as a continuation lets a later element reject an earlier
		// choice. This is how alternatives, optional and repeated parts backtrack.
		return element.matchWithGroup(tokens, position, groups,
				(end, newGroups) -> matchElements(tokens, elementIndex + 1, end, newGroups, continuation));
	}

	/** Matches a single item (token type, token class, collection or sub-pattern). */
	private static MatchState matchItem(Object item, List<IToken> tokens, int position, GroupRange groups,
			Continuation continuation) {
		if (item instanceof TokenPattern) {
			// A sub-pattern continues the same group chain, which makes its groups visible in the
			// outer match. Group indices therefore share one numbering.
			return ((TokenPattern) item).matchElements(tokens, 0, position, groups, continuation);
		}
		// Single-token items fail at the end of the stream.
		if (position < tokens.size() && matchesToken(item, tokens.get(position))) {
			return continuation.apply(position + 1, groups);
		}
		return null;
	}

	/** Returns whether a single-token item matches the token. */
	private static boolean matchesToken(Object item, IToken token) {
		if (item instanceof ETokenType) {
			return token.getType() == item;
		}
		if (item instanceof ETokenClass) {
			return token.getType().getTokenClass() == item;
		}
		// Collections and arrays match if any element does, recursively. A sub-pattern inside them
		// is not supported and reaches the exception below.
		if (item instanceof Collection<?>) {
			for (Object element : (Collection<?>) item) {
				if (matchesToken(element, token)) {
					return true;
				}
			}
			return false;
		}
		if (item instanceof Object[]) {
			for (Object element : (Object[]) item) {
				if (matchesToken(element, token)) {
					return true;
				}
			}
			return false;
		}
		// Unsupported items are only detected when a match reaches them, not when the pattern is
		// built.
		throw new IllegalArgumentException("Unsupported pattern item: " + item);
	}

	/** The state at the end of a successful match. */
	private static final class MatchState {

		/** The end index (exclusive). */
		private final int end;

		/** The recorded groups. */
		private final GroupRange groups;

		/** Constructor. */
		private MatchState(int end, GroupRange groups) {
			this.end = end;
			this.groups = groups;
		}
	}

	/** Continuation of a match after an element matched up to an end index. */
	@FunctionalInterface
	private interface Continuation {

		/** Continues matching at the end index with the given groups. */
		MatchState apply(int end, GroupRange groups);
	}

	/** Immutable list of recorded group ranges (most recent first). */
	/* package */ static final class GroupRange {

		/** The group index. */
		final int groupIndex;

		/** The start token index. */
		final int start;

		/** The end token index (exclusive). */
		final int end;

		/** The previously recorded ranges. */
		final GroupRange previous;

		/** Constructor. */
		private GroupRange(int groupIndex, int start, int end, GroupRange previous) {
			this.groupIndex = groupIndex;
			this.start = start;
			this.end = end;
			// New ranges are prepended to a shared immutable chain, so a failed branch needs no
			// undo; its head is simply dropped.
			this.previous = previous;
		}
	}

	/** An element of a pattern. */
	private abstract static class PatternElement {

		/** The group index or -1 if the element is no group. */
		int groupIndex = -1;

		/** Matches the element and records its range if it is a group. */
		MatchState matchWithGroup(List<IToken> tokens, int position, GroupRange groups,
				Continuation continuation) {
			if (groupIndex < 0) {
				return match(tokens, position, groups, continuation);
			}
			// The range is recorded only when the element has matched, and before the following
			// elements run. For repeated and optional elements it spans all repetitions and may be
			// empty.
			return match(tokens, position, groups,
					(end, newGroups) -> continuation.apply(end, new GroupRange(groupIndex, position, end, newGroups)));
		}

		/** Matches the element at the position and calls the continuation with its end. */
		protected abstract MatchState match(List<IToken> tokens, int position, GroupRange groups,
				Continuation continuation);
	}

	/** Items matched one after the other. */
	private static class SequenceElement extends PatternElement {

		/** The items. */
		private final Object[] items;

		/** Constructor. */
		private SequenceElement(Object[] items) {
			this.items = items;
		}

		/** {@inheritDoc} */
		@Override
		protected MatchState match(List<IToken> tokens, int position, GroupRange groups, Continuation continuation) {
			return matchFrom(0, tokens, position, groups, continuation);
		}

		/** Matches the items from the given item index on. */
		private MatchState matchFrom(int itemIndex, List<IToken> tokens, int position, GroupRange groups,
				Continuation continuation) {
			if (itemIndex >= items.length) {
				return continuation.apply(position, groups);
			}
			return matchItem(items[itemIndex], tokens, position, groups,
					(end, newGroups) -> matchFrom(itemIndex + 1, tokens, end, newGroups, continuation));
		}
	}

	/** One of several items. */
	private static class AlternativeElement extends PatternElement {

		/** The items. */
		private final Object[] items;

		/** Constructor. */
		private AlternativeElement(Object[] items) {
			this.items = items;
		}

		/** {@inheritDoc} */
		@Override
		protected MatchState match(List<IToken> tokens, int position, GroupRange groups, Continuation continuation) {
			// Alternatives are tried in order. A later one is tried when the rest of the pattern
			// fails after an earlier one.
			for (Object item : items) {
				MatchState state = matchItem(item, tokens, position, groups, continuation);
				if (state != null) {
					return state;
				}
			}
			return null;
		}
	}

	/** A sequence repeated any number of times (greedy). */
	private static class RepeatedElement extends PatternElement {

		/** The repeated sequence. */
		private final SequenceElement sequence;

		/** Constructor. */
		private RepeatedElement(SequenceElement sequence) {
			this.sequence = sequence;
		}

		/** {@inheritDoc} */
		@Override
		protected MatchState match(List<IToken> tokens, int position, GroupRange groups, Continuation continuation) {
			// Greedy: one more repetition is tried first, and the element falls back to stopping
			// here when that path fails.
			MatchState state = sequence.matchWithGroup(tokens, position, groups, (end, newGroups) -> {
				if (end == position) {
					// empty repetition would not terminate
					return null;
				}
				return match(tokens, end, newGroups, continuation);
			});
			if (state != null) {
				return state;
			}
			// This stops with zero further repetitions, which is also the result when an iteration
			// is empty.
			return continuation.apply(position, groups);
		}
	}

	/** A sequence occurring once or not at all (greedy). */
	private static class OptionalElement extends PatternElement {

		/** The optional sequence. */
		private final SequenceElement sequence;

		/** Constructor. */
		private OptionalElement(SequenceElement sequence) {
			this.sequence = sequence;
		}

		/** {@inheritDoc} */
		@Override
		protected MatchState match(List<IToken> tokens, int position, GroupRange groups, Continuation continuation) {
			// Greedy: the variant with the sequence is tried first, and the variant without it
			// only when the rest fails.
			MatchState state = sequence.matchWithGroup(tokens, position, groups, continuation);
			if (state != null) {
				return state;
			}
			return continuation.apply(position, groups);
		}
	}

	/** Negative condition on the previous (offset -1) or next (offset 0) token. */
	private static class LookElement extends PatternElement {

		/** The items that must not match. */
		private final Object[] items;

		/** The offset of the inspected token relative to the position. */
		private final int offset;

		/** Constructor. */
		private LookElement(Object[] items, int offset) {
			this.items = items;
			this.offset = offset;
		}

		/** {@inheritDoc} */
		@Override
		protected MatchState match(List<IToken> tokens, int position, GroupRange groups, Continuation continuation) {
			// Offset -1 inspects the token before the position, and 0 the token at it; no token is
			// consumed. Outside the stream the condition holds, for example notPrecededBy at
			// position 0.
			int index = position + offset;
			if (index >= 0 && index < tokens.size() && matchesToken(items, tokens.get(index))) {
				return null;
			}
			return continuation.apply(position, groups);
		}
	}

	/** Condition that the position is the beginning of the stream. */
	private static class BeginningElement extends PatternElement {

		/** {@inheritDoc} */
		@Override
		protected MatchState match(List<IToken> tokens, int position, GroupRange groups, Continuation continuation) {
			// Positions never decrease, so any match passing through this element starts at index
			// 0.
			if (position != 0) {
				return null;
			}
			return continuation.apply(position, groups);
		}
	}

	/** A nested group from an opening to the matching closing token. */
	private static class SkipNestedElement extends PatternElement {

		/** The opening type. */
		private final ETokenType open;

		/** The closing type. */
		private final ETokenType close;

		/** Whether the group may be missing. */
		private final boolean optional;

		/** Constructor. */
		private SkipNestedElement(ETokenType open, ETokenType close, boolean optional) {
			this.open = open;
			this.close = close;
			this.optional = optional;
		}

		/** {@inheritDoc} */
		@Override
		protected MatchState match(List<IToken> tokens, int position, GroupRange groups, Continuation continuation) {
			// When optional, a missing group matches nothing and leaves the position unchanged.
			if (position >= tokens.size() || tokens.get(position).getType() != open) {
				if (optional) {
					return continuation.apply(position, groups);
				}
				return null;
			}
			// The opening token at the position raises depth to 1, and the element ends after the
			// matching close: ( ( ) ) from its first token ends after the fourth. Without a
			// matching close it fails even when optional.
			int depth = 0;
			for (int i = position; i < tokens.size(); i++) {
				ETokenType type = tokens.get(i).getType();
				if (type == open) {
					depth++;
				} else if (type == close) {
					depth--;
					if (depth == 0) {
						// Only one end is possible, so backtracking never retries this element
						// with another length.
						return continuation.apply(i + 1, groups);
					}
				}
			}
			return null;
		}
	}
}
