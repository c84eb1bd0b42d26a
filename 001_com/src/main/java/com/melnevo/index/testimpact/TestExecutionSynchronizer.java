/*
 * Merges the test execution data of all parents of a merge commit into the commit's own index. It
 * first gathers the union of partitions across every parent index and registers them on the
 * target. Then, for each partition, it reads each parent's executions keyed by uniform path and
 * groups them by path. It stores one merged execution per path, built by
 * TestExecutionWithPartition.merge with the current commit.
 */
package com.melnevo.index.testimpact;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.trigger.MergeCommitProcessorBase;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * {@link TestExecutionSynchronizer} synchronizes the {@link TestExecutionIndex} on merge commits by merging the test
 * executions of all parent indexes into the new index.
 */
@ASolmeRioProcessor
public class TestExecutionSynchronizer extends MergeCommitProcessorBase {

	/** The target {@link TestExecutionIndex}. */
	private TestExecutionIndex testExecutionIndex;

	/** The parent {@link TestExecutionIndex}es. */
	private TestExecutionIndex[] parentTestExecutionIndices;

	/** {@link SolmeRioParamDoc} */
	@ASolmeRioParameter(name = "test-executions", minOccurrences = 1, maxOccurrences = 1)
	public void setTestExecutionIndex(@ASolmeRioAttribute(name = "rw-index") TestExecutionIndex testExecutionIndex,
									  @ASolmeRioAttribute(name = "r-all-parent-indexes") TestExecutionIndex[] parentTestExecutionIndices) {
		// processMergeCommit reads both fields, so this setter must run first.
		this.testExecutionIndex = testExecutionIndex;
		this.parentTestExecutionIndices = parentTestExecutionIndices;
	}

	@Override
	public void processMergeCommit() throws SolmeRioException {
		// Fails with IllegalStateException unless there are at least two parent indexes, as a
		// merge commit needs.
		Preconditions.checkState(parentTestExecutionIndices.length > 1,
				"Expecting more than to parent indexes for merge commit.");

		// A set, so a partition present in several parents is processed only once.
		Set<String> allPartitions = new HashSet<>();
		for (TestExecutionIndex parentTestExecutionIndex : parentTestExecutionIndices) {
			allPartitions.addAll(parentTestExecutionIndex.getPartitions());
		}
		// Partitions are registered up front, before any executions are written.
		testExecutionIndex.addPartitions(allPartitions);

		for (String partition : allPartitions) {
			List<Map<UniformPath, TestExecutionWithPartition>> allParentPathsAndTests = new ArrayList<>();
			// Every parent is queried for every partition, including parents that never had that
			// partition.
			for (TestExecutionIndex parentTestExecutionIndex : parentTestExecutionIndices) {
				// collect test executions of all merge parents
				allParentPathsAndTests.add(parentTestExecutionIndex.getTestExecutionsByUniformPath(partition));
			}
			testExecutionIndex.setTestExecutionsForPartition(partition, mergeTestExecutions(allParentPathsAndTests));
		}
	}

	/** Merges the test executions. */
	private PairList<UniformPath, TestExecutionWithPartition> mergeTestExecutions(
			List<Map<UniformPath, TestExecutionWithPartition>> allParentPathsAndTests) {

		// Groups executions per path. Parents are added in their array order, so a path present in
		// parents 0 and 2 maps to the list [execution from 0, execution from 2].
		ListMap<UniformPath, TestExecutionWithPartition> testExecutionsToMergeByUniformPath = new ListMap<>();

		allParentPathsAndTests.forEach(
				parentRevisionPathsAndTests -> parentRevisionPathsAndTests.forEach(testExecutionsToMergeByUniformPath::add));

		PairList<UniformPath, TestExecutionWithPartition> mergedTestExecutionsWithPath = new PairList<>();
		// Emits one merged execution per path, including paths seen in only one parent, where the
		// list has a single element.
		testExecutionsToMergeByUniformPath.forEach(entry -> {
			UniformPath uniformPath = entry.getKey();
			List<TestExecutionWithPartition> testExecutionsToMerge = entry.getValue();
			mergedTestExecutionsWithPath.add(uniformPath,
					TestExecutionWithPartition.merge(commit, testExecutionsToMerge));
		});

		return mergedTestExecutionsWithPath;
	}
}
