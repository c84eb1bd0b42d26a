package org.solmerio.engine.controlflowgraph;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import eu.cqse.check.framework.scanner.IToken;

/** The condition a control flow node branches on, e.g. of an if or a loop. */
public class Condition {

	/** The tokens of the condition. */
	private final List<IToken> tokens;

	/** The variables the condition compares with null. */
	private final Set<String> nullCheckedVariables;

	/** Constructor. */
	public Condition(List<IToken> tokens, Set<String> nullCheckedVariables) {
		this.tokens = tokens;
		// The set is copied in insertion order, so later caller changes do not affect it. The
		// token list is stored as given.
		this.nullCheckedVariables = new LinkedHashSet<>(nullCheckedVariables);
	}

	/** @see #tokens */
	public List<IToken> getTokens() {
		// This is a read-only view of the stored list, so changes the caller makes to that list
		// show through.
		return Collections.unmodifiableList(tokens);
	}

	/** @see #nullCheckedVariables */
	public Set<String> getNullCheckedVariables() {
		return Collections.unmodifiableSet(nullCheckedVariables);
	}
}
