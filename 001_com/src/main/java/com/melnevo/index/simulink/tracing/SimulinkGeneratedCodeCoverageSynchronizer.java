/*
 * Derives Simulink model coverage incrementally from the line coverage of generated C++ code.
 * process first drops stored data for deleted models. It then collects the models touched by
 * changed model files, changed C++ files or changed coverage, and loads their stored
 * DerivedTestCoverageInfo entries. Source locations of changed or deleted C++ files are removed,
 * entries of changed models are adjusted to current model info, and line-to-element mappings are
 * rebuilt for changed C++ files. Coverage from all partitions of each referenced file is then
 * merged, each entry is recalculated, and the results go to the derived coverage index and two
 * metrics partitions. The framework must call both setters before process.
 * determineAffectedModelPaths fills a map of loaded source elements that updateCoverageRegions
 * reads later.
 */
package com.melnevo.index.simulink.tracing;

import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;
import com.melnevo.index.testcoverage.CoverageMetricSynchronizerBase;
import com.melnevo.index.testcoverage.LineCoverageIndex;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.SimulinkModelInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Creates Simulink coverage based on the coverage from generated code.
 */
@ASolmeRioProcessor(description = "Creates simulink coverage based on tracing test coverage from the generated source code.")
public class SimulinkGeneratedCodeCoverageSynchronizer extends SolmeRioProcessorBase {

    /** The covered lines partition for metrics */
    public static final String MODEL_COVERED_LINES_PARTITION = "model-covered-lines";

    /** The coverable lines partition for metrics */
    public static final String MODEL_COVERABLE_LINES_PARTITION = "model-coverable-lines";

    /** Content delta */
    private KeyDelta contentDelta;

    /** Current content index */
    private TokenElementIndex contentIndex;

    /** Content index at previous revision */
    private TokenElementIndex previousContentIndex;

    /** Coverage index */
    private LineCoverageIndex lineCoverageIndex;

    /** Coverage index delta */
    private KeyDelta lineCoverageDelta;

    /** Model info index. */
    @ASolmeRioFieldParameter(parameter = "simulink-model-info", attribute = "r-index", description = "The index to read model info from.")
    public SimulinkModelInfoIndex modelInfoIndex;

    /** The index containing abbreviations. */
    @ASolmeRioFieldParameter(parameter = "simulink-tracelink-abbr", attribute = "r-index", description = "The index containing abbreviations.", optional = false)
    public TracelinkAbbreviationIndex tracelinkAbbreviationIndex;

    /** The index to write derived model coverage to. */
    @ASolmeRioFieldParameter(parameter = "simulink-derived-coverage", attribute = "rw-index", description = "The index to write model coverage to.")
    public DerivedTestCoverageIndex derivedTestCoverageIndex;

    /** The metrics index. */
    @ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index", description = "The index to write metrics to.")
    public MetricsIndex metricsIndex;

    /** Sets access to the line coverage index */
    @ASolmeRioParameter(name = "line-coverage", minOccurrences = 1, maxOccurrences = 1, description = "The line coverage index.")
    public void setLineCoverageAccess(
            @ASolmeRioAttribute(name = "r-index", description = "The index") LineCoverageIndex lineCoverageIndex,
            @ASolmeRioAttribute(name = "delta", description = "The delta") KeyDelta lineCoverageDelta) {
        // Both values come from the single required line-coverage parameter; the delta drives
        // change detection and the index supplies the coverage itself.
        this.lineCoverageIndex = lineCoverageIndex;
        this.lineCoverageDelta = lineCoverageDelta;
    }

    /** Sets index access to content index */
    @ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The content index.")
    public void setContentIndex(@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta contentDelta,
            @ASolmeRioAttribute(name = "r-index", description = "The index.") TokenElementIndex currentContentIndex,
            @ASolmeRioAttribute(name = "r-prev-index", description = "The index at previous revision.") TokenElementIndex previousContentIndex) {
        // The previous index is only consulted for deleted files, whose content no longer exists
        // in the current index.
        this.contentDelta = contentDelta;
        this.contentIndex = currentContentIndex;
        this.previousContentIndex = previousContentIndex;
    }

    /** {@inheritDoc} */
    @Override
    public Void process() throws SolmeRioException {
        // Deleted models are cleaned up before anything else and regardless of whether other
        // changes exist.
        handleDeletedModels();

        Set<String> affectedModelPaths = new HashSet<>();
        Map<String, TokenElementInfo> loadedSourceElements = new HashMap<>();
        determineAffectedModelPaths(affectedModelPaths, loadedSourceElements);

        // Nothing is written when no model is affected by this delta.
        if (affectedModelPaths.isEmpty()) {
            return null;
        }

        // Each affected model gets an entry, and models without stored data start from an empty
        // one.
        Map<String, DerivedTestCoverageInfo> modelPathToCoverageInfo = loadDerivedCoverageInfo(affectedModelPaths);

        // Make sure that all source locations in the models match the latest version of the code files
        Set<String> deletedOrChangedSourceFiles = new HashSet<>(
                filterSourcePaths(CollectionUtils.unionSet(contentDelta.getAddedOrChangedKeysAsStrings(),
                        contentDelta.getDeletedKeysAsStrings())));
        // Old locations of changed files are dropped before updateCoverageRegions reinserts them
        // from current content, so mappings from older file versions do not survive.
        if (!deletedOrChangedSourceFiles.isEmpty()) {
            modelPathToCoverageInfo.values().forEach(info -> info.removeSourceFiles(deletedOrChangedSourceFiles));
        }

        // Make sure that all referenced model elements still exist
        List<String> changedModelFiles = SimulinkFileSynchronizer
                .filterSimulinkModels(contentDelta.getAddedOrChangedKeysAsStrings());
        // Keeps only models that have a loaded entry, so the lookup in the loop below always finds
        // one.
        changedModelFiles.retainAll(affectedModelPaths);

        if (!changedModelFiles.isEmpty()) {
            // The loop pairs paths and infos by position, relying on the returned list being in
            // the same order as changedModelFiles.
            List<SimulinkModelInfo> modelInfos = modelInfoIndex.getModelInfos(changedModelFiles);
            for (int i = 0; i < changedModelFiles.size(); i++) {
                modelPathToCoverageInfo.get(changedModelFiles.get(i)).adjustToModel(modelInfos.get(i));
            }
        }

        // Runs after the removals above, so changed files contribute only mappings derived from
        // their current content.
        updateCoverageRegions(loadedSourceElements, modelPathToCoverageInfo);

        // Loaded after the regions are updated, so newly referenced source files are included.
        Map<String, LineCoverageInfo> sourcePathToCoverageInfo = loadReferencedLineCoverage(
                modelPathToCoverageInfo.values());

        modelPathToCoverageInfo.values().forEach(info -> info.recalculateCoverage(sourcePathToCoverageInfo));

        persistResults(modelPathToCoverageInfo);

        return null;
    }

    /**
     * Returns merged, content-corrected line coverage for every source file referenced by the
     * given entries, keyed by uniform path.
     */
    private Map<String, LineCoverageInfo> loadReferencedLineCoverage(Collection<DerivedTestCoverageInfo> coverageInfos)
            throws StorageException {
        Map<String, LineCoverageInfo> sourcePathToCoverageInfo = new HashMap<>();
        // distinct ensures each file is fetched and merged once; index i then ties together
        // sourcePaths, coverage and coverageInfoPresent.
        List<String> sourcePaths = coverageInfos.stream().flatMap(DerivedTestCoverageInfo::getSourceUniformPathAsStream)
                .distinct().collect(Collectors.toList());
        List<Boolean> coverageInfoPresent = new ArrayList<>();
        List<LineCoverageInfo> coverage = new ArrayList<>();

        for (int i = 0; i < sourcePaths.size(); i++) {
            // Each file starts with empty coverage, and coverageInfoPresent records whether any
            // partition supplied data for it.
            coverage.add(new LineCoverageInfo(false));
            coverageInfoPresent.add(false);
        }

        Map<String, Map<String, LineCoverageInfo>> infosByPartition = lineCoverageIndex
                .getCoverageInfos(lineCoverageIndex.getPartitions(), sourcePaths);

        for (String partition : infosByPartition.keySet()) {
            // Looks up each source path in the partition map; coverage from all partitions is
            // merged per file.
            Map<String, LineCoverageInfo> partitionInfos = infosByPartition.get(partition);

            for (int i = 0; i < coverage.size(); i++) {
                LineCoverageInfo partitionInfo = partitionInfos.get(sourcePaths.get(i));
                if (partitionInfo != null) {
                    coverage.get(i).addAll(partitionInfo);
                    coverageInfoPresent.set(i, true);
                }
            }
        }

        // Element infos come back aligned by position with sourcePaths.
        List<TokenElementInfo> elementInfos = contentIndex.getValues(sourcePaths, true);
        // make sure that missing and additional source lines are taken care of
        for (int i = 0; i < sourcePaths.size(); i++) {
            TokenElementInfo elementInfo = elementInfos.get(i);

            // Reconciles the merged coverage with the file's current entities; the flag tells
            // correctLineCoverage whether real coverage data was found.
            CoverageMetricSynchronizerBase.correctLineCoverage(elementInfo, coverage.get(i),
                    elementInfo.getShallowEntitiesWithoutPreprocessorTokens(), coverageInfoPresent.get(i));

            sourcePathToCoverageInfo.put(sourcePaths.get(i), coverage.get(i));
        }

        return sourcePathToCoverageInfo;
    }

    private void updateCoverageRegions(Map<String, TokenElementInfo> loadedSourceElements,
            Map<String, DerivedTestCoverageInfo> modelPathToCoverageInfo) throws StorageException {
        // Only added or changed C++ files get new regions, because deleted files were already
        // removed from every entry.
        List<String> changedSourcePaths = filterSourcePaths(contentDelta.getAddedOrChangedKeysAsStrings());
        for (String changedSourcePath : changedSourcePaths) {
            TokenElementInfo sourceContent = loadedSourceElements.get(changedSourcePath);
            Optional<String> modelPath = extractModelPath(sourceContent);
            // Files that cannot be traced to a unique model path are skipped.
            if (modelPath.isPresent()) {
                insertCoverageRegions(sourceContent, modelPath.get(), modelPathToCoverageInfo.get(modelPath.get()));
            }
        }
    }

    private void insertCoverageRegions(TokenElementInfo sourceContent, String modelPath,
            DerivedTestCoverageInfo derivedTestCoverageInfo) throws StorageException {
        // A fresh, empty coverage is passed through correctLineCoverage with the flag false only
        // to learn which lines of the file are coverable.
        LineCoverageInfo coverage = new LineCoverageInfo(false);
        CoverageMetricSynchronizerBase.correctLineCoverage(sourceContent, coverage,
                sourceContent.getShallowEntitiesWithoutPreprocessorTokens(), false);

        Optional<String> modelName = SimulinkGeneratorTracingUtils.extractModelName(sourceContent);

        // First is the model name, second the model's uniform path.
        Pair<String, String> modelNameAndPath = new Pair(modelName.get(), modelPath);

        SimulinkSourceFileMapper mapper = new SimulinkSourceFileMapper(sourceContent, modelNameAndPath, modelInfoIndex,
                tracelinkAbbreviationIndex, getLogger());

        // Lines are visited in ascending order, and each coverable line may map to zero or more
        // model locations.
        for (int line : CollectionUtils.sort(coverage.getAllCoverableLines())) {
            for (ElementLocation location : mapper.resolveLocationsForLine(line)) {
                // Locations without a qualified name are recorded under the model name, attaching
                // the line to the model as a whole.
                String id = modelNameAndPath.getFirst();
                if (location instanceof QualifiedNameLocation) {
                    id = ((QualifiedNameLocation) location).getQualifiedName();
                }
                // A single-line region with -1 offsets, so only the line number identifies the
                // code position.
                TextRegionLocation codeLocation = new TextRegionLocation(sourceContent.getUniformPath(),
                        sourceContent.getUniformPath(), -1, -1, line, line);
                derivedTestCoverageInfo.insertSourceLocation(id, codeLocation);
            }
        }
    }

    /**
     * A deleted model loses its derived coverage and both of its metric partitions.
     */
    private void handleDeletedModels() throws StorageException {
        List<String> deletedModels = SimulinkFileSynchronizer
                .filterSimulinkModels(contentDelta.getDeletedKeysAsStrings());
        if (deletedModels.isEmpty()) {
            return;
        }

        derivedTestCoverageIndex.removeValues(deletedModels);
        metricsIndex.removeEntries(deletedModels,
                Arrays.asList(MODEL_COVERABLE_LINES_PARTITION, MODEL_COVERED_LINES_PARTITION));
    }

    private void determineAffectedModelPaths(Set<String> affectedModelPaths,
            Map<String, TokenElementInfo> loadedSourceElements) throws StorageException {
        // Changed model files count as affected even if no generated code changed.
        affectedModelPaths
                .addAll(SimulinkFileSynchronizer.filterSimulinkModels(contentDelta.getAddedOrChangedKeysAsStrings()));

        // We want to check if the model info must be updated because of this change i.e. there are changed coverage
        // lines or changed generated source
        // we start with changed generated source files
        List<String> changedPaths = filterSourcePaths(
                CollectionUtils.unionSet(contentDelta.getAddedOrChangedKeysAsStrings(),
                        PartitionIndexBase.splitKeys(lineCoverageDelta.getAddedOrChangedKeysAsStrings()).getValues()));

        // changedPaths joins changed C++ content with files whose coverage changed; coverage delta
        // keys go through PartitionIndexBase.splitKeys, and only their values part is kept.
        if (!changedPaths.isEmpty()) {
            // Contents are aligned with changedPaths and cached in loadedSourceElements, so
            // updateCoverageRegions does not load them again.
            List<TokenElementInfo> contents = contentIndex.getValues(changedPaths, true);
            for (int i = 0; i < contents.size(); i++) {
                extractModelPath(contents.get(i)).ifPresent(affectedModelPaths::add);
                loadedSourceElements.put(changedPaths.get(i), contents.get(i));
            }
        }

        // we still need to check if older version contained traceLinks that we need to delete
        List<String> deletedUniformPaths = filterSourcePaths(contentDelta.getDeletedKeysAsStrings());
        if (!deletedUniformPaths.isEmpty()) {
            // Deleted files are read from the previous revision to find the model they used to
            // trace to; null means no old content was found.
            List<TokenElementInfo> oldContents = previousContentIndex.getValues(deletedUniformPaths);
            for (int i = 0; i < deletedUniformPaths.size(); i++) {
                TokenElementInfo oldContent = oldContents.get(i);
                if (oldContent != null) {
                    extractModelPath(oldContent).ifPresent(affectedModelPaths::add);
                }
            }
        }
    }

    private Map<String, DerivedTestCoverageInfo> loadDerivedCoverageInfo(Set<String> affectedModelPaths)
            throws StorageException {
        // Load derived test coverage info entries
        Map<String, DerivedTestCoverageInfo> modelPathToCoverageInfo = new HashMap<>();

        List<String> affectedModelPathsList = new ArrayList<>(affectedModelPaths);
        // Null entries mean the model has no stored derived coverage yet.
        List<DerivedTestCoverageInfo> infos = derivedTestCoverageIndex.getValues(affectedModelPathsList);
        for (int i = 0; i < affectedModelPathsList.size(); i++) {
            DerivedTestCoverageInfo info = infos.get(i);
            if (info == null) {
                info = new DerivedTestCoverageInfo();
            }
            modelPathToCoverageInfo.put(affectedModelPathsList.get(i), info);
        }
        return modelPathToCoverageInfo;
    }

    private void persistResults(Map<String, DerivedTestCoverageInfo> modelPathToCoverageInfo) throws StorageException {
        PairList<String, Double> coverableLinesValues = new PairList<>();
        PairList<String, Double> coveredLinesValues = new PairList<>();
        for (Map.Entry<String, DerivedTestCoverageInfo> entry : modelPathToCoverageInfo.entrySet()) {
            DerivedTestCoverageInfo derivedTestCoverageInfo = entry.getValue();
            // Each entry is sorted before its metric values are read and the whole map is
            // persisted.
            derivedTestCoverageInfo.sort();

            // Metric values are stored as doubles under the model path, one value per partition.
            coverableLinesValues.add(entry.getKey(), (double) derivedTestCoverageInfo.getFirstInfoCoverableLines());
            coveredLinesValues.add(entry.getKey(), (double) derivedTestCoverageInfo.getFirstInfoCoveredLines());
        }

        // Every loaded entry is written back, including those whose content did not change.
        derivedTestCoverageIndex.setValues(new PairList<>(modelPathToCoverageInfo));
        metricsIndex.setValues(coverableLinesValues, MODEL_COVERABLE_LINES_PARTITION);
        metricsIndex.setValues(coveredLinesValues, MODEL_COVERED_LINES_PARTITION);
    }

    /**
     * Returns the unique model path for the model named in the content, or empty if there is no
     * name or no unique path.
     */
    private Optional<String> extractModelPath(TokenElementInfo content) {
        Optional<String> modelName = SimulinkGeneratorTracingUtils.extractModelName(content);
        if (!modelName.isPresent()) {
            return Optional.empty();
        }

        try {
            // Lookup failures are logged and treated as "no model", so one failing file does not
            // abort the whole run.
            return modelInfoIndex.getUniqueUniformPathForModelName(modelName.get(), getLogger());
        } catch (StorageException e) {
            getLogger().warn("Could not look up model path for " + modelName.get(), e);
            return Optional.empty();
        }
    }

    private static List<String> filterSourcePaths(Collection<String> paths) {
        // Only C++ files are treated as generated sources.
        return CollectionUtils.filter(paths, path -> ELanguage.fromPath(path) == ELanguage.CPP);
    }
}
