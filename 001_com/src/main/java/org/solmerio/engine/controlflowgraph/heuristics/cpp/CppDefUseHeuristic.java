package org.solmerio.engine.controlflowgraph.heuristics.cpp;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.heuristics.clike.CLikeDefUseHeuristicBase;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;

/** The def-use heuristic of C++. */
public class CppDefUseHeuristic extends CLikeDefUseHeuristicBase {

	/** Token types that, directly before an identifier, make it a member name (e.g. "a.b", "a-&gt;b", "A::b"). */
	public static final Set<ETokenType> NOT_ALLOWED_BEFORE_IDENTIFIER = Collections
			.unmodifiableSet(EnumSet.of(ETokenType.DOT, ETokenType.ARROW, ETokenType.SCOPE));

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

	/** "-&gt;" accesses a member through a pointer in C++; it never follows a lambda parameter. */
	@Override
	protected boolean isLambdaArrow(ETokenType type) {
		// Without this override the base class would skip "p" in "p->x" as a lambda parameter and
		// record neither a read nor a dereference.
		return false;
	}

	/**
	 * Also a pointer or reference declarator ("Shape* shape", "int&amp; r") ends the type, if it
	 * follows a type and no "=" comes before it (not "a * b" in an initializer).
	 */
	@Override
	protected boolean isAfterType(List<IToken> tokens, int index) {
		if (super.isAfterType(tokens, index)) {
			return true;
		}
		// Walks back over "*" and "&". For "Shape* shape" the walk stops at "Shape", which must
		// itself end a type. No "*" or "&" at all, or only such tokens before the name, gives
		// false.
		int start = index - 1;
		while (start >= 0 && (tokens.get(start).getType() == ETokenType.MULT
				|| tokens.get(start).getType() == ETokenType.AND)) {
			start--;
		}
		if (start == index - 1 || start < 0 || !super.isAfterType(tokens, start + 1)) {
			return false;
		}
		// An earlier "=" means an initializer: in "int c = a * b", b is not declared.
		for (int i = 0; i < start; i++) {
			if (tokens.get(i).getType() == ETokenType.EQ) {
				return false;
			}
		}
		return true;
	}
}
