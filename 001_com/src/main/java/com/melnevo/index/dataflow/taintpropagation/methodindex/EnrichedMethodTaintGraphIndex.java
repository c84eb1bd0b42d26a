/*
 * Keeps each file's method taint graphs, with their paths, under one store key: the uniform path
 * taken from the method identifier. An update is a read-modify-write per file. Removed identifiers
 * and new graphs are grouped by path, and each touched file's map is loaded and edited. The result
 * is written back sorted and serialized, or the key is deleted when the map ends empty.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraphWithPaths;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index that holds the full method taint graph data, consisting of nodes, edges and paths.
 */
@Index(name=EnrichedMethodTaintGraphIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class EnrichedMethodTaintGraphIndex extends MethodTaintGraphIndexBase<MethodTaintGraphWithPaths> {
    // Name under which the @Index annotation registers this index.
    public static final String INDEX_NAME = "enriched-method-taint-graphs";

    /** Instantiate the class. */
    public EnrichedMethodTaintGraphIndex(IStore store) {
        super(store);
    }

    // Grouping both inputs by uniform path lets each file be read and written once, even when it
    // has both removals and updates.
    @Override
    public void updateMethodTaintGraphs(Map<String, MethodTaintGraphWithPaths> taintGraphsToUpdateByMethodId,
                                        Set<String> removedMethodIdentifiers) throws StorageException {

        Map<String, List<String>> removedByUniformPath = removedMethodIdentifiers.stream()
                .collect(Collectors.groupingBy(TaintAnalysisUtils::getUniformPathFromMethodIdentifier));

        Map<String, List<MethodTaintGraphWithPaths>> updatedByUniformPath = taintGraphsToUpdateByMethodId.values().stream().
                collect(Collectors.groupingBy(graph -> TaintAnalysisUtils.getUniformPathFromMethodIdentifier(graph.getMethodIdentifier())));

        // The union loads files that only lose methods as well as files that only gain them; the
        // list fixes an order shared with rawValues.
        List<String> uniformPaths =
                new ArrayList<>(CollectionUtils.unionSet(removedByUniformPath.keySet(), updatedByUniformPath.keySet()));
        // rawValues.get(i) is the stored value for uniformPaths.get(i), which the loop below
        // relies on.
        List<byte[]> rawValues = store.getWithStrings(uniformPaths);

        PairList<String, byte[]> keysValuesToWrite = new PairList<>();
        List<String> keysToDelete = new ArrayList<>();

        for (int i = 0; i < uniformPaths.size(); i++) {
            String uniformPath = uniformPaths.get(i);
            Map<String, MethodTaintGraphWithPaths> taintGraphsByMethodId =
                    deserializeToMap(rawValues.get(i));

            // Removals run before updates, so an identifier that is in both inputs ends with the
            // new graph rather than being dropped.
            taintGraphsByMethodId.keySet().removeAll(removedByUniformPath.getOrDefault(uniformPath, Collections.emptyList()));

            for (MethodTaintGraphWithPaths graph : updatedByUniformPath.getOrDefault(uniformPath, Collections.emptyList())) {
                taintGraphsByMethodId.put(graph.getMethodIdentifier(), graph);
            }

            // A file whose last method was removed loses its key instead of keeping an empty
            // entry.
            if (taintGraphsByMethodId.isEmpty()) {
                keysToDelete.add(uniformPath);
            } else {
                keysValuesToWrite.add(uniformPath, sortAndSerialize(taintGraphsByMethodId.values()));
            }
        }

        // Store calls are skipped when there is nothing to delete or write.
        if (!keysToDelete.isEmpty()) {
            store.removeWithStrings(keysToDelete);
        }

        if (!keysValuesToWrite.isEmpty()) {
            store.putWithStrings(keysValuesToWrite);
        }
    }
}
