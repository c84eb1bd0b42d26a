package com.melnevo.index.dataflow.filters;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.clike.CLikeDefUseHeuristicBase;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * A filter for dead stores where are variables are overwritten within one
 * statement.
 * <ul>
 * <li>If a variables is used only within the statement and assigned to by an
 * expression with the variable x += 1 then this can result in a finding with
 * only one version of the variable. If there are many variables involved in
 * statements like this, i.e. x.y = x.z then we have duplicate findings.</li>
 * </ul>
 */
public class MultipleSelfModificationDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg,
			List<ShallowEntity> fileEntities, TokenElementInfo node) {
		// Counts self-modifications of the same variable in one statement, e.g. x += 1 twice in
		// one statement gives count 2 and is filtered.
		List<TokenPatternMatch> matches = CLikeDefUseHeuristicBase.SELF_MODIFICATION_PATTERN.findAll(statement.getTokens());
		int count = 0;

		for (TokenPatternMatch match : matches) {
			if (match.groupString(0).equals(variable)) {
				count++;
			}
			// Checked after each match so the loop stops at the second occurrence; one occurrence
			// alone is never filtered.
			if (count > 1) {
				return true;
			}
		}
		return false;
	}

}
