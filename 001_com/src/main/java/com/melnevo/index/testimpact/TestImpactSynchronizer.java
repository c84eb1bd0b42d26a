/*
 * Updates the test-impact data for one commit. process first records test executions from the
 * execution delta. It then merges the partitions of all parent tests-to-methods indexes and stops
 * if there are none. Otherwise it builds method location mappers. When the method info delta is
 * non-empty, it picks a single- or multi-parent strategy, stores the strategy's update, copies the
 * parent partitions and records the changed tests in the change index. Finally it updates the
 * impacted tests against the first parent mapping. The three setters fill the fields that process
 * reads, and each profiling section name gets a "Single parent" or "Multi parent" prefix.
 */
package com.melnevo.index.testimpact;

import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Synchronizes the various indexes needed to calculate test impact on
 * checked-in revisions.
 */
@ASolmeRioProcessor(description = "Implements test impact synchronization.")
public class TestImpactSynchronizer extends SolmeRioProcessorBase {

	/** Profiling monitor */
	private IProfilingMonitor profilingMonitor;

	/** Commit of revision currently being synchronized */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** Current method info index */
	private MethodInfoIndex methodInfoIndex;

	/** Parent method info indices */
	private MethodInfoIndex[] parentMethodInfoIndices;

	/** Current method info index delta */
	private KeyDelta methodInfoIndexDelta;

	/* Tests-to-methods mapping indexes: */

	/** Current tests-to-methods map index */
	private TestsToMethodsMapIndex testsToMethodsMapIndex;

	/** Parent tests-to-methods map indices */
	private TestsToMethodsMapIndex[] parentTestsToMethodsMapIndices;

	/* Test execution indexes: */

	/** Test execution index */
	private TestExecutionIndex testExecutionIndex;

	private KeyDelta testExecutionIndexDelta;

	/** Impacted tests index */
	@ASolmeRioFieldParameter(parameter = "impacted-tests", attribute = "rw-index", description = "The impacted tests index.")
	public ImpactedTestsIndex impactedTestsIndex;

	/** Commit descriptor index */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "r-index", description = "The commit descriptor index.")
	public CommitDescriptorIndex commitDescriptorIndex;

	/** The index that stores for each commit which tests were changed. */
	@ASolmeRioFieldParameter(parameter = "testwise-coverage-changes", attribute = "rw-index", description = "The testwise coverage change index.")
	public TestwiseCoverageChangeIndex testwiseCoverageChangeIndex;

	/** Sets the method info index, its parent indices and its delta. */
	@ASolmeRioParameter(name = "tga-method-info", minOccurrences = 1, maxOccurrences = 1, description = "Index containing method info.")
	public void setMethodInfoIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The method info index.") MethodInfoIndex methodInfoIndex,
			@ASolmeRioAttribute(name = "r-all-parent-indexes", description = "The parent method info indices.") MethodInfoIndex[] parentMethodInfoIndices,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta methodInfoIndexDelta) {
		this.methodInfoIndex = methodInfoIndex;
		this.parentMethodInfoIndices = parentMethodInfoIndices;
		this.methodInfoIndexDelta = methodInfoIndexDelta;
	}

	/**
	 * Sets the tests-to-methods map index and its parent indices. Without
	 * parents, an empty in-memory index is used as the single parent.
	 */
	@ASolmeRioParameter(name = "tests-to-methods", minOccurrences = 1, maxOccurrences = 1, description = "The tests to methods mapping index.")
	public void setTestToMethodsMapIndices(
			@ASolmeRioAttribute(name = "rw-index", description = "The tests to methods mapping index") TestsToMethodsMapIndex testsToMethodsMapIndex,
			@ASolmeRioAttribute(name = "r-all-parent-indexes", description = "The previous tests to methods mapping indices.") TestsToMethodsMapIndex[] parentTestsToMethodsMapIndices) {
		this.testsToMethodsMapIndex = testsToMethodsMapIndex;
		// Guarantees that parentTestsToMethodsMapIndices[0] exists for process. An empty in-memory
		// parent contributes no partitions, so getMergedPartitions returns an empty set and
		// process returns right after recording test executions.
		this.parentTestsToMethodsMapIndices = IndexUtils.ensureNotEmpty(parentTestsToMethodsMapIndices,
				() -> new TestsToMethodsMapIndex(new InMemoryStore()));
	}

	/** Sets the test execution index and its delta. */
	@ASolmeRioParameter(name = "test-executions", minOccurrences = 1, maxOccurrences = 1, description = "The test execution index.")
	public void setTestExecutionIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The test execution index.") TestExecutionIndex testExecutionIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta testExecutionIndexDelta) {
		this.testExecutionIndex = testExecutionIndex;
		this.testExecutionIndexDelta = testExecutionIndexDelta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws StorageException {

		// One updater, stamped with the commit timestamp, serves both the test execution update
		// here and the method info update at the end.
		ImpactedTestsIndexUpdater impactedTestsIndexUpdater = new ImpactedTestsIndexUpdater(commit.getTimestamp(),
				impactedTestsIndex);

		// Runs before the early return below, so test executions are recorded even when no parent
		// mapping has partitions.
		impactedTestsIndexUpdater.updateTestExecutions(testExecutionIndex, testExecutionIndexDelta);

		// The union of partitions across all parent mappings; for example, parents with {a, b} and
		// {b, c} give {a, b, c}.
		Set<String> mergedPartitionsOfAllParents = getMergedPartitions();

		// We can stop here, if there is no previous commit
		if (mergedPartitionsOfAllParents.isEmpty()) {
			return null;
		}

		startProfiling("TestsToMethodsMapping update");

		// Built even when the method info delta is empty, because the impacted-tests update below
		// always needs the first mapper.
		List<MethodLocationMapper> methodLocationMappers = MethodLocationMapper.buildMethodLocationMappers(commit,
				methodInfoIndexDelta, methodInfoIndex, parentMethodInfoIndices);

		// We can skip the update, if no method location has changed
		if (!methodInfoIndexDelta.isEmpty()) {
			TestsToMethodsMappingUpdateStrategyBase updateStrategy = getTestsToMethodsMappingUpdateStrategy(
					methodLocationMappers);

			TestsToMethodsMapIndexUpdate update = updateStrategy.calculateUpdate();
			// The update is stored first; adding the partitions then makes the current mapping
			// list every partition known to any parent.
			testsToMethodsMapIndex.storeTestsToMethodsMapIndexUpdate(update);
			testsToMethodsMapIndex.addPartitions(mergedPartitionsOfAllParents);
			// The changed tests are exactly the keys of the update's test-to-method-locations map.
			storeUpdatedTestsInChangeIndex(update.testToMethodLocations.keySet());
		}

		endProfiling("TestsToMethodsMapping update");

		startProfiling("ImpactedTestsIndex update");
		// Only the first parent mapping and the first mapper are used here, in both the
		// single-parent and the multi-parent case.
		impactedTestsIndexUpdater.updateMethodInfos(parentTestsToMethodsMapIndices[0], methodInfoIndexDelta,
				testsToMethodsMapIndex, methodLocationMappers.get(0));
		endProfiling("ImpactedTestsIndex update");

		return null;
	}

	/**
	 * Reads, extends and writes back the commit's entry, so tests already recorded for this commit
	 * are kept rather than replaced.
	 */
	private void storeUpdatedTestsInChangeIndex(Collection<PartitionAndTest> updatedTests) throws StorageException {
		TestChangeEntry testChangeEntry = testwiseCoverageChangeIndex.getExistingOrEmptyEntry(commit);
		testChangeEntry.addChangedTests(updatedTests);
		testwiseCoverageChangeIndex.setEntry(testChangeEntry);
	}

	private String getSectionNameForUpdateStrategy() {
		// With one parent method info index, the section "TestsToMethodsMapping update" is
		// reported as "Single parent TestsToMethodsMapping update"; with any other count it is
		// reported under "Multi parent".
		if (parentMethodInfoIndices.length == 1) {
			return "Single parent";
		} else {
			return "Multi parent";
		}
	}

	private void startProfiling(String section) {
		// The monitor is fetched again on every start, and endProfiling uses the last one fetched,
		// so each end must follow a start.
		profilingMonitor = getProcessorInfo().getProfilingMonitor();
		profilingMonitor.startProfiling(getSectionNameForUpdateStrategy() + " " + section);
	}

	private void endProfiling(String section) {
		profilingMonitor.stopProfiling(getSectionNameForUpdateStrategy() + " " + section);
	}

	/** Returns merged partitions of all parent indexes */
	private Set<String> getMergedPartitions() throws StorageException {
		Set<String> partitions = new HashSet<>();
		for (TestsToMethodsMapIndex testsToMethodsMapIndex : parentTestsToMethodsMapIndices) {
			partitions.addAll(testsToMethodsMapIndex.getPartitions());
		}
		return partitions;
	}

	private TestsToMethodsMappingUpdateStrategyBase getTestsToMethodsMappingUpdateStrategy(
			List<MethodLocationMapper> methodLocationMappers) throws StorageException {
		// The strategy is chosen by the number of parent method info indexes, not by the number of
		// parent mapping indexes.
		if (parentMethodInfoIndices.length == 1) {
			return new SingleParentUpdateStrategy(methodInfoIndex, methodInfoIndexDelta,
					parentTestsToMethodsMapIndices[0], methodLocationMappers.get(0));
		} else {
			// The multi-parent path casts commit below, so a commit without parent information
			// fails this assertion before the cast.
			CCSMAssert.isTrue(commit instanceof ParentedCommitDescriptor,
					"Commit is expected to be of type ParentedCommitDescriptor when Synchronizer is triggered for multiple parents.");

			// This section is nested inside the open "TestsToMethodsMapping update" section.
			startProfiling("MergeBase calculation");
			// The test delta comes from the commit descriptors and the per-commit changed-test
			// entries that storeUpdatedTestsInChangeIndex writes.
			List<PartitionAndTest> testDelta = TestDeltaCalculator.getTestDelta((ParentedCommitDescriptor) commit,
					commitDescriptorIndex, testwiseCoverageChangeIndex);
			endProfiling("MergeBase calculation");

			return new MultipleParentUpdateStrategy(methodInfoIndex, methodInfoIndexDelta,
					parentTestsToMethodsMapIndices, methodLocationMappers, testDelta);
		}
	}
}
