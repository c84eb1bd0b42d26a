package com.melnevo.index.testimpact;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Updates the impacted tests index when code changes or new test results are uploaded
 */
public class ImpactedTestsIndexUpdater {

    /** The timestamp of the current commit we calculate test impact for */
    private final long commitTimestamp;

    /** The index of impacted tests, mapping from {@link PartitionAndTest} to {@link ImpactReason} */
    private final ImpactedTestsIndex impactedTestsIndex;

    /** The constructor */
    ImpactedTestsIndexUpdater(long commitTimestamp, ImpactedTestsIndex impactedTestsIndex) {
        this.commitTimestamp = commitTimestamp;
        this.impactedTestsIndex = impactedTestsIndex;
    }

    /**
     * Updates the impact information for code changes. The previous (parent) revision and the current commits
     * {@link TestsToMethodsMapIndex} must be provided. The delta operation performed on the method info index must be
     * given in the {@link KeyDelta} {@code methodInfoIndexDelta}. Finally, a {@link MethodLocationMapper} must be
     * provided that is able to map method locations between the parent and current commit.
     */
    public void updateMethodInfos(TestsToMethodsMapIndex parentTestsToMethodsMapIndex, KeyDelta methodInfoIndexDelta,
            TestsToMethodsMapIndex testsToMethodsMapIndex, MethodLocationMapper methodLocationMapper)
            throws StorageException {
        // Without method info changes there are no renames, deletions or body changes to apply.
        if (methodInfoIndexDelta.isEmpty()) {
            return;
        }
        // The whole index is loaded and later rewritten, so every stored reason gets remapped.
        Map<PartitionAndTest, ImpactReason> impactedTests = impactedTestsIndex.getAllImpactedTests();

        // Stored signatures are moved to the child revision first, so that the new change reasons
        // below merge onto the same keys. The return value is ignored because every entry is
        // rewritten anyway.
        impactedTests.values()
                .forEach(impactReason -> impactReason.transform(methodLocationMapper::mapParentToChildMethodLocation));

        // Code deletion happened, mark all tests covering deleted methods as impacted
        Set<PartitionAndTest> testsCoveringDeletion = getImpactedTests(parentTestsToMethodsMapIndex,
                methodLocationMapper.getMethodLocationsDeletedInChildRevision());
        // Deleted methods exist only in the parent revision, hence the lookup in the parent index;
        // the reason carries the timestamp but no method.
        ImpactReason deletionReason = ImpactReason.codeDeletionAt(commitTimestamp);
        mergeImpactedTests(impactedTests, testsCoveringDeletion, deletionReason);

        // Code changed, mark all tests covering changed methods as impacted
        Set<String> changedMethods = methodLocationMapper.getMethodLocationsInChildRevisionWithChangedMethodBody();
        // Changed methods are child locations and are therefore looked up in the current index.
        Set<PartitionAndTest> testsCoveringChange = getImpactedTests(testsToMethodsMapIndex, changedMethods);
        ImpactReason codeChangeReason = ImpactReason.codeChangeAt(commitTimestamp, changedMethods);
        // Both reasons have the same timestamp, so the order of the two merges does not change a
        // test's timestamp.
        mergeImpactedTests(impactedTests, testsCoveringChange, codeChangeReason);

        // Tests not touched here are rewritten as well, now with their remapped signatures.
        impactedTestsIndex.insertOrReplaceImpactedTests(impactedTests);
    }

    /**
     * Returns the set of impacted tests for the given method infos, using the specified
     * {@link TestsToMethodsMapIndex}.
     */
    private static Set<PartitionAndTest> getImpactedTests(TestsToMethodsMapIndex testsToMethodsMapIndex,
            Set<String> methodInfos) throws StorageException {
        // All partitions are queried, so covering tests from every partition count.
        Set<String> allPartitions = new HashSet<>(testsToMethodsMapIndex.getPartitions());
        return testsToMethodsMapIndex.getAllCoveringTestsForMethodsMerged(allPartitions, methodInfos);
    }

    /**
     * Merges all tests with the provided impact reason into the map.
     */
    private static void mergeImpactedTests(Map<PartitionAndTest, ImpactReason> impactedTests,
            Set<PartitionAndTest> tests, ImpactReason impactReason) {
        for (PartitionAndTest test : tests) {
            // A test not yet present receives this very reason instance, so all new tests in the
            // loop share it.
            impactedTests.merge(test, impactReason, ImpactReason::merge);
        }
    }

    /**
     * Updates the impact information for test results. The current commits {@link TestExecutionIndex} and the
     * {@link KeyDelta} {@code testExecutionIndexDelta} containing the added, changed, or deleted tests must be
     * provided.
     */
    public void updateTestExecutions(TestExecutionIndex testExecutionIndex, KeyDelta testExecutionIndexDelta)
            throws StorageException {
        // Without added, changed or deleted executions the index stays untouched.
        if (testExecutionIndexDelta.isEmpty()) {
            return;
        }
        // Remove all reports that were deleted
        impactedTestsIndex.removeTestsByKey(testExecutionIndexDelta.getDeletedKeysAsStrings());

        // Add all reports that were added or changed
        List<PartitionAndPath> addedOrChangedTestKeys = PartitionIndexBase.getPartitionAndPaths(
                testExecutionIndexDelta.getAddedOrChangedKeysAsStrings());
        // Only executions whose keys were added or changed are read back.
        List<TestExecutionWithPartition> addedOrChangedTests = testExecutionIndex
                .getTestExecutionsForPartitionAndPaths(addedOrChangedTestKeys);

        // A test reported with several results in this delta appears in several groups.
        SetMap<ETestExecutionResult, PartitionAndTest> testsByResult = groupByResult(addedOrChangedTests);

        // Remove all passed tests, as we only care about the latest test result we know and one pass should discard that
        // result
        impactedTestsIndex.removeTests(testsByResult.getCollectionOrEmpty(ETestExecutionResult.PASSED));

        // Retrieve all (now) impacted tests without the passed ones, and merge in the newly uploaded test impact reasons
        Map<PartitionAndTest, ImpactReason> impactedTests = impactedTestsIndex.getAllImpactedTests();
        // ImpactReason.merge keeps the higher-ordinal result, so the order of these four calls
        // does not decide the stored result; timestamps of earlier code changes are kept.
        mergeImpactedTests(impactedTests, testsByResult.getCollectionOrEmpty(ETestExecutionResult.SKIPPED),
                ImpactReason.testResultOf(ETestExecutionResult.SKIPPED));
        mergeImpactedTests(impactedTests, testsByResult.getCollectionOrEmpty(ETestExecutionResult.IGNORED),
                ImpactReason.testResultOf(ETestExecutionResult.IGNORED));
        mergeImpactedTests(impactedTests, testsByResult.getCollectionOrEmpty(ETestExecutionResult.ERROR),
                ImpactReason.testResultOf(ETestExecutionResult.ERROR));
        mergeImpactedTests(impactedTests, testsByResult.getCollectionOrEmpty(ETestExecutionResult.FAILURE),
                ImpactReason.testResultOf(ETestExecutionResult.FAILURE));

        // Writes back every entry, including those loaded but not touched here.
        impactedTestsIndex.insertOrReplaceImpactedTests(impactedTests);
    }

    /**
     * Returns a map that maps from each {@link ETestExecutionResult} to the set of {@link PartitionAndTest}s that
     * achieved this result.
     */
    private static SetMap<ETestExecutionResult, PartitionAndTest> groupByResult(List<TestExecutionWithPartition> tests) {
        SetMap<ETestExecutionResult, PartitionAndTest> result = new SetMap<>();
        for (TestExecutionWithPartition test : tests) {
            result.add(test.getTestExecution().getResult(), PartitionAndTest.createFromTestId(test.getPartition(),
                    test.getTestExecution().getUniformPath()));
        }
        return result;
    }
}
