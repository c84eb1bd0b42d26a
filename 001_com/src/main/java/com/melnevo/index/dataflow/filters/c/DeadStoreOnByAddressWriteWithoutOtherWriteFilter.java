package com.melnevo.index.dataflow.filters.c;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.TokenStreamTextUtils;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Filters out dead stores where a variable write is "done" by passing its
 * address to a function. This leads to the dataflow heuristic assuming a write
 * to the variable is happening when that is not actually the case. These are
 * usually false positives.
 */
public class DeadStoreOnByAddressWriteWithoutOtherWriteFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		List<IToken> tokens = statement.getTokens();

		// Looks for "&" directly followed by the variable name that sits inside a call's
		// parentheses, e.g. "f(&x)".
		boolean containsAddressReferenceInFunctionParameters = TokenStreamTextUtils
				.findAllSequences(tokens, 0, ETokenType.AND, new String[] { "&", variable }).stream()
				.anyMatch(index -> isEnclosedByParentheses(index, tokens));

		if (containsAddressReferenceInFunctionParameters) {
			List<Integer> assignmentIndices = TokenStreamUtils.allStartingIndicesOfTypeSequence(tokens, 0,
					tokens.size(), ETokenType.IDENTIFIER, ETokenType.EQ);

			// Filters only if no "variable =" appears in the statement; "x = f(&x)" keeps the
			// finding because x is also written directly.
			return !assignmentIndices.stream()
					.anyMatch(index -> tokens.get(index).getText().equals(variable));
		}
		return false;
	}

	/**
	 * Returns true if the token at the given index is enclosed by parentheses
	 */
	private static boolean isEnclosedByParentheses(int tokenIndex, List<IToken> tokens) {
		List<IToken> leftSide = tokens.subList(0, tokenIndex);
		List<IToken> rightSide = tokens.subList(tokenIndex, tokens.size());

		// Counts unmatched opening parentheses before the token; e.g. "f(g(&x))" gives 2 open on
		// the left.
		int leftBalance = TokenStreamUtils.count(leftSide, ETokenType.LPAREN)
				- TokenStreamUtils.count(leftSide, ETokenType.RPAREN);
		int rightBalance = TokenStreamUtils.count(rightSide, ETokenType.RPAREN)
				- TokenStreamUtils.count(rightSide, ETokenType.LPAREN);

		// The right side must close exactly as many as the left opened, e.g. 2 and 2 above;
		// unequal counts mean the parentheses are unbalanced around the token.
		if (leftBalance != rightBalance) {
			return false;
		}
		// Zero balance means the token is not inside any parentheses.
		return leftBalance > 0;
	}

}
