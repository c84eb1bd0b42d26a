/*
 * Filters a finding when the statement begins with return and the variable occurs from its third
 * token onward. Occurrences that are the name in an "out Type name" declaration are exempt. The
 * first occurrence not preceded by such a declaration makes the result true.
 */
package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.util.tokens.TokenPattern;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Removes findings where the return value with out parameter is not used. */
public class CsValueAssignedToVariableWithOutParameterDeadStoreFilter implements IFalsePositiveFilter {

	/** Matches a declaration of an out parameter. */
	private static final TokenPattern OUT_PARAMETER_PATTERN = new
			TokenPattern().sequence(ETokenType.OUT, ETokenType.IDENTIFIER, ETokenType.IDENTIFIER);

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {

		List<IToken> tokens = statement.getTokens();

		// The first token is compared by its text "return".
		if (tokens.get(0).getText().equals("return")) {
			// Starting at 2 keeps the window from i - 2 through i inside the list.
			for (int i = 2; i < tokens.size(); i++) {
				if (tokens.get(i).getText().equals(variable)) {

					// In "return Try(out Result r)" with variable r, the window "out Result r"
					// matches, so this occurrence is not filtered.
					if (!OUT_PARAMETER_PATTERN.matchesAnywhere(tokens.subList(i - 2, i + 1))) {
						return true;
					}
				}
			}
		}

		// Not a return statement, or every occurrence was an out declaration.
		return false;

	}
}
