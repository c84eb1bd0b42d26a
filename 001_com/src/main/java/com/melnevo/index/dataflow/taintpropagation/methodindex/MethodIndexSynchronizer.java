/*
 * Keeps the method index in step with the content index. Entries of deleted files are removed
 * first. Then each added or changed file whose language has a data-flow heuristic is split into
 * executables by that heuristic, and their names are stored under the file's uniform path. All
 * changed files are written in one setValues call.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import org.solmerio.engine.controlflowgraph.heuristics.IDataFlowHeuristic;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Builds and updates the {@link MethodIndex}.
 */
@ASolmeRioProcessor(description = "Processor for synchronizing the method index.")
public class MethodIndexSynchronizer extends ContentIndexInputProcessorBase {

    /**
     * Written twice per run: removeFiles for deleted paths, then setValues for changed ones.
     */
    @ASolmeRioFieldParameter(parameter = "methods", attribute = "rw-index", description = "The method index to write to.")
    public MethodIndex methodIndex;

    @Override
    public Object process() throws SolmeRioException {
        /**
         * Delete data for files that are no longer in the list, before inserting the new
         * data.
         */
        methodIndex.removeFiles(contentDelta.getDeletedKeysAsStrings());

        /**
         * Insert data for new and modified files.
         */
        List<String> addedOrChangedFiles = contentDelta.getAddedOrChangedKeysAsStrings();
        PairList<String, Collection<String>> uniformPathToMethod = new PairList<>();
        List<TokenElementInfo> tokenElements = contentIndex.getValues(addedOrChangedFiles);
        for (TokenElementInfo tokenElement : tokenElements) {
            // Files in other languages never reach setValues, so no new method entries are written
            // for them.
            if (!DataFlowHeuristicFactory.SUPPORTED_LANGUAGES.contains(tokenElement.getLanguage())) {
                // languages without a data flow heuristic are skipped
                continue;
            }
            IDataFlowHeuristic dataFlowHeuristic = DataFlowHeuristicFactory.createDataFlowHeuristic(tokenElement.getLanguage());
            List<ShallowEntity> entities = tokenElement.getShallowEntitiesWithPreprocessorTokens();
            // The heuristic returns executable names paired with their entities; only the names in
            // the first list are stored.
            PairList<String, List<ShallowEntity>> executables = dataFlowHeuristic.extractExecutables(tokenElement.getUniformPath(), entities);
            uniformPathToMethod.add(tokenElement.getUniformPath(), executables.extractFirstList());
        }
        // setValues first drops the old method entries of every listed file, then writes the new
        // ones.
        methodIndex.setValues(uniformPathToMethod);
        return null;
    }

}
