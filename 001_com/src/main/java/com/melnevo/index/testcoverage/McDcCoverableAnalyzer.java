/*
 * Builds the list of coverage probes an element's source would have under MC/DC, working only from
 * its shallow entities. Each method gets one statement probe at its start line, and so does each
 * return statement. Each conditional statement whose condition can be extracted gets one decision
 * probe. That decision probe carries one MC/DC condition per sub-condition when the condition
 * splits into more than one. The synchronizer below calls analyze() when a file has content but no
 * probe coverage data.
 */
package com.melnevo.index.testcoverage;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.CoverageProbeBase;
import org.solmerio.engine.sourcecode.coverage.DecisionProbe;
import org.solmerio.engine.sourcecode.coverage.McDcCondition;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.SimpleStatementCoverageProbe;
import org.solmerio.engine.sourcecode.coverage.volume.ConditionalStatementSubtypes;
import org.solmerio.engine.sourcecode.coverage.volume.condition.Condition;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ConditionParserFactory;
import org.solmerio.engine.sourcecode.coverage.volume.condition.IConditionExtractor;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ISubConditionParser;

/** Analyzes a file and computes which lines are MC/DC coverable. */
public class McDcCoverableAnalyzer {

	/**
	 * @return a {@link ProbeCoverageInfo} holding the coverable probes of the
	 *         given element.
	 */
	public ProbeCoverageInfo analyze(TokenElementInfo tokenElement) throws SolmeRioException {
		// Probes are appended in the order the entities are listed; nothing is deduplicated.
		List<CoverageProbeBase> probes = new ArrayList<>();
		// Both parsers are chosen by the element's language and created once, then reused for
		// every statement of the element.
		IConditionExtractor conditionExtractor = ConditionParserFactory
				.createConditionExtractor(tokenElement.getLanguage());
		ISubConditionParser subConditionParser = ConditionParserFactory
				.createSubConditionParser(tokenElement.getLanguage());

		List<ShallowEntity> entities = ShallowEntityTraversalUtils
				.listAllEntities(tokenElement.getShallowEntitiesWithoutPreprocessorTokens());

		// Every listed entity is dispatched on its type; only statements and methods can add
		// probes.
		for (ShallowEntity entity : entities) {
			switch (entity.getType()) {
			case STATEMENT:
				processStatement(entity, conditionExtractor, subConditionParser, probes);
				break;

			case METHOD:
				// One statement probe per method, placed at the method's start line with column 0.
				probes.add(new SimpleStatementCoverageProbe(entity.getStartLine(), 0));
				break;

			default:
				// ignore
			}
		}

		return new ProbeCoverageInfo(false, probes);
	}

	/**
	 * Adds probes for return statements and for conditional statements.
	 *
	 * @throws SolmeRioException if the condition of the statement cannot be
	 *                         processed.
	 */
	private static void processStatement(ShallowEntity statement, IConditionExtractor conditionExtractor,
			ISubConditionParser subConditionParser, List<CoverageProbeBase> probes) throws SolmeRioException {

		// Subtype and name must match these exact strings; because of the else-if, a return
		// statement never also gets a decision probe.
		if (statement.getSubtype().equals("simple statement") && statement.getName().equals("return")) {
			probes.add(new SimpleStatementCoverageProbe(statement.getStartLine(), 0));
		} else if (ConditionalStatementSubtypes.isConditionalStatement(statement)) {
			Condition condition = conditionExtractor.extractCondition(statement);
			// A conditional statement whose condition the language's extractor cannot obtain
			// contributes no probe at all.
			if (condition == null) {
				return;
			}

			DecisionProbe decisionProbe = new DecisionProbe(statement.getStartLine(), 0, 0);
			List<Condition> subConditions = subConditionParser.getSubConditions(condition);

			// If the parser returns two sub-conditions, for example for a condition like a && b,
			// two conditions are added; with zero or one sub-condition the decision probe keeps no
			// conditions.
			if (subConditions.size() > 1) {
				for (int i = 0; i < subConditions.size(); i++) {
					decisionProbe.addCondition(new McDcCondition(false, ""));
				}
			}

			// The decision probe is added whether or not conditions were attached to it.
			probes.add(decisionProbe);
		}
	}
}
