package com.melnevo.index.testgap;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Handles the readout and conversion of the parameters we get from solmeRio into usable methods
 */
public class TestInfoProcessorParameters implements ISolmeRioParameterObject {
    /** The commit being processed */
    @ASolmeRioFieldParameter(parameter = "commit", attribute = "value")
    public CommitDescriptor commit;

    /**
     * The rw-index of the new MethodLastTestedIndex to be written with the results of this commit
     */
    private MethodLastTestedIndex newLastTestedIndex;

    /**
     * The r-all-parent-indexes of the MethodLastTestedIndex of the parent commits
     */
    private MethodLastTestedIndex[] oldLastTestedIndexes;

    /**
     * The r-all-parent-indexes of the index containing the last update operation on external test results.
     */
    @ASolmeRioFieldParameter(parameter = "external-results-partition-last-update", attribute = "r-all-parent-indexes")
    public ExternalResultsPartitionLastUpdateIndex[] oldPartitionLastUpdateIndexes;

    /** Sets the new last tested index and the last tested indexes of the parents */
    @ASolmeRioParameter(name = "tga-last-tested", minOccurrences = 1, maxOccurrences = 1)
    public void setMethodLastTestedIndex(
            @ASolmeRioAttribute(name = "rw-index") MethodLastTestedIndex newLastTestedIndex,
            @ASolmeRioAttribute(name = "r-all-parent-indexes") MethodLastTestedIndex[] oldLastTestedIndexes) {
        // Both indexes come from one parameter that must occur exactly once, so they are always
        // set together.
        this.newLastTestedIndex = newLastTestedIndex;
        this.oldLastTestedIndexes = oldLastTestedIndexes;
    }

    /** Buffered maps from partition names to last update timestamps, keyed by parent index */
    private final Map<Integer, Map<String, Long>> oldPartitionLastUpdateMaps = new HashMap<>();

    /** The {@link MethodInfoIndex} of the current commit */
    private MethodInfoIndex methodInfoIndex;
    /** The {@link KeyDelta} of the {@link MethodInfoIndex} */
    private KeyDelta methodInfoDelta;

    /** Sets the methodInfoIndex and its delta */
    @ASolmeRioParameter(name = "tga-method-info", minOccurrences = 1, maxOccurrences = 1)
    public void setMethodInfoIndexAndDelta(
            @ASolmeRioAttribute(name = "r-index") MethodInfoIndex newIndex,
            @ASolmeRioAttribute(name = "delta") KeyDelta delta) {
        // The index and its delta come from one parameter that must occur exactly once, so they
        // always describe the same commit.
        methodInfoIndex = newIndex;
        methodInfoDelta = delta;
    }

    public MethodLastTestedIndex getNewLastTestedIndex() {
        return newLastTestedIndex;
    }

    public MethodLastTestedIndex[] getOldLastTestedIndexes() {
        return oldLastTestedIndexes;
    }

    public MethodInfoIndex getMethodInfoIndex() {
        return methodInfoIndex;
    }

    public KeyDelta getMethodInfoDelta() {
        return methodInfoDelta;
    }

    /**
     * Extracts and buffers the map from names of partitions of parent nodes (i.e. test execution reports of parent
     * commits) to that partitions last update timestamp.
     *
     * @param parentIndex the 0-based index of the parent commit to extract the map from
     */
    public Map<String, Long> getOldPartitionToLastUpdateMap(int parentIndex) throws StorageException {
        // The caller must pass a parentIndex within the bounds of oldPartitionLastUpdateIndexes,
        // or the array access throws.
        if (!this.oldPartitionLastUpdateMaps.containsKey(parentIndex)) {
            this.oldPartitionLastUpdateMaps.put(parentIndex,
                    this.oldPartitionLastUpdateIndexes[parentIndex].getPartitionToLastUpdateMap());
        }
        return this.oldPartitionLastUpdateMaps.get(parentIndex);
    }

    /** Returns a list of the maps returned by {@link #getOldPartitionToLastUpdateMap} for all parents. */
    public List<Map<String, Long>> getAllOldPartitionToLastUpdateMaps() throws StorageException {
        List<Map<String, Long>> maps = new ArrayList<>();
        // The result is index-aligned with the parent indexes, which callers rely on to pair maps
        // with parents.
        for (int i = 0; i < this.oldPartitionLastUpdateIndexes.length; ++i) {
            maps.add(getOldPartitionToLastUpdateMap(i));
        }
        return maps;
    }

}
