package org.solmerio.engine.controlflowgraph.heuristics.cs;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.heuristics.clike.CLikeDefUseHeuristicBase;

import eu.cqse.check.framework.scanner.ETokenType;

/** The def-use heuristic of C#. */
public class CsDefUseHeuristic extends CLikeDefUseHeuristicBase {

	/** Token types that, directly before an identifier, make it a member name (e.g. "a.b", "a?.b", "a-&gt;b"). */
	public static final Set<ETokenType> NOT_ALLOWED_BEFORE_IDENTIFIER = Collections
			.unmodifiableSet(EnumSet.of(ETokenType.DOT, ETokenType.QUESTIONDOT, ETokenType.ARROW, ETokenType.SCOPE));

	/** Token types that dereference the variable before them ("a.b", "a-&gt;b", "a[i]"). */
	public static final Set<ETokenType> DEREFERENCE_OPERATORS = Collections
			.unmodifiableSet(EnumSet.of(ETokenType.DOT, ETokenType.ARROW, ETokenType.LBRACK));

	@Override
	protected Set<ETokenType> getNotAllowedBeforeIdentifier() {
		return NOT_ALLOWED_BEFORE_IDENTIFIER;
	}

	@Override
	protected Set<ETokenType> getDereferenceOperators() {
		return DEREFERENCE_OPERATORS;
	}
}
