/*
 * Marks a dead store as a false positive when the text after the statement's first '=' token,
 * minus a trailing semicolon, exactly equals one of the configured values. The constructor copies
 * the configured list into a hash set, and isFiltered looks up the extracted right side in it;
 * statements without an EQ token are never filtered.
 */
package com.melnevo.index.dataflow.filters;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.TokenStreamTextUtils;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * This filter allows for configuring values that should always be filtered by
 * the dataflow indices
 */
public class TrivialValueDeadStoreFilter implements IFalsePositiveFilter {

	private HashSet<String> ignoredValues;

	public TrivialValueDeadStoreFilter(List<String> ignoredValues) {
		// Duplicates collapse into one entry, and lookups are exact, case-sensitive string
		// matches.
		this.ignoredValues = new HashSet<>(ignoredValues);
	}

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> entities, TokenElementInfo element) {

		Optional<String> rightSide = getRightSide(statement);
		if (rightSide.isPresent() && ignoredValues.contains(rightSide.get())) {
			return true;
		}
		return false;
	}

	/**
	 * Get tokens of the statement after the first assignment
	 */
	private static Optional<String> getRightSide(ControlFlowNode statement) {
		// Copied so the removals below change only this local list.
		List<IToken> tokens = new ArrayList<>(statement.getTokens());
		int indexOfFirstEq = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.EQ);
		if (indexOfFirstEq == TokenStreamUtils.NOT_FOUND) {
			return Optional.empty();
		}

		// remove all up until the equals token
		tokens.removeAll(tokens.subList(0, indexOfFirstEq + 1));
		// remove trailing semicolon
		tokens = TokenStreamUtils.removeAtEnd(tokens, ETokenType.SEMICOLON);
		// For 'x = 0;' the tokens after '=' are '0' and ';', the semicolon is dropped and the
		// result is "0".
		return Optional.of(TokenStreamTextUtils.concatTokenTexts(tokens));
	}

}
