package org.solmerio.engine.index.analysis;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.analyses.StructuringConfiguration;
import org.solmerio.engine.index.findings.FindingsSynchronizerBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.ListMap;

import eu.cqse.check.framework.scanner.ETokenType.ETokenClass;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Finds the methods of the changed files (by the shallow parser's entities) whose length (lines of code), nesting
 * depth (statements enclosing a statement) or cyclomatic complexity is above the yellow or red threshold, and stores
 * a finding with that assessment for each. A deep nesting finding is located at each statement whose nested
 * statements lie deeper than the yellow threshold; the other findings at the whole method.
 */
@ASolmeRioProcessor(description = "Finds long, deeply nested and complex methods and synchronizes their findings.")
public class MethodStructureSynchronizer extends FindingsSynchronizerBase {

	/** The partition of the structure findings. */
	public static final String FINDINGS_PARTITION = "structure";

	/** The yellow threshold of the method length. */
	@ASolmeRioFieldParameter(parameter = "method-length", attribute = "yellow", description = "Yellow threshold of the method length in lines of code.")
	public double methodLengthYellow = 40;

	/** The red threshold of the method length. */
	@ASolmeRioFieldParameter(parameter = "method-length", attribute = "red", description = "Red threshold of the method length in lines of code.")
	public double methodLengthRed = 75;

	/** The yellow threshold of the nesting depth. */
	@ASolmeRioFieldParameter(parameter = "nesting-depth", attribute = "yellow", description = "Yellow threshold of the nesting depth.")
	public double nestingDepthYellow = 3;

	/** The red threshold of the nesting depth. */
	@ASolmeRioFieldParameter(parameter = "nesting-depth", attribute = "red", description = "Red threshold of the nesting depth.")
	public double nestingDepthRed = 5;

	/** The yellow threshold of the cyclomatic complexity. */
	@ASolmeRioFieldParameter(parameter = "complexity", attribute = "yellow", description = "Yellow threshold of the cyclomatic complexity.")
	public double complexityYellow = 10;

	/** The red threshold of the cyclomatic complexity. */
	@ASolmeRioFieldParameter(parameter = "complexity", attribute = "red", description = "Red threshold of the cyclomatic complexity.")
	public double complexityRed = 20;

	/** The type IDs of the findings to create (those switched on). */
	@ASolmeRioFieldParameter(parameter = "findings-types", attribute = "enabled", description = "The type IDs of the structure findings switched on.")
	public Set<String> enabledTypeIds = new HashSet<>(List.of(StructuringConfiguration.NESTING_DEPTH_TYPE_ID,
			StructuringConfiguration.METHOD_LENGTH_TYPE_ID, StructuringConfiguration.COMPLEXITY_TYPE_ID));

	/**
	 * Only added or changed files are analyzed; the collected findings are synchronized in the
	 * structure partition.
	 */
	@Override
	public Object process() throws SolmeRioException {
		ListMap<String, IndexFinding> findings = new ListMap<>();
		for (TokenElementInfo element : contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings())) {
			// A changed key may have no content element; it is skipped.
			if (element == null) {
				continue;
			}
			List<ShallowEntity> entities = element.getShallowEntitiesWithoutPreprocessorTokens();
			if (entities != null) {
				analyzeMethods(element, entities, findings);
			}
		}
		synchronizeFindings(findings, FINDINGS_PARTITION);
		return null;
	}

	/** Analyzes the methods (except lambdas) among the entities and their children. */
	private void analyzeMethods(TokenElementInfo element, List<ShallowEntity> entities,
			ListMap<String, IndexFinding> findings) {
		for (ShallowEntity entity : entities) {
			if (entity.getType() == EShallowEntityType.METHOD && !"lambda".equals(entity.getSubtype())) {
				// The name becomes part of a format string, so '%' must be doubled, or
				// String.format would fail or misformat. A null name shows as "null".
				String name = String.valueOf(entity.getName()).replace("%", "%%");
				addFinding(findings, element, entity, StructuringConfiguration.METHOD_LENGTH_TYPE_ID,
						StructuringConfiguration.LONG_METHOD_GROUP, countLinesOfCode(entity), methodLengthYellow,
						methodLengthRed, "Method '" + name + "' has %s lines of code");
				// Complexity is the number of branches plus one, so a method without branches has
				// 1.
				addFinding(findings, element, entity, StructuringConfiguration.COMPLEXITY_TYPE_ID,
						StructuringConfiguration.HIGH_COMPLEXITY_GROUP,
						CyclomaticComplexityAnalyzer.computeComplexity(entity.getChildren()) + 1, complexityYellow,
						complexityRed, "Method '" + name + "' has a cyclomatic complexity of %s");
				// The top-level statements of the method are enclosed by no statement, so they
				// have depth 0.
				findDeepNesting(element, entity.getChildren(), 0, findings);
			}
			analyzeMethods(element, entity.getChildren(), findings);
		}
	}

	/** Returns the number of lines of the method with code (not only comments). */
	private static int countLinesOfCode(ShallowEntity method) {
		// A line counts once however many tokens it has; a line with code and a trailing comment
		// counts, and a line with only comments does not.
		Set<Integer> lines = new HashSet<>();
		for (IToken token : method.includedTokens()) {
			if (token.getType().getTokenClass() != ETokenClass.COMMENT) {
				lines.add(token.getLineNumber());
			}
		}
		return lines.size();
	}

	/**
	 * Adds a deep nesting finding for each statement (enclosed by the given number of statements) whose nested
	 * statements lie deeper than the yellow threshold, with the deepest nesting below it.
	 */
	private void findDeepNesting(TokenElementInfo element, List<ShallowEntity> entities, int depth,
			ListMap<String, IndexFinding> findings) {
		for (ShallowEntity statement : entities) {
			// Non-statements (such as nested types or methods) are not descended into;
			// analyzeMethods covers nested methods.
			if (statement.getType() != EShallowEntityType.STATEMENT) {
				continue;
			}
			// getMaxDepth returns exactly depth when there are no nested statements, so maxDepth >
			// depth means the statement has nested statements.
			int maxDepth = getMaxDepth(statement.getChildren(), depth + 1);
			// Example with yellow 3: a statement at depth 3 with a child at depth 4 gets a finding
			// of 4. Nothing below it is searched, so a deep subtree yields one finding. The value
			// is always above yellow, since maxDepth >= depth + 1 > yellow.
			if (depth + 1 > nestingDepthYellow && maxDepth > depth) {
				addFinding(findings, element, statement, StructuringConfiguration.NESTING_DEPTH_TYPE_ID,
						StructuringConfiguration.DEEP_NESTING_GROUP, maxDepth, nestingDepthYellow, nestingDepthRed,
						"Code is nested %s levels deep");
			} else {
				findDeepNesting(element, statement.getChildren(), depth + 1, findings);
			}
		}
	}

	/** Returns the largest number of enclosing statements of the statements among the entities (or depth - 1). */
	private static int getMaxDepth(List<ShallowEntity> entities, int depth) {
		// With no statements among the entities, depth - 1 (the enclosing statement's depth) comes
		// back.
		int maxDepth = depth - 1;
		for (ShallowEntity statement : entities) {
			if (statement.getType() == EShallowEntityType.STATEMENT) {
				maxDepth = Math.max(maxDepth, Math.max(depth, getMaxDepth(statement.getChildren(), depth + 1)));
			}
		}
		return maxDepth;
	}

	/**
	 * Adds a finding of the type at the entity if it is switched on and the value is above the yellow threshold: red
	 * above the red threshold, else yellow. The message format gets the value, the exceeded threshold is appended.
	 */
	private void addFinding(ListMap<String, IndexFinding> findings, TokenElementInfo element, ShallowEntity entity,
			String typeId, String group, int value, double yellow, double red, String messageFormat) {
		// Only values strictly above yellow give a finding; a value equal to the threshold gives
		// none.
		if (!enabledTypeIds.contains(typeId) || value <= yellow) {
			return;
		}
		ETrafficLightColor assessment = ETrafficLightColor.YELLOW;
		double threshold = yellow;
		// A value equal to the red threshold stays yellow.
		if (value > red) {
			assessment = ETrafficLightColor.RED;
			threshold = red;
		}
		// Example: 80 lines with red 75 gives "Method 'foo' has 80 lines of code (threshold: 75)".
		String message = String.format(messageFormat, value) + " (threshold: " + formatThreshold(threshold) + ")";
		String uniformPath = element.getUniformPath();
		TextRegionLocation location = new TextRegionLocation(uniformPath, uniformPath, entity.getStartOffset(),
				entity.getEndOffset(), entity.getStartLine(), entity.getEndLine());
		IndexFinding finding = new IndexFinding(
				new DetachedFinding(group, StructuringConfiguration.STRUCTURE_NAME, message, location),
				IndexFinding.REAL_TIME_ANALYSIS_TIMESTAMP, typeId);
		finding.setAssessment(assessment);
		findings.add(uniformPath, finding);
	}

	/** Formats a threshold without a fraction if it is whole. */
	private static String formatThreshold(double threshold) {
		// Example: 40.0 gives "40" and 2.5 gives "2.5".
		if (threshold == Math.rint(threshold)) {
			return String.valueOf((long) threshold);
		}
		return String.valueOf(threshold);
	}
}
