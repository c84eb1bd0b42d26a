package com.melnevo.index.code_ownership;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Container object for the data processed by the {@link CodeOwnershipSynchronizer} and
 * used by {@link CodeOwnershipIndex}.
 */
public class CodeOwnershipData implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Maps authors to their latest commit timestamp */
    private final Map<String, Long> committingAuthors = new HashMap<>();
    /** Maps authors to their latest merge timestamp */
    private final Map<String, Long> mergingAuthors = new HashMap<>();

    /**
     * Merges the {@link CodeOwnershipData} per author to contain the latest merge/commit timestamps
     */
    public static CodeOwnershipData merge(CodeOwnershipData first, CodeOwnershipData second) {
        // The result is a new object, so neither input is modified by merging.
        CodeOwnershipData result = new CodeOwnershipData();

        mergeCodeOwnershipData(first.committingAuthors, second.committingAuthors, result.committingAuthors);
        mergeCodeOwnershipData(first.mergingAuthors, second.mergingAuthors, result.mergingAuthors);

        return result;
    }

    private static void mergeCodeOwnershipData(Map<String, Long> fistMap, Map<String, Long> secondMap,
            Map<String, Long> result) {
        result.putAll(fistMap);
        // When an author appears in both maps the later timestamp wins, e.g. 100 and 250 give 250;
        // authors in only one map are kept as they are.
        secondMap.forEach((username, timestamp) -> result.merge(username, timestamp, Math::max));
    }

    /**
     * A merge commit only records the author as merger, never as committer, so one call fills
     * exactly one of the two maps.
     */
    public static CodeOwnershipData fromAuthor(String author, long latestCommitTimestamp, boolean isMergeCommit) {
        CodeOwnershipData result = new CodeOwnershipData();
        if (isMergeCommit) {
            result.mergingAuthors.put(author, latestCommitTimestamp);
        } else {
            result.committingAuthors.put(author, latestCommitTimestamp);
        }
        return result;
    }

    public Set<String> getCommitters() {
        return committingAuthors.keySet();
    }

    public Set<String> getMergers() {
        return mergingAuthors.keySet();
    }

    public Set<String> getCommittersAndMergers() {
        // Authors who both committed and merged appear once in the union.
        return CollectionUtils.unionSet(committingAuthors.keySet(), mergingAuthors.keySet());
    }

    /**
     * Removes merge and committing authors that performed changes before the given
     * timestamp
     */
    public void removeAuthorsCommittedBefore(long timestamp) {
        // An entry exactly at the timestamp is kept; only strictly older ones are removed.
        committingAuthors.entrySet().removeIf(entry -> entry.getValue() < timestamp);
        mergingAuthors.entrySet().removeIf(entry -> entry.getValue() < timestamp);
    }
}
