package org.solmerio.engine.controlflowgraph.heuristics.cpp;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.util.tokens.TokenPattern;

/** Helpers for the data flow analysis of C and C++. */
public class CDataflowUtils {

	/** Matches a null value (the null literal). */
	public static final TokenPattern NULL_VALUE_PATTERN = new TokenPattern().sequence(ETokenType.NULL_LITERAL);

	/**
	 * Returns whether the variable is a parameter of the graph's function (declared in the tokens
	 * of the root node) that is a pointer or reference to data that may be changed, i.e. its
	 * declaration has a "*" or "&amp;" and no "const" before it (as in "int *p" but not in
	 * "const int *p").
	 */
	public static boolean isPointerOrAddressParameterWithMutableValue(String variable, ControlFlowGraph cfg) {
		// Only the first identifier with this name in the root tokens decides; the search ends
		// there either way.
		List<IToken> tokens = cfg.getRoot().getTokens();
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getType() != ETokenType.IDENTIFIER || !token.getText().equals(variable)) {
				continue;
			}
			// Walks back to the "," or "(" before the parameter; if neither exists, start is -1
			// and the scan begins at the first token.
			int start = i - 1;
			while (start >= 0 && tokens.get(start).getType() != ETokenType.COMMA
					&& tokens.get(start).getType() != ETokenType.LPAREN) {
				start--;
			}
			int lastPointer = -1;
			for (int j = start + 1; j < i; j++) {
				ETokenType type = tokens.get(j).getType();
				if (type == ETokenType.MULT || type == ETokenType.AND) {
					lastPointer = j;
				}
			}
			if (lastPointer < 0) {
				return false;
			}
			// Only a "const" before the last "*" or "&" counts, so "int * const p" still gives
			// true.
			for (int j = start + 1; j < lastPointer; j++) {
				if (tokens.get(j).getType() == ETokenType.CONST) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
}
