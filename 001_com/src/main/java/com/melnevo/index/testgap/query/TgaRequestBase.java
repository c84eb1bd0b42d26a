package com.melnevo.index.testgap.query;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAbapBwAggregator;
import com.melnevo.index.testgap.assessment.TgaAssessor;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.ITgaDataRetriever;
import com.melnevo.index.testgap.index.UnassessedTestGapData;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.factory.IFactory;

/** Base class for all TGA requests. */
public abstract class TgaRequestBase implements ITgaRequest {

    /** Aggregator for ABAP BW objects. */
    private static final TgaAbapBwAggregator BW_AGGREGATOR = new TgaAbapBwAggregator();

    /** Options for querying coverage source {@link #coverageSourceOptions}. */
    protected final CoverageSourceParameterBase coverageSourceOptions;

    /**
     * The baseline timestamp: No coverage prior to this point will be considered
     * for the test gap computation.
     */
    protected final long baseline;

    /** The end commit defining which coverage to consider for the assessment. */
    protected final CommitDescriptor endCommit;

    /** The index layer used to open the project's indexes. */
    protected final IndexLayer indexLayer;

    /** The project id of this project in Melnevo. */
    protected final String projectId;

    /**
     * The end commit serves both as the end of the assessed range and as the history point at
     * which all project indexes are read.
     */
    protected TgaRequestBase(CoverageSourceParameterBase coverageSourceOptions, long baseline, CommitDescriptor endCommit,
            String projectId, IndexLayer indexLayer) {
        this.coverageSourceOptions = coverageSourceOptions;
        this.baseline = baseline;
        this.endCommit = endCommit;
        this.projectId = projectId;
        this.indexLayer = indexLayer;
    }

    @Override
    public long getBaselineTimestamp() {
        return baseline;
    }

    @Override
    public CommitDescriptor getIndexAccessCommit() {
        return endCommit;
    }

    /**
     * Create a new assessor that fits the current assessment environment, i.e.
     * the baseline and the coverage source options.
     */
    @Override
    public TgaAssessor createAssessor() {
        // Built fresh on every call, so it always reflects the current baseline and coverage
        // options; fetchAndAssessData uses a new assessor per request.
        return new TgaAssessor(getBaselineTimestamp(), coverageSourceOptions.isExecutionOnly(),
                coverageSourceOptions.isChurn());
    }

    /**
     * Returns an instance of a specific TGA Data Retriever.
     *
     * @param tgaDataRetrieverIndexes
     *            the indexes for used for the retriever creation
     * @param crossAnnotator
     *            the crossAnnotator for fetching execution information of other
     *            projects
     */
    protected abstract ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes tgaDataRetrieverIndexes,
            CrossAnnotator crossAnnotator) throws StorageException;

    @Override
    public UnassessedTestGapData fetchUnassessedData() throws StorageException {
        // Every call opens the indexes again at the end commit, so repeated fetches do not share
        // retriever state.
        ITgaDataRetriever tgaDataRetriever = createDataRetriever();
        UnassessedTestGapData unassessedTestGapDataToAggregate = tgaDataRetriever.fetchData();

        // ABAP BW objects are merged before the data is returned, so both fetchUnassessedData and
        // fetchAndAssessData see the aggregated form.
        return BW_AGGREGATOR.aggregateBwObjects(unassessedTestGapDataToAggregate);
    }

    @Override
    public AssessedTgaData fetchAndAssessData() throws StorageException {
        return createAssessor().assess(fetchUnassessedData());
    }

    /**
     * Returns an instance of a specific TGA Data Retriever.
     */
    private ITgaDataRetriever createDataRetriever() throws StorageException {
        // All indexes below are opened with the same read access, so they show one consistent
        // state of the end commit's branch and timestamp.
        SchemaAwareStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
        HistoryAccessOption readAccess = createReadAccess();

        MethodInfoIndex methodInfoIndex = projectStorageSystem.openProjectIndex(MethodInfoIndex.class, readAccess);
        MethodLastTestedIndex methodLastTestedIndex = projectStorageSystem.openProjectIndex(
                MethodLastTestedIndex.class, readAccess);
        ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex = projectStorageSystem.openProjectIndex(
                ExternalResultsPartitionLastUpdateIndex.class, readAccess);
        MethodIssueIndex methodIssueIndex = projectStorageSystem.openProjectIndex(MethodIssueIndex.class, readAccess);

        // The container index is opened under the "dir" name, not under the default name that the
        // other indexes use.
        ContainerIndex containerIndex = projectStorageSystem.openProjectIndex(ContainerIndex.class, "dir",
                readAccess);

        MetricsToArchitectureMetricsMappingIndex architectureMappingIndex = projectStorageSystem.openProjectIndex(
                MetricsToArchitectureMetricsMappingIndex.class, readAccess);

        // Cross annotation uses indexes of other projects without history access, so it is not
        // pinned to the end commit.
        CrossAnnotator crossAnnotator = createCrossAnnotator();

        ExtendedResourceTypeIndex extendedResourceTypeIndex = projectStorageSystem.openProjectIndex(
                ExtendedResourceTypeIndex.class, readAccess);

        return createDataRetriever(new TgaDataRetrieverIndexes(methodIssueIndex, methodInfoIndex,
                methodLastTestedIndex, partitionLastUpdateIndex, extendedResourceTypeIndex,
                architectureMappingIndex, containerIndex), crossAnnotator);
    }

    /**
     * Reads at the end commit's branch and timestamp; subclasses that override
     * getIndexAccessCommit change which history point every index is read at.
     */
    private HistoryAccessOption createReadAccess() {
        CommitDescriptor commit = getIndexAccessCommit();
        return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
    }

    /**
     * Creates a cross annotator for the current request and the
     * {@link ExecutedMethodIndex} of all cross annotation projects.
     */
    private CrossAnnotator createCrossAnnotator() throws StorageException {
        ProjectIndex projectIndex = indexLayer.openProjectIndex();
        Collection<String> crossAnnotationProjects = coverageSourceOptions.getCrossAnnotationProjects(projectIndex);

        // Only the indexes are kept; the resolved project names from the pair list are dropped.
        List<ExecutedMethodIndex> crossAnnotationIndexes = TgaRequestUtils
                .getCrossAnnotationIndexes(crossAnnotationProjects, ExecutedMethodIndex.class, indexLayer)
                .extractSecondList();

        // Opens the project storage system a second time instead of reusing the one from
        // createDataRetriever.
        return createCrossAnnotator(crossAnnotationIndexes, indexLayer.openProjectStorageSystem(projectId));
    }

    /**
     * Creates a cross annotator.
     *
     * @param crossAnnotationIndexes
     *            the executed method indexes of the cross annotation projects
     * @param projectStorageSystem
     *            the storage system of the current project
     * @return a cross annotator instance
     */
    protected CrossAnnotator createCrossAnnotator(List<ExecutedMethodIndex> crossAnnotationIndexes,
            SchemaAwareStorageSystem projectStorageSystem) {
        return CrossAnnotator.createForNonIssueRequest(crossAnnotationIndexes, projectStorageSystem);
    }

    @Override
    public boolean isExecutionOnly() {
        return coverageSourceOptions.isExecutionOnly();
    }

    @Override
    public boolean isChurn() {
        return coverageSourceOptions.isChurn();
    }

    @Override
    public List<String> getPartitions() throws StorageException {
        // Opens only the last-tested index at the end commit, so the partition list matches the
        // history point that data retrieval uses.
        MethodLastTestedIndex methodLastTestedIndex = indexLayer.openProjectIndex(projectId,
                MethodLastTestedIndex.class, createReadAccess());
        return coverageSourceOptions.getPartitions(methodLastTestedIndex);
    }

    @Override
    public Collection<String> getCrossAnnotationProjects() throws StorageException {
        ProjectIndex projectIndex = indexLayer.openProjectIndex();
        return coverageSourceOptions.getCrossAnnotationProjects(projectIndex);
    }

    protected static IFactory<CommitDescriptorIndex, StorageException> getCommitDescriptorFactory(
            SchemaAwareStorageSystem projectStorageSystem) {
        // Passing null as the history option opens the commit descriptor index without pinning it
        // to a commit. The factory defers opening until create is called.
        return () -> projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
    }

    protected static String getDefaultBranchName(SchemaAwareStorageSystem projectStorageSystem)
            throws StorageException {
        return getCommitDescriptorFactory(projectStorageSystem).create().getDefaultBranchName();
    }

    /**
     * Returns a prefix for the {@link #toString()} method that describes the
     * request type.
     */
    protected abstract String getTgaRequestPrefix();

    @Override
    public String toString() {
        return getTgaRequestPrefix() + " between " + DateUtils.getUiFormattedDateString(baseline) + " and "
                + endCommitToString() + " on branch '" + endCommit.getBranchName()
                + "'.\n" + coverageSourceOptions.toString();
    }

    /**
     * A head commit is shown as "now" instead of as its timestamp, because its timestamp does not
     * name a fixed point in time.
     */
    private String endCommitToString() {
        if (endCommit.isHeadCommit()) {
            return "now";
        }
        return DateUtils.getUiFormattedDateString(endCommit.getTimestamp());
    }

}
