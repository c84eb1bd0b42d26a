/*
 * Derives Simulink model findings from findings in generated C++ code. The base class
 * DerivedFindingsIndexSynchronizerBase drives the process, and this subclass supplies the
 * candidate file filter, the partition name and the target model paths for each source file. It
 * also provides the per-file step that maps each finding's line to model locations. Both
 * deriveFindings and determineTargetElementPaths resolve the model name and unique model path
 * first, then build a SimulinkSourceFileMapper for that file.
 */
package com.melnevo.index.simulink.tracing;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Synchronizer responsible for creating simulink findings for existing tracelinks in the generated code.
 */
@ASolmeRioProcessor(description = "Creates simulink findings based on tracing findings from the generated source code.")
public class SimulinkGeneratedCodeFindingsSynchronizer extends DerivedFindingsIndexSynchronizerBase {

    /** The derived findings index partition. */
    public static final String SIMULINK_GENERATED_CODE_PARTITION = "simulink-generated-code";

    /** The index containing tracelink abbreviations. */
    @ASolmeRioFieldParameter(parameter = "simulink-tracelink-abbr", attribute = "r-index", description = "The index containing abbreviations.", optional = false)
    public TracelinkAbbreviationIndex tracelinkAbbreviationIndex;

    /** The model info index. */
    @ASolmeRioFieldParameter(parameter = "simulink-model-info", attribute = "r-index", description = "The model info index.")
    public SimulinkModelInfoIndex modelInfoIndex;

    @Override
    protected void deriveFindings(TokenElementInfo sourceElement, ListMap<String, IndexFinding> partitionToFindings)
            throws StorageException {
        // Files without a model name, or whose model has no unique path, produce no derived
        // findings.
        Optional<Pair<String, String>> modelNameAndPath = getModelNameAndPath(sourceElement);
        if (!modelNameAndPath.isPresent()) {
            return;
        }

        SimulinkSourceFileMapper mapper = new SimulinkSourceFileMapper(sourceElement, modelNameAndPath.get(),
                modelInfoIndex, tracelinkAbbreviationIndex, getLogger());

        for (String partition : partitionToFindings.getKeys()) {
            for (IndexFinding finding : partitionToFindings.getCollection(partition)) {
                int line = 0;
                if (finding.getLocation() instanceof TextRegionLocation) {
                    // The raw start line is used, matching the line numbers the mapper works with.
                    line = ((TextRegionLocation) finding.getLocation()).getRawStartLine();
                }
                // Each finding is reported once under its original partition, carrying all model
                // locations resolved for its line.
                reportDerivedFinding(finding, mapper.resolveLocationsForLine(line), partition);
            }
        }
    }

    /**
     * The pair holds the model name first and the model's uniform path second; it is empty when
     * either is unavailable.
     */
    private Optional<Pair<String, String>> getModelNameAndPath(TokenElementInfo codeElement) throws StorageException {
        Optional<String> modelName = SimulinkGeneratorTracingUtils.extractModelName(codeElement);
        if (!modelName.isPresent()) {
            return Optional.empty();
        }

        // We have code file with model link for which we (most likely) have model info.
        return modelInfoIndex.getUniqueUniformPathForModelName(modelName.get(), getLogger())
                .map(modelPath -> new Pair<>(modelName.get(), modelPath));
    }

    @Override
    protected boolean isPotentialSourceFile(String path) {
        // Only C++ files are considered as sources of derived findings.
        return ELanguage.fromPath(path) == ELanguage.CPP;
    }

    @Override
    protected String getPartition() {
        return SIMULINK_GENERATED_CODE_PARTITION;
    }

    @Override
    protected List<String> determineTargetElementPaths(TokenElementInfo sourceElement) throws StorageException {
        // An empty list means the file has no model targets.
        Optional<Pair<String, String>> nameAndPath = getModelNameAndPath(sourceElement);
        if (!nameAndPath.isPresent()) {
            return Collections.emptyList();
        }

        // A new mapper is built for this call, separately from the one built in deriveFindings.
        SimulinkSourceFileMapper mapper = new SimulinkSourceFileMapper(sourceElement, nameAndPath.get(),
                modelInfoIndex, tracelinkAbbreviationIndex, getLogger());

        // The targets are every model path that the mapper's trace links in this file point to.
        return mapper.getAllTargetUniformPaths();
    }
}
