package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;

/** Utils class for {@link ITgaRequest}s and related classes. */
public class TgaRequestUtils {

    /**
     * Returns the given indexes for the given projects.
     * 
     * @param projectNames
     *            The name of the projects
     * @param <T>
     *            the type of the returned indexes
     * @param indexClass
     *            the class type of the returned indexes
     * @param indexLayer
     *            the {@link IndexLayer} instance to get information from
     * @return a {@link PairList} of project name and index tuples
     * @throws StorageException
     *             is thrown when the project indexes or its storage systems
     *             could not be opened.
     */
    public static <T extends IProjectIndex> PairList<String, T> getCrossAnnotationIndexes(
            Collection<String> projectNames, Class<T> indexClass, IndexLayer indexLayer) throws StorageException {
        // Each name is resolved through the project index first, so an alias and the real project
        // id map to the same index.
        ProjectIndex projectIndex = indexLayer.openProjectIndex();
        PairList<String, T> indexes = new PairList<>();
        // An empty name collection gives an empty pair list. Duplicate names, or aliases of the
        // same project, produce duplicate entries.
        for (String projectName : projectNames) {
            projectName = projectIndex.resolveAlias(projectName);

            // Indexes are opened without history, so cross-annotation data does not depend on any
            // commit.
            indexes.add(projectName, indexLayer.openNonHistorizedProjectIndex(indexClass, projectName));
        }
        return indexes;
    }

    /**
     * Creates and preloads the cache for mappings from Issues to Commits
     * 
     * @param serviceInfo
     *            information about the Melnevo service (used to get current
     *            storage system)
     * @param issueIds
     *            The issue ids for the currently regarded request
     * @return a preloaded {@link RepositoryCommitIssueMappingIndex} cache
     *         instance
     */
    public static RepositoryCommitIssueMappingIndexCache createAndPreloadIssueMappingCache(
            ISolmeRioServiceInfo serviceInfo, List<String> issueIds) throws StorageException {
        // Opened with a null history option through the service's project storage system.
        RepositoryCommitIssueMappingIndex mappingIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(
                RepositoryCommitIssueMappingIndex.class, null);
        return new RepositoryCommitIssueMappingIndexCache(mappingIndex, issueIds);
    }

    /**
     * Calculates the test gap ratio for a given issue id
     *
     * @return the test gap ratio or an empty optional when no test gap could
     *         be calculated for the given issue
     */
    public static Optional<Double> calculateTestGapRatioForIssue(String issueId, IndexLayer indexLayer, String projectId) throws StorageException {

        // Caches the mapping for this one issue only. A null mapping value means the issue has no
        // linked commits, and no ratio is calculated.
        RepositoryCommitIssueMappingIndex mappingIndex = indexLayer.openNonHistorizedProjectIndex(RepositoryCommitIssueMappingIndex.class, projectId);
        RepositoryCommitIssueMappingIndexCache mappingIndexCache = new RepositoryCommitIssueMappingIndexCache(
                mappingIndex, Collections.singletonList(issueId));
        if (mappingIndexCache.getValue(issueId) == null) {
            return Optional.empty();
        }

        // Fixed coverage options are used with empty lists; the three flags come from the
        // CoverageSourceQueryParameters constructor, whose meaning is not visible here.
        CoverageSourceQueryParameters coverageSourceQueryParameters = new CoverageSourceQueryParameters(
                Collections.emptyList(), Collections.emptyList(), true, false, false);
        IssueTgaParameters issueTgaParameters = new IssueTgaParameters(true, null, true);
        TgaIssueRequest singleIssueRequest = TgaIssueRequest.createRequest(issueId,
                coverageSourceQueryParameters,
                issueTgaParameters, projectId, indexLayer, mappingIndexCache);
        AssessedTgaData assessedData = singleIssueRequest.fetchAndAssessData();
        CounterSet<ETestGapState> states = TgaAggregationUtils.countStates(assessedData);

        // The false argument is passed on to calculateRatio unchanged, and the state counts come
        // from the full assessed data of the issue.
        return Optional.of(TgaAggregationUtils.calculateRatio(false, states));
    }
}
