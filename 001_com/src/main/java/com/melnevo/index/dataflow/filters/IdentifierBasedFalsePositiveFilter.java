/*
 * Suppresses every finding in a graph whose entities contain any configured identifier token,
 * regardless of the finding's variable or node.
 */
package com.melnevo.index.dataflow.filters;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Filters dataflow findings with tokens which use a specific identifier.
 */
public class IdentifierBasedFalsePositiveFilter implements IFalsePositiveFilter {

	/**
	 * Holds the identifier texts that trigger filtering; the reference passed in is stored as it
	 * is.
	 */
	private final Set<String> identifiers;

	/** Filters dataflow findings with tokens which use one of the given identifiers. */
	public IdentifierBasedFalsePositiveFilter(Set<String> identifiers) {
		this.identifiers = identifiers;
	}

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg, List<ShallowEntity> fileEntities, TokenElementInfo node) {
		// Checks the graph's whole entities rather than the statement, so one matching identifier
		// anywhere filters all findings in that graph.
		for (ShallowEntity entity : cfg.getEntities()) {
			if (containsFilteringIdentifier(entity)) {
				return true;
			}
		}
		return false;
	}

	private boolean containsFilteringIdentifier(ShallowEntity entity) {
		// Only tokens of the identifier class count, so a keyword or string literal with the same
		// text does not match.
		for (IToken token : entity.includedTokens()) {
			if (token.getType().getTokenClass() == ETokenType.ETokenClass.IDENTIFIER && identifiers.contains(token.getText())) {
				return true;
			}
		}
		return false;
	}
}
