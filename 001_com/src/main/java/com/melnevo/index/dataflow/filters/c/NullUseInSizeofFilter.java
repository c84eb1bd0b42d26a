/*
 * Suppresses a null-pointer finding when the variable is dereferenced directly as the operand of
 * sizeof, written as sizeof(*a) or sizeof *a. Every occurrence of the variable's text in the
 * statement is tested against two fixed token-type sequences anchored just before it.
 */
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
 * Filter for the false positive null pointer warnings like 'sizeof(*a)' when a is
 * checked to be non-null.
 */
public class NullUseInSizeofFilter implements IFalsePositiveFilter {

	/**
	 * The identifier sits at offset 3 here and at offset 2 in the form without parentheses, which
	 * fixes the start indices used below.
	 */
	private static final ETokenType[] SIZEOF_SEQUENCE_WITH_PARENTHESES = { ETokenType.SIZEOF, ETokenType.LPAREN,
			ETokenType.MULT, ETokenType.IDENTIFIER, ETokenType.RPAREN };
	private static final ETokenType[] SIZEOF_SEQUENCE_WITHOUT_PARENTHESES = { ETokenType.SIZEOF, ETokenType.MULT,
			ETokenType.IDENTIFIER };

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> entities, TokenElementInfo element) {

		List<IToken> tokens = statement.getTokens();
		for (int variableIndex : TokenStreamTextUtils.findAll(tokens, variable)) {
			// For 'n = sizeof ( * a ) ;' the variable is at index 5, so the check starts at index
			// 2 and matches.
			if (TokenStreamUtils.hasTokenTypeSequence(tokens, variableIndex - 3, SIZEOF_SEQUENCE_WITH_PARENTHESES)
					|| TokenStreamUtils.hasTokenTypeSequence(tokens, variableIndex - 2,
							SIZEOF_SEQUENCE_WITHOUT_PARENTHESES)) {
				return true;
			}
		}
		return false;
	}

}
