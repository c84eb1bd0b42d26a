/*
 * Finds the tests touched by the branches that a merge commit brings in. For every parent after
 * the first, it asks the merge-base resolver which commits come in relative to the first parent.
 * It then loads their test change entries from the change index and returns the union of the
 * changed and deleted tests.
 */
package com.melnevo.index.testimpact;

import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeBaseResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Calculates the test delta, i.e. tests that have changed or been deleted in the commits that are merged into the
 * first parent by a commit.
 */
public class TestDeltaCalculator {

	/** Returns the test delta. */
	public static List<PartitionAndTest> getTestDelta(ParentedCommitDescriptor currentCommit, CommitDescriptorIndex commitDescriptorIndex, TestwiseCoverageChangeIndex testwiseCoverageChangeIndex) throws StorageException {
		// Commits from all merged parents are pooled in one list; duplicates across parents do no
		// harm, since the tests are collected into a set below.
		List<ParentedCommitDescriptor> unmergedCommits = new ArrayList<>();
		UnmodifiableList<CommitDescriptor> parentCommits = currentCommit.getParentCommits();
		// Starts at index 1 so the first parent, which is the merge target, is skipped; a commit
		// with a single parent adds nothing here.
		for (int i = 1; i < parentCommits.size(); i++) {
			unmergedCommits.addAll(getCommitsToBeMerged(currentCommit.getFirstParentCommit(), parentCommits.get(i), commitDescriptorIndex));
		}
		// Null results from the change index are filtered out before the entries are read.
		List<TestChangeEntry> testChangeEntries = CollectionUtils.filterNullEntries(testwiseCoverageChangeIndex.getEntries(unmergedCommits));
		// A set, so a test changed in one commit and deleted in another, or changed in several
		// commits, is reported once; the returned list therefore has no defined order.
		Set<PartitionAndTest> changedOrDeletedTests = new HashSet<>();
		for (TestChangeEntry testChangeEntry : testChangeEntries) {
			changedOrDeletedTests.addAll(testChangeEntry.getChangedTests());
			changedOrDeletedTests.addAll(testChangeEntry.getDeletedTests());
		}
		return new ArrayList<>(changedOrDeletedTests);
	}

	/** Returns the commits of the source commit that are to be merged into the target commit. */
	private static List<ParentedCommitDescriptor> getCommitsToBeMerged(CommitDescriptor targetCommit, CommitDescriptor sourceCommit, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		// The side parent is passed as source and the first parent as target; when no merge-base
		// info can be computed, that parent contributes no commits.
		Optional<MergeBaseInfo> mergeBaseInfo = MergeBaseResolver.computeMergeBaseInfo(sourceCommit, targetCommit, commitDescriptorIndex);
		return mergeBaseInfo.map(MergeBaseInfo::getAncestorsOfSource)
				.orElse(Collections.emptyList());
	}
}
