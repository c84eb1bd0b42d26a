package org.solmerio.engine.sourcecode.coverage.volume.condition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eu.cqse.check.framework.scanner.IToken;

/** A (sub) condition of a decision, given by its tokens. */
public class Condition {

	/** The tokens of the condition. */
	private final List<IToken> tokens;

	/** Constructor. */
	public Condition(List<IToken> tokens) {
		// The copy keeps later changes to the caller's list from altering the condition.
		this.tokens = new ArrayList<>(tokens);
	}

	/** @see #tokens */
	public List<IToken> getTokens() {
		return Collections.unmodifiableList(tokens);
	}

	@Override
	public String toString() {
		// Tokens are joined by single spaces whatever the source spacing, e.g. "a > 0".
		StringBuilder text = new StringBuilder();
		for (IToken token : tokens) {
			if (text.length() > 0) {
				text.append(' ');
			}
			text.append(token.getText());
		}
		return text.toString();
	}
}
