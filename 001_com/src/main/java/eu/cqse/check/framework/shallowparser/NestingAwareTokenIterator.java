package eu.cqse.check.framework.shallowparser;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;

/**
 * Iterates over tokens and tracks the nesting in the given opening and closing token types. The
 * opening and closing tokens themselves belong to the outer level.
 */
public class NestingAwareTokenIterator implements Iterator<IToken> {

	/** The tokens. */
	private final List<IToken> tokens;

	/** The opening types. */
	private final List<ETokenType> openingTypes;

	/** The closing types. */
	private final List<ETokenType> closingTypes;

	/** The index of the next token. */
	private int index;

	/** The current nesting depth (after the last returned token). */
	private int depth = 0;

	/** The nesting depth of the last returned token. */
	private int currentDepth = 0;

	/** Constructor. */
	public NestingAwareTokenIterator(List<IToken> tokens, int startIndex, List<ETokenType> openingTypes,
			List<ETokenType> closingTypes) {
		this.tokens = tokens;
		this.index = startIndex;
		this.openingTypes = openingTypes;
		this.closingTypes = closingTypes;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasNext() {
		return index < tokens.size();
	}

	/** {@inheritDoc} */
	@Override
	public IToken next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		IToken token = tokens.get(index++);
		if (openingTypes.contains(token.getType())) {
			// An opening token takes the depth from before the increment, so it counts at the
			// outer level. For "a ( b ) c" the depths are 0, 0, 1, 0, 0.
			currentDepth = depth;
			depth++;
		} else if (closingTypes.contains(token.getType())) {
			// A stray closing token never drives the depth below zero, so the tokens after it stay
			// at the top level.
			depth = Math.max(0, depth - 1);
			currentDepth = depth;
		} else {
			currentDepth = depth;
		}
		return token;
	}

	/** Returns whether the last returned token is on the top level (not nested). */
	public boolean isTopLevel() {
		return currentDepth == 0;
	}
}
