package com.melnevo.index.dataflow.filters;

import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.util.tokens.TokenPattern;
import eu.cqse.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Base class for filters that filter variable usage when filtering isAssignable
 * patterns provided by surrounded instanceof statement or typeof checks.
 */
public class InstanceOfFalsePositiveFilterBase implements IFalsePositiveFilter {

	private final TokenPattern instanceOfCheckPattern;

	/**
	 * Constructor.
	 * 
	 * @param instanceOfCheckPattern the pattern for the instanceof/typeof/etc.
	 *                               operator. The first group has to be the
	 *                               matching variable name.
	 */
	public InstanceOfFalsePositiveFilterBase(TokenPattern instanceOfCheckPattern) {
		this.instanceOfCheckPattern = instanceOfCheckPattern;
	}

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg, List<ShallowEntity> fileEntities, TokenElementInfo tokenElement) {
		// Searches all tokens of the statement, not only its condition.
		return containsInstanceOfCheckFor(variable, statement.getTokens());
	}

	/**
	 * Relies on group 0 of the pattern holding the variable name; a pattern without group 0 breaks
	 * this match.
	 */
	private boolean containsInstanceOfCheckFor(String variableName, List<IToken> tokens) {
		List<TokenPatternMatch> matches = instanceOfCheckPattern.findAll(tokens);
		for (TokenPatternMatch match : matches) {
			// Exact name match; x does not match xs.
			if (match.groupString(0).equals(variableName)) {
				return true;
			}
		}
		return false;
	}

}
