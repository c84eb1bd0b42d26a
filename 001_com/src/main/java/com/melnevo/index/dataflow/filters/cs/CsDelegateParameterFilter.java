/*
 * Filters findings for C# methods that are passed elsewhere as a delegate. A finding qualifies
 * when the variable occurs as an identifier in the graph's root node tokens and the method name is
 * among the method references found in the given entities. getAllStatementTokens joins the start
 * tokens of every statement entity. getPossibleMethodReferences hands those tokens to
 * CsCheckUtils.retrieveMethodReferences and keeps just the referenced names.
 */
package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.cqse.check.framework.util.cs.CsCheckUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Removes findings where a parameter is not used directly in the method but the method is used as a delegate.
 */
public class CsDelegateParameterFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> entities, TokenElementInfo element) {
		// Every identifier in the root node counts here, type and method names included, so this
		// set serves only as a gate.
		Set<String> parameters = new HashSet<>(TokenStreamUtils
				.getTokenTextsByType(controlFlowGraph.getRoot().getTokens(), ETokenType.IDENTIFIER));

		// A variable absent from the root node is never filtered.
		if (!parameters.contains(variable)) {
			return false;
		}

		Set<String> possibleReferences = getPossibleMethodReferences(entities);

		// Exact, case-sensitive name match; all overloads sharing the name match alike.
		return possibleReferences.contains(controlFlowGraph.getMethodName());
	}

	private static Set<String> getPossibleMethodReferences(List<ShallowEntity> entities) {
		List<IToken> tokens = getAllStatementTokens(entities);

		SetMap<String, Integer> possibleReferences = new SetMap<>();
		// The SetMap is keyed by referenced name; the Integer values are dropped by getKeys, so
		// only names matter.
		possibleReferences.addAll(CsCheckUtils.retrieveMethodReferences(tokens));

		return possibleReferences.getKeys();
	}

	private static List<IToken> getAllStatementTokens(List<ShallowEntity> entities) {
		List<IToken> tokens = new ArrayList<>();
		for (ShallowEntity statementEntity : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.STATEMENT)) {
			// Only each statement's own start tokens are taken, appended in traversal order with
			// no separator between statements.
			tokens.addAll(statementEntity.ownStartTokens());
		}

		return tokens;
	}
}
