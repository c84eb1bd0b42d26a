package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Updates the {@link MethodLastTestedIndex} on the specific region level. For merge commits, even if a method has
 * changed on one of the branches, the test which covers it on the other branch is detected.
 */
public class TestInfoRegionUpdater {

    private final TestInfoProcessorParameters parameters;

    public TestInfoRegionUpdater(TestInfoProcessorParameters parameters) {
        this.parameters = parameters;
    }

    /** Updates the last tested timestamps of the new state of the branch */
    public void updateLastTestedTimestamps() throws StorageException {
        // Without any imported execution report there is nothing to carry over, and the new index
        // is left untouched.
        if (!anyPartitionExists()) {
            return;
        }
        // Remove entries for changed files because we will update them with new timestamps from the
        // current commit
        this.parameters.getNewLastTestedIndex().removeByUniformPath(this.parameters.getMethodInfoDelta().getAllKeysAsStrings());
        // Only merge commits yield parents here; ordinary commits take the changed-file path
        // below.
        List<CommitDescriptor> parentCommits = getParentCommits();
        if (parentCommits.isEmpty()) {
            adjustTestInfosForChangedFiles();
        } else {
            // A merge rebuilds timestamps for all methods from every parent, keeping the newest
            // timestamp per partition.
            TestInfoMergeUtils.mergeTestInfos(parentCommits, this.parameters.getMethodInfoIndex(),
                    this.parameters.getOldLastTestedIndexes(), this.parameters.getNewLastTestedIndex(),
                    this.parameters.getAllOldPartitionToLastUpdateMaps(), this.parameters.commit.getTimestamp());
        }
    }

    private List<CommitDescriptor> getParentCommits() {
        // A commit without parent information is handled like a non-merge commit.
        if (!(this.parameters.commit instanceof ParentedCommitDescriptor)) {
            return Collections.emptyList();
        }
        ParentedCommitDescriptor parentedCommit = (ParentedCommitDescriptor) this.parameters.commit;
        if (!parentedCommit.isMergeCommit()) {
            return Collections.emptyList();
        }
        return parentedCommit.getParentCommits();
    }

    /** Checks if for at least one parent any execution reports has been imported */
    private boolean anyPartitionExists() throws StorageException {
        for (MethodLastTestedIndex oldTestInfoIndex : this.parameters.getOldLastTestedIndexes()) {
            if (!oldTestInfoIndex.getPartitions().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private void adjustTestInfosForChangedFiles() throws StorageException {
        List<String> changedFiles = this.parameters.getMethodInfoDelta().getAddedOrChangedKeysAsStrings();
        // Nothing changed, so the removal above left the index complete and nothing needs writing.
        if (changedFiles.isEmpty()) {
            return;
        }
        List<AssociatedMethodInfo> addedOrChangedMethodInfos = this.parameters.getMethodInfoIndex()
                .getAssociatedMethodInfosForExactPaths(changedFiles);
        Map<AssociatedMethodInfo, Map<String, Long>> predecessorTimestamps = getPredecessorTimestamps(addedOrChangedMethodInfos);
        PairList<MethodLastTestedIndex.AccessKey, Long> keysAndTimestamps = new PairList<>();

        for (Map.Entry<AssociatedMethodInfo, Map<String, Long>> methodWithPartitionAndTime : predecessorTimestamps.entrySet()) {
            AssociatedMethodInfo methodInfo = methodWithPartitionAndTime.getKey();
            Map<String, Long> maxTimestampByPartitions = methodWithPartitionAndTime.getValue();

            for (Map.Entry<String, Long> maxTimestampByPartition : maxTimestampByPartitions.entrySet()) {
                keysAndTimestamps.add(new MethodLastTestedIndex.AccessKey(maxTimestampByPartition.getKey(),
                                methodInfo.getUniformPath(), methodInfo.getAssociatedRegion()),
                        maxTimestampByPartition.getValue());
            }
        }
        if (!keysAndTimestamps.isEmpty()) {
            // The current timestamp is passed as 0, unlike the merge path, which passes the commit
            // timestamp.
            this.parameters.getNewLastTestedIndex().setLastTestedTimestamps(keysAndTimestamps, 0L);
        }
    }

    /**
     * Fetches the timestamps for method infos. Instead of only fetching a single timestamp, we fetch one timestamp per
     * partition from each old last tested index, to then only use the newest timestamp per method.
     * <p>
     * If a method was changed in the current commit, the timestamps of its predecessor method infos are looked up.
     */
    private Map<AssociatedMethodInfo, Map<String, Long>> getPredecessorTimestamps(
            List<AssociatedMethodInfo> methodInfos)
            throws StorageException {
        // The slot at position i gathers the keys to query in parent index i.
        List<List<String>> keysToReadTimestampsFromPerOldIndex = prepareListsForTimestampKeys();
        Map<AssociatedMethodInfo, Map<String, Long>> newestTimestampsByPartitionAndMethod = new HashMap<>();
        Map<String, AssociatedMethodInfo> keyToMethodInfoMapping = new HashMap<>();

        fillKeysToReadAndLookupMaps(keysToReadTimestampsFromPerOldIndex, keyToMethodInfoMapping,
                newestTimestampsByPartitionAndMethod, methodInfos);
        for (int i = 0; i < this.parameters.getOldLastTestedIndexes().length; i++) {
            MethodLastTestedIndex oldLastTestedIndex = this.parameters.getOldLastTestedIndexes()[i];
            List<AssociatedMethodTimestamp> timestampContainers = oldLastTestedIndex
                    .getTimestampsForMethodKeys(keysToReadTimestampsFromPerOldIndex.get(i),
                            this.parameters.getOldPartitionToLastUpdateMap(i));

            for (AssociatedMethodTimestamp associatedMethodTimestamp : timestampContainers) {
                AssociatedMethodInfo methodInfo = keyToMethodInfoMapping
                        .get(TestInfoMergeUtils.getMethodKey(associatedMethodTimestamp));

                // Every method got an empty map in fillKeysToReadAndLookupMaps, so this get finds
                // a map for every returned key.
                Map<String, Long> newestTimestampByPartition = newestTimestampsByPartitionAndMethod.get(methodInfo);
                // Merging with Math::max keeps, per partition, the newest timestamp across all
                // parents and predecessor keys.
                newestTimestampByPartition.merge(associatedMethodTimestamp.getPartition(),
                        associatedMethodTimestamp.getTimestamp(), Math::max);
            }
        }
        return newestTimestampsByPartitionAndMethod;
    }

    /**
     * Also puts an empty map for every method, so methods that no parent covers still appear in
     * the result.
     */
    private void fillKeysToReadAndLookupMaps(List<List<String>> keysToReadTimestampsFromPerOldIndex,
                                             Map<String, AssociatedMethodInfo> keyToMethodInfoMapping,
                                             Map<AssociatedMethodInfo, Map<String, Long>> newestTimestampsByPartitionAndMethod,
                                             List<AssociatedMethodInfo> associatedMethodInfos) {
        for (AssociatedMethodInfo associatedMethodInfo : associatedMethodInfos) {
            List<String> keysToReadTimestampsFrom = getKeysToReadTimestampFrom(associatedMethodInfo);
            for (int oldIndex = 0; oldIndex < this.parameters.getOldLastTestedIndexes().length; oldIndex++) {
                // A shorter key list would throw here, so each list must hold one entry per old
                // index; null entries skip that parent.
                String key = keysToReadTimestampsFrom.get(oldIndex);
                if (key != null) {
                    keysToReadTimestampsFromPerOldIndex.get(oldIndex).add(key);
                    keyToMethodInfoMapping.put(key, associatedMethodInfo);
                }
            }
            // Pre-seeding means a method without coverage maps to an empty map instead of being
            // absent.
            newestTimestampsByPartitionAndMethod.put(associatedMethodInfo, new HashMap<>());
        }
    }

    private List<List<String>> prepareListsForTimestampKeys() {
        List<List<String>> keysToReadTimestampsFromPerOldIndex = new ArrayList<>();
        for (int i = 0; i < this.parameters.getOldLastTestedIndexes().length; i++) {
            keysToReadTimestampsFromPerOldIndex.add(new ArrayList<>());
        }
        return keysToReadTimestampsFromPerOldIndex;
    }

    private List<String> getKeysToReadTimestampFrom(AssociatedMethodInfo methodInfo) {
        List<String> predecessorKeys = methodInfo.extractPredecessorKeys();
        // Predecessor keys are used only for methods changed in this very commit; otherwise the
        // method's own key is tried.
        if (methodInfo.getLastInfoUpdateCommit().equals(this.parameters.commit) && !predecessorKeys.isEmpty()) {
            // If the last update commit is the current commit then the method was changed in the current
            // commit. We then look up the predecessor to check for last coverage.
            return predecessorKeys;
        } else {
            // The single-element list fits the loop over old indexes only when there is exactly
            // one old index; with more it throws an index-out-of-bounds exception.
            return Collections.singletonList(methodInfo.getKey());
        }
    }
}
