/*
 * Filters a finding when the variable's declaration in the graph's first entity carries the C++
 * [[maybe_unused]] attribute. isFiltered walks that entity's tokens left to right. It keeps a flag
 * that is set once an attribute is seen and cleared at each comma or semicolon. The flag's value
 * at the first identifier equal to the variable is the answer, and isMaybeUnusedAnnotation tests
 * each identifier for the attribute.
 */
package com.melnevo.index.dataflow.filters.cpp;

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
 * Filters findings for parameters declared as [[maybe_unused]]
 */
public class ParameterAnnotatedAsMaybeUnusedFilter implements IFalsePositiveFilter {

	/** Identifier for the annotation that marks parameters as potentially unused. */
	private static final String MAYBE_UNUSED_ANNOTATION = "maybe_unused";

	/**
	 * Check for [[maybe_unused]] annotations on the parameters
	 */
	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {

		List<ShallowEntity> allEntities = controlFlowGraph.getEntities();
		if (allEntities.isEmpty()) {
			return false;
		}

		// Only the first entity is scanned, so a declaration held in a later entity is never seen.
		List<IToken> entityTokens = allEntities.get(0).includedTokens();

		boolean isAnnotated = false;

		for (int i = 0; i < entityTokens.size(); i++) {
			IToken currentToken = entityTokens.get(i);
			ETokenType tokenType = currentToken.getType();

			if (tokenType == ETokenType.IDENTIFIER) {
				// The OR keeps the flag set for the rest of the same declaration, so it is still
				// true when the parameter name follows the attribute.
				isAnnotated |= isMaybeUnusedAnnotation(i, entityTokens);

				if (currentToken.getText()
						.equals(variable)) {
					// The first occurrence of the name decides; later occurrences are not
					// examined.
					return isAnnotated;
				}
			}

			if (tokenType == ETokenType.COMMA || tokenType == ETokenType.SEMICOLON) {
				// Separators end one parameter, so in "[[maybe_unused]] int a, int b" only a is
				// filtered.
				isAnnotated = false;
			}
		}

		return false;
	}

	/** Checks for the pattern [[maybe_unused]] where index is the index of the identifier */
	private static boolean isMaybeUnusedAnnotation(int index, List<IToken> entityTokens) {
		// True only if this identifier reads maybe_unused and the five tokens starting two before
		// it are "[", "[", identifier, "]", "]".
		return entityTokens.get(index)
				.getText()
				.equals(MAYBE_UNUSED_ANNOTATION)
				&& TokenStreamUtils.hasTokenTypeSequence(entityTokens, index - 2,
				ETokenType.LBRACK, ETokenType.LBRACK, ETokenType.IDENTIFIER, ETokenType.RBRACK, ETokenType.RBRACK);
	}

}
