package com.melnevo.index.testcoverage;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.SubTypeNames;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.cqse.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;
import org.solmerio.engine.sourcecode.coverage.volume.ConditionalStatementSubtypes;
import org.solmerio.engine.sourcecode.coverage.volume.condition.Condition;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ConditionParserFactory;
import org.solmerio.engine.sourcecode.coverage.volume.condition.IConditionExtractor;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ISubConditionParser;
import org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc.BranchBasedCtcSkipPragmaFilter;
import org.solmerio.engine.sourcecode.shallowparser.preprocessor.lcov.LcovExclusionFilter;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Determine volume (number of branches) and coverable branch details, see
 * {@link CoverableBranchInfo} for available data.
 */
public class CoverableBranchAnalyzer {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Volume is simply the number of branches left after filtering, so every entry counts once,
	 * including false branches that are marked as not present.
	 */
	public CoverableBranchInfo getBranchInfo(TokenElementInfo tokenElement) throws SolmeRioException {
		ELanguage language = tokenElement.getLanguage();
		CCSMAssert.isTrue(ConditionalStatementSubtypes.supportsLanguage(language),
				"Language " + tokenElement.getLanguage().getReadableName() + " not supported. Element: "
						+ tokenElement.getUniformPath());

		// The shallow entities are the ones corrected for line coverage, so branch lines match the
		// lines that coverage data refers to.
		List<CodeBranch> branches = determineAndFilterBranches(tokenElement.getUniformPath(),
				CoverageMetricSynchronizerBase.getShallowEntitiesForLineCoverageCorrection(tokenElement),
				language, tokenElement.getPreprocessedTokens());
		return new CoverableBranchInfo(branches.size(), branches);
	}

	/** Computes a list of {@link CodeBranch}.*/
	List<CodeBranch> determineAndFilterBranches(String uniformPath, List<ShallowEntity> entities,
												ELanguage language, List<IToken> tokens) throws SolmeRioException {
		IConditionExtractor conditionExtractor = ConditionParserFactory.createConditionExtractor(language);
		ISubConditionParser subConditionParser = ConditionParserFactory.createSubConditionParser(language);

		List<CodeBranch> branches = determineBranches(uniformPath, language, entities, conditionExtractor,
				subConditionParser);

		return filterBranches(language, entities, branches, tokens);
	}

	private static List<CodeBranch> filterBranches(ELanguage language, List<ShallowEntity> entities,
												   List<CodeBranch> branches, List<IToken> tokens) {
		if (language == ELanguage.CPP) {
			BranchBasedCtcSkipPragmaFilter ctcFilter = new BranchBasedCtcSkipPragmaFilter(branches);
			ShallowEntityTraversalUtils.selectEntities(entities, ctcFilter);

			Set<CodeBranch> retainedCtcBranches = ctcFilter.getRetainedCodeBranches();
			Set<CodeBranch> retainedLcovBranches = LcovExclusionFilter
					.computeRetainedCodeBranches(tokens, branches);

			// A branch survives only if both filters retain it; going through a set means the
			// original order of the list is not kept.
			return new ArrayList<>(
					CollectionUtils.intersectionSet(retainedCtcBranches, retainedLcovBranches));
		}
		return branches;
	}

	private List<CodeBranch> determineBranches(String uniformPath, ELanguage language,
											   List<ShallowEntity> entities, IConditionExtractor conditionExtractor,
											   ISubConditionParser subConditionParser) {
		List<CodeBranch> branches = new ArrayList<>();

		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD);
		for (ShallowEntity method : methods) {
			List<ShallowEntity> statements = ShallowEntityTraversalUtils
					.listEntitiesOfType(method.getChildren(), EShallowEntityType.STATEMENT);
			// A method with no statements adds no branch, except a C++ constructor whose start
			// tokens hold a colon, since its initializer list still runs code.
			if (statements.isEmpty() && !isCppConstructorWithInitializerList(language, method)) {
				continue;
			}
			// Every method that is kept contributes one branch of its own, ahead of the branches
			// of its statements.
			CodeBranch branch = new CodeBranch(method);
			branches.add(branch);

			for (ShallowEntity entity : statements) {
				try {
					// A failure in one statement is logged and skipped, so the other statements of
					// the method and the other methods are still analysed.
					addBranchesFromEntity(entity, branches, conditionExtractor, subConditionParser);
				} catch (SolmeRioException e) {
					LOGGER.warn(
							String.format("Coverable branch determination failed for an " +
											"entity in [%s]. [Skipping entity: %s]",
									uniformPath, entity), e);
				}
			}
		}
		return branches;
	}

	private static boolean isCppConstructorWithInitializerList(ELanguage language, ShallowEntity method) {
		return ShallowParsingUtils.isCppConstructor(language, method)
				&& TokenStreamUtils.firstTokenOfType(method.ownStartTokens(), ETokenType.COLON) != -1;
	}

	/** Tests whether the given entity is the Ada <b>exit when</b> statement. */
	public static boolean isExitWhen(ShallowEntity entity) {
		return TokenStreamUtils.startsWith(entity.includedTokens(), ETokenType.EXIT,
				ETokenType.WHEN);
	}

	/** Adds branch information for a given entity. */
	private void addBranchesFromEntity(ShallowEntity entity, List<CodeBranch> branches,
									   IConditionExtractor conditionExtractor, ISubConditionParser subConditionParser)
			throws SolmeRioException {

		// Empty entities carry no tokens, and the language lookup below needs at least one token.
		if (entity.isEmpty()) {
			return;
		}

		String entitySubtype = entity.getSubtype();
		ELanguage language = CollectionUtils.getAny(entity.includedTokens()).getLanguage();

		// Because of operator precedence, an Ada exit when statement is always handled as
		// conditional, whether or not its condition is constant.
		if (ConditionalStatementSubtypes.isConditionalStatement(entity) &&
				hasNonConstantSubCondition(entity, conditionExtractor, subConditionParser)
				|| language == ELanguage.ADA && isExitWhen(entity)) {
			handleConditionalBlock(entity, branches);
		} else if (language == ELanguage.ADA && "case".equalsIgnoreCase(entitySubtype)) {
			handleAdaCase(entity, branches);
		} else if ((language == ELanguage.CPP || language == ELanguage.CS ||
				language == ELanguage.JAVA) && "switch".equals(entitySubtype)) {
			handleClikeSwitch(entity, branches);
		} else if (CommonUtils.isOneOf(language, ELanguage.JAVA, ELanguage.CS)
				&& "catch".equals(entitySubtype)) {
			handleCatchBlock(entity, branches);
		}
	}

	/** Adds branch information for a conditional block (if statement, elsif,
	 * exit… when). */
	private void handleConditionalBlock(ShallowEntity entity, List<CodeBranch> branches) {
		CodeBranch branchForTrue = new CodeBranch(entity, true);
		branches.add(branchForTrue);

		// The true branch has already been added, so an unknown subtype only logs an error and
		// leaves the true branch without a counterpart.
		if (CommonUtils.isOneOf(entity.getSubtype(), SubTypeNames.IF_CONDITION_SUB_TYPE_NAMES)) {
			handleFalseBranchOfIfConditionStatement(entity, branches, branchForTrue);
		} else if (CommonUtils.isOneOf(entity.getSubtype(), SubTypeNames.LOOP_SUB_TYPE_NAMES)) {
			handleFalseBranchOfLoopWithCondition(entity, branches, branchForTrue);
		} else if ("exit".equals(entity.getSubtype())) {
			handleFalseBranchOfAdaExit(entity, branches, branchForTrue);
		} else {
			LOGGER.error("Incomplete conditional handling! Unsupported sub type: " + entity.getSubtype());
		}
	}

	/**
	 * Handles the corner case for the <b>exit when</b> statement of Ada. Example:
	 * 
	 * <pre>
	 *   exit when
	 *    (first_ptr = null) or else
	 *    (second_ptr = null);
	 * </pre>
	 * 
	 * The false branch covers the lines after the exit statement up to the
	 * end of the enclosing block. If there are no such lines, the false branch
	 * is marked as not present.
	 */
	private static void handleFalseBranchOfAdaExit(ShallowEntity entity, List<CodeBranch> branches,
			CodeBranch branchForTrue) {
		CodeBranch branchForFalse = new CodeBranch(entity, false);

		boolean branchExists = false;
		if (entity.getParent() != null) {
			// The false branch runs from the line after the exit statement to the line before the
			// end of the parent. For example, a true branch ending on line 10 inside a parent that
			// ends on line 14 gives a false branch on lines 11 to 13.
			int startLine = branchForTrue.getEndLine() + 1;
			int endLine = entity.getParent().getEndLine() - 1;
			
			if(startLine <= endLine) {
				branchForFalse.setStartLine(startLine);
				branchForFalse.setEndLine(endLine);
				branchExists = true;
			}
		}

		// If there is no parent, or no line lies between them, the false branch is still added but
		// marked as not present, and it is tied to the true branch.
		if (!branchExists) {
			branchForFalse.markBranchAsNotPresent();
			branchForFalse.setCounterBranch(branchForTrue);
		}
		branches.add(branchForFalse);
	}

	/**
	 * Adds the false branch information for a given if condition
	 * statement(<b>if</b> , <b>else if</b> etc.).
	 */
	private static void handleFalseBranchOfIfConditionStatement(ShallowEntity entity, List<CodeBranch> branches,
			CodeBranch branchForTrue) {

		// The following statements are computed before the early returns; they are only needed for
		// the else and else if lookups further down.
		List<ShallowEntity> followingStatements = getFollowingStatementsOnSameLevel(entity);

		if ("elsif".equals(entity.getSubtype())) {
			return; // false branches of elsif are currently not added!
		}

		if (getFollowingElseIf(followingStatements) != null) {
			return; // false branches of ifs with elsif are currently not added!
		}

		// Without an else branch the false branch is added but marked as not
		// present and placed at the end of the true branch
		if (CommonUtils.isOneOf(entity.getSubtype(), SubTypeNames.IF_CONDITION_CONDITIONAL_SUB_TYPE_NAMES)) {
			CodeBranch branchForFalse = new CodeBranch(entity, false);

			int startLine;
			int endLine;
			ShallowEntity elseEntity = getFollowingElse(followingStatements);
			if (elseEntity == null) {
				// no else found
				branchForFalse.markBranchAsNotPresent();
				// When the false branch is absent it spans no lines of its own, so it is placed as
				// a single line at the end of the true branch.
				startLine = branchForTrue.getEndLine();
				endLine = startLine;
			} else {
				startLine = elseEntity.getStartLine();
				endLine = elseEntity.getEndLine();
			}
			branchForFalse.setStartLine(startLine);
			branchForFalse.setEndLine(endLine);
			branchForFalse.setCounterBranch(branchForTrue);
			branches.add(branchForFalse);
		}
	}

	/**
	 * Adds the false branch of a loop(<b>for</b>, <b>While</b>, <b> loop</b> ,
	 * <b> exit</b> ,<b> foreach</b> in Ada and so on.).
	 */
	private static void handleFalseBranchOfLoopWithCondition(ShallowEntity entity, List<CodeBranch> branches,
			CodeBranch branchForTrue) {
		int line = branchForTrue.getEndLine();
		CodeBranch branchForFalse = new CodeBranch(entity, false);
		// A loop's false branch is always absent and sits on the last line of the true branch, so
		// it only counts as volume.
		branchForFalse.markBranchAsNotPresent();
		branchForFalse.setStartLine(line);
		branchForFalse.setEndLine(line);
		branchForFalse.setCounterBranch(branchForTrue);
		branches.add(branchForFalse);
	}

	/**
	 * Adds the code branches for a catch block to the given list of branches
	 * for the given exception entity.
	 */
	private static void handleCatchBlock(ShallowEntity entity, List<CodeBranch> branches) {
		CodeBranch branchForTrue = new CodeBranch(entity, true);

		// Shift the branch to the lines of the catch block

		branchForTrue.setStartLine(entity.getStartLine());
		branchForTrue.setEndLine(entity.getEndLine());
		branches.add(branchForTrue);
	}

	/**
	 * Returns the statements following the given entity on the same level. If
	 * the entity is not found among its parent's children, all children are
	 * returned.
	 */
	private static List<ShallowEntity> getFollowingStatementsOnSameLevel(ShallowEntity entity) {

		if (entity.getParent() == null) {
			return Collections.emptyList();
		}

		List<ShallowEntity> statementsOnSameLevel = entity.getParent().getChildren();
		int indexOfEntity = statementsOnSameLevel.indexOf(entity);
		// If the entity is not found among its parent's children, all siblings are searched,
		// including those before the entity.
		if (indexOfEntity == -1) {
			return statementsOnSameLevel;
		}
		return statementsOnSameLevel.subList(indexOfEntity + 1, statementsOnSameLevel.size());
	}

	/** Returns {@code null} if no
	 * elseIf entity was found.*/
	private static ShallowEntity getFollowingElseIf(List<ShallowEntity> followingStatements) {
		return getFollowingElementOfConditional(followingStatements, "else if");
	}

	/** Returns {@code null} if no else entity was found.*/
	private static ShallowEntity getFollowingElse(List<ShallowEntity> followingStatements) {
		return getFollowingElementOfConditional(followingStatements, "else");
	}

	private static ShallowEntity getFollowingElementOfConditional(List<ShallowEntity> followingStatements,
																  String subTypeName) {
		for (ShallowEntity entity : followingStatements) {
			// A following plain if starts a new conditional, so the search stops there and an else
			// after it is not assigned to this one.
			if ("if".equals(entity.getSubtype())) {
				return null;
			}
			if (subTypeName.equals(entity.getSubtype())) {
				return entity;
			}
		}
		return null;
	}

	/**
	 * Checks whether the given entity does have sub conditions. Also returns
	 * {@code true} if no condition could be extracted.
	 */
	private static boolean hasNonConstantSubCondition(ShallowEntity entity, IConditionExtractor conditionExtractor,
			ISubConditionParser subConditionParser) throws SolmeRioException {
		Condition condition = conditionExtractor.extractCondition(entity);
		if (condition == null) {
			// When no condition can be extracted, the entity is treated as a real branch rather
			// than dropped.
			return true;
		}

		List<Condition> subConditions = subConditionParser.getSubConditions(condition);
		return !subConditions.isEmpty();

	}

	/** Adds the code branches for a C/C++/Java/C# switch statement to the
	 * given list of branches for the given switch entity. */
	private static void handleClikeSwitch(ShallowEntity entity, List<CodeBranch> branches) {
		boolean possibleStackedCases = false;
		CodeBranch currentBranch = null;

		for (ShallowEntity child : entity.getChildren()) {

			// A non-META child is a statement under a label, so the next label cannot be stacked
			// onto the previous one.
			if (child.getType() != EShallowEntityType.META) {
				possibleStackedCases = false;
				continue;
			}

			// Preprocessor directives leave the stacking state as it is, so labels separated by an
			// #ifdef still merge.
			if (child.getSubtype().startsWith("#")) {
				// Ignore preprocessor directives.
				continue;
			}

			switch (child.getSubtype()) {
			case "case":
				// Consecutive case and default labels with no statement between them share one
				// branch; for example, `case 1: case 2: x();` yields a single branch.
				currentBranch = createNewBranchIfNecessary(branches, possibleStackedCases, currentBranch, child);
				possibleStackedCases = true;
				break;
			case "default":
				currentBranch = createNewBranchIfNecessary(branches, possibleStackedCases, currentBranch, child);
				possibleStackedCases = true;
				break;
			default:
				possibleStackedCases = false;
				break;
			}
		}

		// if for some reason, this is null we ignore this switch
		if (currentBranch != null) {
			currentBranch.setEndLine(entity.getEndLine() - 1);
			branches.add(currentBranch);
		}
	}

	/**
	 * Starts a new branch at the given case/default label unless it directly
	 * follows another case/default label. The previous branch is then ended
	 * before the label and added to the list.
	 */
	private static CodeBranch createNewBranchIfNecessary(List<CodeBranch> branches,
			boolean possibleStackedCases, CodeBranch currentBranch, ShallowEntity child) {

		if (!possibleStackedCases) {
			if (currentBranch != null) {
				// The previous branch ends on the line just before the new label, so the label's
				// own line belongs to the new branch.
				currentBranch.setEndLine(child.getStartLine() - 1);
				branches.add(currentBranch);
			}
			currentBranch = new CodeBranch(child);
		}
		return currentBranch;
	}

	/**
	 * Adds the code branches for a Ada case statement to the given list of
	 * branches for the given case entity.
	 */
	private static void handleAdaCase(ShallowEntity entity, List<CodeBranch> branches) {

		boolean hadWhenOthers = false;
		for (ShallowEntity child : entity.getChildren()) {
			if (child.getType() == EShallowEntityType.STATEMENT && "when".equalsIgnoreCase(child.getSubtype())) {
				branches.add(new CodeBranch(child));

				List<IToken> includedTokens = child.includedTokens();
				// The second token is checked for OTHERS to detect `when others`. A one-token when
				// cannot match this check.
				if (includedTokens.size() > 1 && includedTokens.get(1).getType() == ETokenType.OTHERS) {
					hadWhenOthers = true;
				}
			}
		}
		// Without `when others` an implicit others branch is added, so the fall-through path is
		// still counted.
		if (!hadWhenOthers) {
			branches.add(new CodeBranch(entity, "others"));
		}
	}


	/** Representation for a coverable branches, i.e. general volume and
	 * detailed list of coverable branches.*/
	public static final class CoverableBranchInfo {
		private final int volume;

		private final List<CodeBranch> codeBranches;

		public CoverableBranchInfo(int volume, List<CodeBranch> codeBranches) {
			this.volume = volume;
			// The list is stored as given, not copied.
			this.codeBranches = codeBranches;
		}

		/** Total volume. */
		public int getVolume() {
			return volume;
		}

		/** Coverable branches.*/
		public List<CodeBranch> getCodeBranches() {
			return codeBranches;
		}
	}
}
