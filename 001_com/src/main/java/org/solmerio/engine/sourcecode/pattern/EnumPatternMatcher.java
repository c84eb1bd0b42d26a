package org.solmerio.engine.sourcecode.pattern;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches a pattern over a sequence of enum constants (e.g. token types). Positions are indices
 * into the sequence.
 */
public class EnumPatternMatcher {

	/** The matcher on the encoded sequence. */
	private final Matcher matcher;

	/** For each character of the encoded sequence the index of the element it belongs to. */
	private final int[] elementIndexByCharacter;

	/** The number of elements of the sequence. */
	private final int size;

	/** Constructor. */
	/* package */ EnumPatternMatcher(Pattern pattern, List<? extends Enum<?>> elements) {
		StringBuilder encoded = new StringBuilder();
		// The table holds one entry per character, so a match position maps back to its element.
		// For example, [IDENTIFIER, DOT] encodes as "<IDENTIFIER><DOT>": characters 0–11 map to 0
		// and 12–16 map to 1.
		int[] indices = new int[16];
		int length = 0;
		for (int i = 0; i < elements.size(); i++) {
			String element = encode(elements.get(i));
			for (int j = 0; j < element.length(); j++) {
				if (length == indices.length) {
					// The table grows by doubling and is trimmed to the exact length below.
					indices = Arrays.copyOf(indices, length * 2);
				}
				indices[length++] = i;
			}
			encoded.append(element);
		}
		this.elementIndexByCharacter = Arrays.copyOf(indices, length);
		this.size = elements.size();
		// end() is only valid after a successful lookingAt(); Matcher throws IllegalStateException
		// otherwise.
		this.matcher = pattern.matcher(encoded);
	}

	/** Returns the encoding of an enum constant in the sequence ("&lt;NAME&gt;"). */
	/* package */ static String encode(Enum<?> element) {
		// The brackets delimit each name, so "<DO>" can never match the start of "<DOT>".
		return "<" + element.name() + ">";
	}

	/** Returns whether the pattern matches at the beginning of the sequence. */
	public boolean lookingAt() {
		return matcher.lookingAt();
	}

	/** Returns the index after the last element of the last match. */
	public int end() {
		return toElementIndex(matcher.end());
	}

	/** Converts a character index of the encoded sequence to an element index. */
	private int toElementIndex(int characterIndex) {
		// A match ending after the last element gives the encoded length, which is past the table,
		// so it maps to the element count.
		if (characterIndex >= elementIndexByCharacter.length) {
			return size;
		}
		return elementIndexByCharacter[characterIndex];
	}
}
