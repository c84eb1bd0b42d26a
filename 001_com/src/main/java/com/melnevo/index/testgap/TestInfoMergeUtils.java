/*
 * Merges per-method last-tested timestamps from every parent of a merge commit into a new index.
 * mergeTestInfos collects all method infos of the current commit. For each parent branch it then
 * keys each method by the name it had on that branch, reads that parent's timestamps for those
 * keys, and ties each result back to the current method. All results from all parents are reduced
 * to the newest timestamp per partition, path and region, and written in one call. Parent commits,
 * parent indexes and partition maps are matched by position, so the three lists must line up.
 */
package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Provides utility methods for merging test gap analysis data.
 */
public class TestInfoMergeUtils {

    /**
     * Takes the last tested information from all parent commits and merges them together into the new
     * {@link MethodLastTestedIndex}.
     *
     * @param parentCommits                    the parent commits
     * @param methodInfoIndex                  the current {@link MethodInfoIndex}
     * @param methodLastTestedIndexesOfParents the {@link MethodLastTestedIndex}es of the parent commits
     * @param newMethodLastTestedIndex         the new {@link MethodLastTestedIndex} to be written
     * @param oldPartitionToLastUpdateMaps     the maps from partitions of the parents (i.e. test execution
     *                                         reports) to their last update timestamps
     * @param currentTimestamp                 the timestamp of the current commit
     */
    public static void mergeTestInfos(List<CommitDescriptor> parentCommits, MethodInfoIndex methodInfoIndex,
                                      MethodLastTestedIndex[] methodLastTestedIndexesOfParents,
                                      MethodLastTestedIndex newMethodLastTestedIndex,
                                      List<Map<String, Long>> oldPartitionToLastUpdateMaps,
                                      long currentTimestamp) throws StorageException {
        // Branch names keep the order of parentCommits; position i later selects the i-th parent
        // index and the i-th partition map.
        List<String> branches = CollectionUtils.map(parentCommits, CommitDescriptor::getBranchName);

        List<AssociatedMethodInfo> methodInfos = getAllMethodInfos(methodInfoIndex);
        // The loop inside runs over branches.size(), so the parent index array and the
        // partition-map list need at least that many entries or the lookup fails with an
        // out-of-bounds exception.
        List<AssociatedMethodTimestamp> testInfos = getTestInfosOfPredecessors(methodLastTestedIndexesOfParents,
                methodInfos, branches, oldPartitionToLastUpdateMaps);

        // currentTimestamp is handed on with the merged maxima rather than being used as a
        // timestamp value of its own.
        storeLatestTimestamp(newMethodLastTestedIndex, testInfos, currentTimestamp);
    }

    private static List<AssociatedMethodInfo> getAllMethodInfos(MethodInfoIndex methodInfoIndex)
            throws StorageException {
        List<AssociatedMethodInfo> methodInfos = new ArrayList<>();
        // Each container yields the method infos for its own uniform path, and all are flattened
        // into one list. The list is read once and reused for every parent branch.
        methodInfoIndex.getAllEntries()
                .forEach((uniformPath, methodInfoContainer) -> methodInfos
                        .addAll(methodInfoContainer.getAllMethodInfos(uniformPath)));
        return methodInfos;
    }

    private static List<AssociatedMethodTimestamp> getTestInfosOfPredecessors(
            MethodLastTestedIndex[] oldMethodLastTestedIndexes, List<AssociatedMethodInfo> methods,
            List<String> branches, List<Map<String, Long>> oldPartitionToLastUpdateMaps)
            throws StorageException {
        List<AssociatedMethodTimestamp> timestampsForMethodKeys = new ArrayList<>();
        for (int i = 0; i < branches.size(); i++) {
            // Results are appended parent by parent; a method tested on two parents appears twice
            // here, and only storeLatestTimestamp reduces the duplicates.
            timestampsForMethodKeys.addAll(getPredecessorTimestampsAndUpdateKey(oldMethodLastTestedIndexes[i], methods,
                    branches.get(i), oldPartitionToLastUpdateMaps.get(i)));
        }
        return timestampsForMethodKeys;
    }

    private static List<AssociatedMethodTimestamp> getPredecessorTimestampsAndUpdateKey(
            MethodLastTestedIndex oldMethodLastTestedIndex,
            List<AssociatedMethodInfo> methods, String branch,
            Map<String, Long> oldPartitionToLastUpdateMap) throws StorageException {
        // The map's keys are the names the methods had on this branch, so the parent's index is
        // queried with keys it knows.
        Map<String, AssociatedMethodInfo> predecessorsToMethodsMap = getPredecessorsOnBranch(methods,
                branch);
        List<AssociatedMethodTimestamp> timestampsForMethodKeys = new ArrayList<>();
        for (AssociatedMethodTimestamp timestamp : oldMethodLastTestedIndex.getTimestampsForMethodKeys(
                new ArrayList<>(predecessorsToMethodsMap.keySet()), oldPartitionToLastUpdateMap)) {
            // The key rebuilt from the timestamp's path and region is expected to equal one of the
            // keys requested, so the lookup yields the current method that key was requested for,
            // and withAssociatedMethod attaches the old timestamp to it.
            String methodKey = getMethodKey(timestamp);
            AssociatedMethodInfo method = predecessorsToMethodsMap.get(methodKey);
            AssociatedMethodTimestamp updatedMethodTimestamp = timestamp.withAssociatedMethod(method);
            timestampsForMethodKeys.add(updatedMethodTimestamp);
        }
        return timestampsForMethodKeys;
    }

    /**
     * Returns the key for the {@link MethodInfoIndex} for the given {@link AssociatedMethodTimestamp}.
     */
    public static String getMethodKey(AssociatedMethodTimestamp timestamp) {
        // Uses MethodInfoIndex's own key scheme, so the result is comparable with the keys built
        // in getPredecessorsOnBranch.
        return MethodInfoIndex.makeKeyFromPathAndRegion(timestamp.getUniformPath(),
                timestamp.getAssociatedRegion());
    }

    private static Map<String, AssociatedMethodInfo> getPredecessorsOnBranch(
            List<AssociatedMethodInfo> methods, String branch) {
        Map<String, AssociatedMethodInfo> predecessors = new HashMap<>();
        for (AssociatedMethodInfo method : methods) {
            Pair<CommitDescriptor, String> predecessorInBranch = method
                    .extractPredecessorInBranch(branch);
            if (predecessorInBranch != null) {
                // A method with a predecessor on the branch is filed under that predecessor's key
                // (the pair's second element), otherwise under its own key. If two methods produce
                // the same key, the later one in list order replaces the earlier.
                predecessors.put(predecessorInBranch.getSecond(), method);
            } else {
                predecessors.put(method.getKey(), method);
            }
        }
        return predecessors;
    }

    private static void storeLatestTimestamp(MethodLastTestedIndex newMethodLastTestedIndex,
                                             List<AssociatedMethodTimestamp> testInfosFromAllPredecessors,
                                             long currentTimestamp) throws StorageException {
        // Several parents can report the same partition, path and region; Math::max keeps the
        // newest. Example: parent A gives 100 and parent B gives 250 for one key, so 250 is
        // stored.
        Map<MethodLastTestedIndex.AccessKey, Long> maxima = testInfosFromAllPredecessors.stream().collect(
                Collectors.toMap(info -> new MethodLastTestedIndex.AccessKey(info.getPartition(),
                                info.getUniformPath(), info.getAssociatedRegion()),
                        AssociatedMethodTimestamp::getTimestamp,
                        Math::max));

        PairList<MethodLastTestedIndex.AccessKey, Long> lastTestedTimestamps = new PairList<>(maxima);
        // All merged entries go to the new index in this single call, with currentTimestamp as the
        // second argument.
        newMethodLastTestedIndex.setLastTestedTimestamps(lastTestedTimestamps, currentTimestamp);
    }
}
