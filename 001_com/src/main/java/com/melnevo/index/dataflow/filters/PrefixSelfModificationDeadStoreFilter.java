package com.melnevo.index.dataflow.filters;

import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.clike.CLikeDefUseHeuristicBase;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Filters out dead stores of prefix modification operators (e.g. ++a, --a) that
 * are part of larger statements. This leads to false positives in calculations
 * when the statement itself is no dead store.
 */
public class PrefixSelfModificationDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg,
			List<ShallowEntity> fileEntities, TokenElementInfo node) {
		List<IToken> tokens = statement.getTokens();
		for (TokenPatternMatch match : CLikeDefUseHeuristicBase.PREFIX_SELF_MODIFICATION_PATTERN.findAll(tokens)) {
			// Any prefix modification of the variable suppresses the finding once the statement is
			// longer than three tokens, e.g. "x = ++a;" but not "++a;".
			if (match.groupString(0).equals(variable) && !isStandaloneStatement(tokens)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if the statement has at most 3 tokens
	 */
	private static boolean isStandaloneStatement(List<IToken> statement) {
		// Three tokens fit "++a;" exactly; a statement without a semicolon token, or with a longer
		// operand, changes this count.
		return statement.size() <= 3;
	}

}
