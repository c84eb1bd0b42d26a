package com.melnevo.index.testcoverage;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Helper class that converts line-based coverage information provided by coverage reports to branch-based coverage by
 * analyzing the control flow structure of the respective source code file with the collected coverage information.
 */
public class LineCoverageToBranchCoverageConverter {

	/** Those statement types which have coverage collected on their condition in the first line. */
	private static final Set<String> SUBTYPES_WITH_CONDITION_IN_FIRST_LINE = CollectionUtils.asHashSet("if",
			"else if", "elseif", "for", "while", "exit");

	/** All coverable branches of the respective source file. */
	private final List<CodeBranch> coverableBranches;

	/** Output logger to use for reporting warnings. */
	private final ILogger logger;

	/**
	 * The set of lines within the source file which are fully covered, meaning that the coverage report to convert
	 * reported them as fully covered.
	 */
	private final SortedSet<Integer> fullyCoveredLines;

	/**
	 * The set of lines within the source file which are partially covered, meaning that the coverage report to
	 * convert reported them as partially covered.
	 */
	private final SortedSet<Integer> partiallyCoveredLines;

	/** Constructor. */
	public LineCoverageToBranchCoverageConverter(LineCoverageInfo lineCoverageInfo, List<CodeBranch> coverableBranches,
			ILogger logger) {
		this(lineCoverageInfo.getFullyCoveredLines(), lineCoverageInfo.getPartiallyCoveredLines(), coverableBranches,
				logger);
	}

	/** Constructor. */
	public LineCoverageToBranchCoverageConverter(Collection<Integer> fullyCoveredLines,
			Collection<Integer> partiallyCoveredLines, List<CodeBranch> coverableBranches, ILogger logger) {
		this.coverableBranches = coverableBranches;
		this.logger = logger;
		// The lines are copied into TreeSets because isBranchCovered needs ordered subSet range
		// queries.
		this.fullyCoveredLines = new TreeSet<>(fullyCoveredLines);
		this.partiallyCoveredLines = new TreeSet<>(partiallyCoveredLines);
	}

	/**
	 * Calculates the number of branches within the analyzed source file that are fully covered.
	 */
	public int calculateNumberOfCoveredBranches() {
		return CollectionUtils.filter(coverableBranches, this::isBranchCovered).size();
	}

	/**
	 * Determines whether the given branch is fully covered.
	 */
	protected boolean isBranchCovered(CodeBranch codeBranch) {
		if (codeBranch.isBranchNotPresent()) {
			return handleNotPresentBranch(codeBranch);
		}

		List<Integer> conditionLines = getConditionLines(codeBranch);
		// The body starts on the line after the last condition line; with condition lines 3 and 4
		// it starts at 5, and with no condition lines it starts at the branch start line.
		int branchStartLineNumber = conditionLines.stream().mapToInt(x -> x + 1).max()
				.orElseGet(codeBranch::getStartLine);
		// the branch body starts after the condition lines, but never before the branch start line
		branchStartLineNumber = Math.max(branchStartLineNumber, codeBranch.getStartLine());
		int branchEndLineNumber = codeBranch.getEndLine();
		// A branch whose condition runs to or past its end line has no body range to check and
		// counts as not covered.
		if (branchStartLineNumber > branchEndLineNumber) {
			this.logger.warn("Encountered branch with start line after end line: " + codeBranch);
			return false;
		}

		// A partially covered line counts only after the body start line, because a partial hit on
		// the first line may come from the condition itself.
		if (fullyCoveredLines.subSet(branchStartLineNumber, branchEndLineNumber + 1).isEmpty()
				&& partiallyCoveredLines.subSet(branchStartLineNumber + 1, branchEndLineNumber + 1).isEmpty()) {
			// no covered lines in the branch body, so fall back to the condition lines: the branch counts
			// as covered if all of its condition lines are fully covered
			if (fullyCoveredLines.containsAll(conditionLines) && !conditionLines.isEmpty()) {
				return true;
			}
			// otherwise the branch counts as covered if the condition lines of the counter branch are
			// fully covered. This assumes that the coverage report contains all coverable lines of the branch.
			if (codeBranch.getCounterBranch() != null
					&& fullyCoveredLines.containsAll(getConditionLines(codeBranch.getCounterBranch()))) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns the line numbers to check for fully covered to determine whether a given branch is covered.
	 */
	private static List<Integer> getConditionLines(CodeBranch branch) {
		// Method branches have no condition, so an empty list stops the fallback to condition
		// lines for them.
		if (branch.getEntity().getType() == EShallowEntityType.METHOD) {
			return Collections.emptyList();
		}
		if ("if".equals(branch.getEntity().getSubtype())) {
			return filteredLineRange(branch.getEntity().ownStartTokens());
		}
		// without an identifiable condition, the start line of the branch is used
		return Collections.singletonList(branch.getStartLine());
	}

	/**
	 * Returns the distinct lines of the given tokens, shifted by one to match the line numbering of the coverage,
	 * excluding tokens that are not relevant for the condition.
	 */
	private static List<Integer> filteredLineRange(List<IToken> tokens) {
		return tokens.stream()
				.filter(LineCoverageToBranchCoverageConverter::isRelevantConditionToken)
				.map(token -> token.getLineNumber() + 1).distinct().collect(Collectors.toList());
	}

	/**
	 * Given a token within an if statement, it returns whether the token can be used as input to determine the coverage
	 * of the condition. Only identifiers and literals are considered relevant, so e.g. brackets are filtered out.
	 */
	private static boolean isRelevantConditionToken(IToken token) {
		ETokenType.ETokenClass tokenClass = token.getType().getTokenClass();
		return tokenClass == ETokenType.ETokenClass.IDENTIFIER || tokenClass == ETokenType.ETokenClass.LITERAL;
	}

	/**
	 * Handles branches that were not present in the source code and are thus a bit tricky to handle as it's only
	 * important whether the current (non-existent) branch was taken in the runtime coverage and if the counter-branch
	 * is uncovered, then this one is (partially) covered.
	 *
	 * @see LineCoverageToBranchCoverageConverter#isBranchCovered(CodeBranch)
	 */
	private boolean handleNotPresentBranch(CodeBranch codeBranch) {
		// A missing default branch is never counted as covered.
		if ("default".equals(codeBranch.getDecision())) {
			return false;
		}
		if (codeBranch.getCounterBranch() == null) {
			return false;
		}

		String existingBranchSubType = codeBranch.getEntity().getSubtype();
		CodeBranch existingBranch = codeBranch.getCounterBranch();
		CCSMAssert.isFalse(existingBranch.isBranchNotPresent(), "Counter branch does not exist");
		int conditionLine = extractConditionLine(existingBranchSubType, existingBranch);

		if (fullyCoveredLines.contains(conditionLine)) {
			return true;
		} else if (partiallyCoveredLines.contains(conditionLine)) {
			// if the counter-branch is only covered partially, we know it was entered at all and
			// if it was not (completely) covered, this branch was taken at least once
			return !isBranchCovered(existingBranch);
		}
		return false;
	}

	/**
	 * Returns the line that the condition of the extracted existing branch is located on.
	 */
	private int extractConditionLine(String existingBranchSubType, CodeBranch existingBranch) {
		if (SUBTYPES_WITH_CONDITION_IN_FIRST_LINE.contains(existingBranchSubType)) {
			return existingBranch.getStartLine();
		} else if ("do".equals(existingBranchSubType)) {
			// The condition of a do loop is at its end, so the end line is checked in place of the
			// start line.
			return existingBranch.getEndLine();
		} else {
			this.logger.warn("Unexpected sub type when handling a not present branch: " + existingBranchSubType);
			// the start line is used as best guess for unexpected sub types
			return existingBranch.getStartLine();
		}
	}
}
