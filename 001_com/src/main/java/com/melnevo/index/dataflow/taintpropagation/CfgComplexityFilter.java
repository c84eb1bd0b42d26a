/*
 * Decides whether a control flow graph is too complex for taint analysis and, if so, explains why.
 * It counts the statement entities of the graph and lets anything under 50 statements pass
 * unchecked. Larger graphs go through four checks in a fixed order: the share of invocation
 * statements, used globals times statements, used globals times invocations times complexity, and
 * the raw statement count. The first check that trips supplies the message.
 */
package com.melnevo.index.dataflow.taintpropagation;

import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.cqse.check.framework.util.abap.AbapMethodCallRecognizer;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.index.analysis.CyclomaticComplexityAnalyzer;

/**
 * Basic heuristics for filtering Cfg's that are too complex for the analysis.
 */
public class CfgComplexityFilter {

	/**
	 * Below this statement count no check runs, so the thresholds that follow only ever apply to
	 * methods with at least 50 statements.
	 */
	private static final int MIN_STATEMENT_COUNT_FOR_COMPLEX_METHODS = 50;
	private static final double MAX_INVOCATION_PERCENTAGE = 90D;

	private static final int MAX_STATEMENTS = 3000;
	/**
	 * Compared against the number of used global variables multiplied by the statement count; for
	 * example, 201 globals times 100 statements gives 20100, which is over the limit.
	 */
	private static final int MAX_STATEMENT_FIELD_PRODUCT = 20000;

	private static final long MAX_FIELDS_STATEMENTS_COMPLEXITY_PRODUCT = 50000L;

	/**
	 * Returns a human-readable string explaining why the given Cfg is too complex for analysis, or {@link Optional#empty()} if it is not too complex.
	 */
	/* package */
	static Optional<String> getMessageIfTooComplex(ControlFlowGraph controlFlowGraph) {
		List<ShallowEntity> entities = controlFlowGraph.getEntities();
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.STATEMENT);
		int statementCount = statements.size();
		/*for short/normal methods we don't need to apply any filters*/
		if (statementCount < MIN_STATEMENT_COUNT_FOR_COMPLEX_METHODS) {
			return Optional.empty();
		}
		long invocationStatements =
				statements.stream().filter(s -> AbapMethodCallRecognizer.parse(s.ownStartTokens()).isPresent())
						.count();
		// One is added to the analyzer's result before the complexity is used in the triple
		// product below.
		int complexity = CyclomaticComplexityAnalyzer.computeComplexity(entities) + 1;

		// Multiplying by 100d keeps the division in floating point. For example, 46 invocations
		// out of 50 statements gives 92.0, which is over 90, while integer division would have
		// given 0.
		if ((invocationStatements * 100d / statementCount) > MAX_INVOCATION_PERCENTAGE) {
			return Optional.of("Long method where over " + MAX_INVOCATION_PERCENTAGE + "% of statements are " +
					"invocation statements.");
		} else if (controlFlowGraph.getUsedGlobalVariables().size() * statementCount > MAX_STATEMENT_FIELD_PRODUCT) {
			return Optional.of(
					"Many used field variables (" + controlFlowGraph.getUsedGlobalVariables()
							.size() + ") AND many statements (" + statementCount + "). Product of these values is " +
							"greater than " + MAX_STATEMENT_FIELD_PRODUCT);
		} else if (controlFlowGraph.getUsedGlobalVariables()
				.size() * invocationStatements * complexity > MAX_FIELDS_STATEMENTS_COMPLEXITY_PRODUCT) {
			return Optional.of(
					"Many used field variables (" + controlFlowGraph.getUsedGlobalVariables().size()
							+ ") AND many invocation statements (" + invocationStatements + ") AND high complexity "
							+
							"(" + complexity + "). Product of these values is greater than " + MAX_FIELDS_STATEMENTS_COMPLEXITY_PRODUCT);
		} else if (statementCount > MAX_STATEMENTS) {
			// This limit is checked last, so a method with more than 3000 statements gets the
			// message of any earlier check that trips first.
			return Optional.of("Very long method (statementCount=" + statementCount + " > " + MAX_STATEMENTS);
		}
		return Optional.empty();
	}
}
