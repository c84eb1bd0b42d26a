/*
 * Suppresses dead stores of function parameters marked with __attribute__((unused)). The first
 * token of the function entity whose text equals the variable is mapped by offset into the
 * element's preprocessed tokens, and only the tokens on that line are scanned. There, an
 * annotation counts if it appears before the parameter within the same semicolon-delimited
 * declaration and is not followed by a comma, or if it directly follows the parameter name.
 */
package com.melnevo.index.dataflow.filters.c;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Filters out dead stores of function parameters annotated with
 * "__attribute__((unused))".
 */
public class ParameterAnnotatedAsUnusedFilter implements IFalsePositiveFilter {

	/**
	 * Matches __attribute__ ( ( unused ) ); the helpers anchor on the 'unused' identifier, so the
	 * sequence starts three tokens earlier.
	 */
	private static final ETokenType[] UNUSED_ANNOTATION_TEMPLATE = { ETokenType.IDENTIFIER, ETokenType.LPAREN,
			ETokenType.LPAREN, ETokenType.IDENTIFIER, ETokenType.RPAREN, ETokenType.RPAREN };

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {

		if (controlFlowGraph.getEntities().isEmpty()) {
			return false;
		}

		List<IToken> entityTokens = controlFlowGraph.getEntities().get(0).includedTokens();
		List<IToken> elementTokens = element.getPreprocessedTokens();

		for (IToken currentToken : entityTokens) {
			if (currentToken.getText().equals(variable)) {
				int rawIndex = TokenStreamUtils.indexOfByOffset(elementTokens, currentToken.getOffset());
				List<IToken> linetokens = TokenStreamUtils.getTokensInSameLine(elementTokens, rawIndex);
				// Only the first matching token decides the result, even if the name appears again
				// later.
				return checkifVariableAnnotated(linetokens, variable);
			}
		}
		return false;
	}

	/**
	 * Returns true if the variable is unused annotated
	 */
	private boolean checkifVariableAnnotated(List<IToken> linetokens, String variable) {
		boolean isAnnotated = false;
		for (int i = 0; i < linetokens.size(); i++) {
			IToken currentToken = linetokens.get(i);
			if (currentToken.getType() == ETokenType.IDENTIFIER) {
				// An annotation followed by a comma, as in 'int a __attribute__((unused)), b',
				// belongs to the preceding name and is not carried over to later ones.
				isAnnotated |= checkIfUnusedAnnotationApplies(i, linetokens);
				if (currentToken.getText().equals(variable)) {
					// For 'int x __attribute__((unused))' the 'unused' token is four places after
					// x, which is the index isFollowedByAnnotation checks.
					return isAnnotated || isFollowedByAnnotation(i, linetokens);
				}
			}
			if (currentToken.getType() == ETokenType.SEMICOLON) {
				// A semicolon ends a declaration, so an earlier annotation stops applying to later
				// names.
				isAnnotated = false;
			}
		}
		return false;
	}

	/**
	 * Checks if the unused annotation applies to the attribute at the given index
	 */
	private boolean checkIfUnusedAnnotationApplies(int index, List<IToken> entityTokens) {
		return index - 3 >= 0 && index + 3 < entityTokens.size() && isUnusedAnnotation(index, entityTokens)
				&& entityTokens.get(index + 3).getType() != ETokenType.COMMA;
	}

	/**
	 * Returns true if the index is followed by an unused annotation
	 */
	private boolean isFollowedByAnnotation(int index, List<IToken> entityTokens) {
		return index + 4 < entityTokens.size() && isUnusedAnnotation(index + 4, entityTokens);
	}

	/**
	 * Returns true if the attribute at the given index is annotated with unused
	 */
	private static boolean isUnusedAnnotation(int index, List<IToken> entityTokens) {
		return TokenStreamUtils.tokenTypesAt(entityTokens, index - 3, UNUSED_ANNOTATION_TEMPLATE)
				&& entityTokens.get(index - 3).getText().equals("__attribute__")
				&& entityTokens.get(index).getText().equals("unused");
	}

}
