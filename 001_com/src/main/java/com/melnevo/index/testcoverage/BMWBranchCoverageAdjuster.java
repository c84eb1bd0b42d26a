package com.melnevo.index.testcoverage;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Adjusts the number of coverable branches as described in {@link #calculateAdjustedCoverableBranchCount}.
 */
public class BMWBranchCoverageAdjuster {

    /**
     * Function that adjusts the coverable branches for C/C++ coverage.
     * <p>
     * A branch is a condition (or entity as called in codeBranch) and its inverse. If one branch is coverable, the
     * other one should be as well.
     * <p>
     * We do this by counting the single code branches. A code branch is counted if it or its counter branch contains
     * at least one line with coverage information. If no line has coverage information, all branches are counted.
     */
    public static int calculateAdjustedCoverableBranchCount(List<CodeBranch> coverableBranches,
            LineCoverageInfo lineCoverageInfo, ILogger logger) {
        // Fully, partially and uncovered lines together form every line that has any coverage
        // information.
        SortedSet<Integer> linesWithCoverage = new TreeSet<>();
        linesWithCoverage.addAll(lineCoverageInfo.getFullyCoveredLines());
        linesWithCoverage.addAll(lineCoverageInfo.getPartiallyCoveredLines());
        linesWithCoverage.addAll(lineCoverageInfo.getUncoveredLines());
        // With no coverage information at all, no branch can be excluded, so every branch is
        // counted.
        if (linesWithCoverage.isEmpty()) {
            return coverableBranches.size();
        }
        return CollectionUtils
                .filter(coverableBranches, branch -> isBranchOrCounterBranchCoverable(branch, linesWithCoverage, logger))
                .size();
    }

    /**
     * Checks if the {@link CodeBranch} or its {@link CodeBranch#getCounterBranch()} is coverable. If the branch itself
     * is not present, only its counter branch is checked.
     */
    private static boolean isBranchOrCounterBranchCoverable(CodeBranch branch, SortedSet<Integer> linesWithCoverage,
            ILogger logger) {
        if (branch.isBranchNotPresent()) {
            // A branch marked as not present is counted only through its counter branch, so a
            // missing side never makes the pair coverable.
            return isBranchCoverable(branch.getCounterBranch(), linesWithCoverage, logger);
        }
        return isBranchCoverable(branch, linesWithCoverage, logger)
                || isBranchCoverable(branch.getCounterBranch(), linesWithCoverage, logger);
    }

    /** Check if a range of lines in a C/C++ {@link CodeBranch} has any coverage. */
    private static boolean isBranchCoverable(CodeBranch branch, SortedSet<Integer> linesWithCoverage, ILogger logger) {
        // A branch without a counter branch gives null here, which counts as not coverable.
        if (branch == null) {
            return false;
        }
        // make sure we don't count "BRANCH_NOT_PRESENT" twice
        CCSMAssert.isFalse(branch.isBranchNotPresent(), "Branch must exist");
        // An inverted range would make subSet throw, so it is logged and treated as not coverable.
        if (branch.getStartLine() > branch.getEndLine()) {
            logger.warn("Encountered branch with start line after end line: " + branch);
            return false;
        }
        // The upper bound of subSet is exclusive, so one is added to include the end line; lines 3
        // to 5 query the range 3 to 6.
        return !linesWithCoverage.subSet(branch.getStartLine(), branch.getEndLine() + 1).isEmpty();
    }
}
