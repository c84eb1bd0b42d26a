package org.solmerio.engine.controlflowgraph.heuristics.java;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.heuristics.clike.CLikeDefUseHeuristicBase;

import eu.cqse.check.framework.scanner.ETokenType;

/** The def-use heuristic of Java. */
public class JavaDefUseHeuristic extends CLikeDefUseHeuristicBase {

	/** Token types that, directly before an identifier, make it a member name (e.g. "a.b", "A::b", "@B"). */
	public static final Set<ETokenType> NOT_ALLOWED_BEFORE_IDENTIFIER = Collections
			.unmodifiableSet(EnumSet.of(ETokenType.DOT, ETokenType.SCOPE, ETokenType.AT));

	/** Token types that dereference the variable before them. */
	private static final Set<ETokenType> DEREFERENCE_OPERATORS = Collections
			.unmodifiableSet(EnumSet.of(ETokenType.DOT, ETokenType.LBRACK));

	/**
	 * The returned set is unmodifiable, so neither this class nor callers can change which tokens
	 * mark a member name.
	 */
	@Override
	protected Set<ETokenType> getNotAllowedBeforeIdentifier() {
		return NOT_ALLOWED_BEFORE_IDENTIFIER;
	}

	/**
	 * Both "." and "[" dereference the variable before them, e.g. "a.b" and "a[0]".
	 */
	@Override
	protected Set<ETokenType> getDereferenceOperators() {
		return DEREFERENCE_OPERATORS;
	}
}
