/*
 * Builds a test-gap request scoped to one issue and, optionally, all of its descendant issues. The
 * createRequest overloads narrow down to the index-layer variant, which picks a branch, collects
 * child issues through recursive issue queries, and reads the first and last linked commits of
 * every collected ID from the mapping cache. The earliest first commit sets the baseline and the
 * latest last commit sets a timestamp. The ID set goes to an IssueDataRetriever, and the timestamp
 * goes to the cross annotator built by createCrossAnnotator.
 */
package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.ITgaDataRetriever;
import com.melnevo.index.testgap.index.IssueDataRetriever;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.ws.rs.InternalServerErrorException;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.repository.FirstLastCommit;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.engine.service.shared.data.User;

/**
 * {@link TgaRequestBase} for an issue.
 */
public class TgaIssueRequest extends TgaRequestBase {

	/** The issue IDs of the issue and its children. */
	protected final Set<String> issueIds;

	/** The time stamp of the last commit linked to the issue. */
	private final long lastCommitToIssueTimestamp;

	/**
	 * The end commit is always the latest commit on the selected branch, not a fixed commit.
	 */
	private TgaIssueRequest(Set<String> issueIds, String selectedBranch, long baseline,
			long lastCommitToIssueTimestamp, CoverageSourceParameterBase coverageSourceOptions, String projectId,
			IndexLayer indexLayer) {
		super(coverageSourceOptions, baseline, CommitDescriptor.latestOnBranch(selectedBranch), projectId, indexLayer);
		this.issueIds = issueIds;
		this.lastCommitToIssueTimestamp = lastCommitToIssueTimestamp;
	}

	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes dataRetrieverIndexes,
			CrossAnnotator crossAnnotator) throws StorageException {
		// Retrieval is keyed by the full ID set, including child issues when they were requested.
		return new IssueDataRetriever(issueIds,
				coverageSourceOptions.getPartitions(dataRetrieverIndexes.getMethodLastTestedIndex()),
				dataRetrieverIndexes, crossAnnotator);
	}

	@Override
	protected CrossAnnotator createCrossAnnotator(List<ExecutedMethodIndex> crossAnnotationIndexes,
			SchemaAwareStorageSystem projectStorageSystem) {
		// The annotator gets the latest linked-commit timestamp, which is -1 when none of the
		// issues has linked commits.
		return CrossAnnotator.createForIssueRequest(crossAnnotationIndexes, projectStorageSystem,
				lastCommitToIssueTimestamp);
	}

	/** Creates a {@link TgaIssueRequest} */
	public static TgaIssueRequest createRequest(String issueId, CoverageSourceParameterBase coverageSourceOptions,
			IssueTgaParameters issueTgaParameters, ISolmeRioServiceInfo serviceInfo,
			RepositoryCommitIssueMappingIndexCache mappingIndexCache,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters) throws StorageException {
		// The end commit's branch is copied only when no branch was explicitly specified. This
		// mutates the passed parameters object, so a caller reusing it will see the new branch
		// name.
		if (timeIntervalParameters.getEndCommit() != null && !issueTgaParameters.isBranchExplicitlySpecified()) {
			String branchName = timeIntervalParameters.getEndCommit()
					.getBranchName();
			issueTgaParameters.setBranchName(branchName);
		}
		return createRequest(issueId, coverageSourceOptions, issueTgaParameters, serviceInfo, mappingIndexCache);
	}

	/** Creates a {@link TgaIssueRequest} */
	public static TgaIssueRequest createRequest(String issueId, CoverageSourceParameterBase coverageSourceOptions,
			IssueTgaParameters issueTgaParameters, ISolmeRioServiceInfo serviceInfo,
			RepositoryCommitIssueMappingIndexCache mappingIndexCache) throws StorageException {
		// Unpacks the project ID and index layer and delegates to the overload that does the work.
		return createRequest(issueId, coverageSourceOptions, issueTgaParameters, serviceInfo.getProjectId(),
				serviceInfo.getIndexLayer(), mappingIndexCache);
	}

	/** Creates a {@link TgaIssueRequest} */
	public static TgaIssueRequest createRequest(String issueId, CoverageSourceParameterBase coverageSourceOptions,
			IssueTgaParameters issueTgaParameters, String projectId, IndexLayer indexLayer,
			RepositoryCommitIssueMappingIndexCache mappingIndexCache) throws StorageException {
		CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		// Mapping for the requested issue alone, possibly null; it is used only to choose the
		// branch.
		FirstLastCommit firstLastCommit = mappingIndexCache.getValue(issueId);

		String selectedBranch = determineIssueBranch(issueTgaParameters, firstLastCommit, projectStorageSystem);

		Set<String> issueIds = new HashSet<>();
		issueIds.add(issueId);
		// The HashSet drops duplicates if the same child is reached along more than one path.
		if (issueTgaParameters.shouldIncludeChildIssues()) {
			issueIds.addAll(determineChildIssues(issueId, projectStorageSystem, indexLayer.openGlobalStorageSystem()));
		}

		// Entries may be null for issues with no linked commits; the streams below skip them.
		List<FirstLastCommit> firstLastCommits = mappingIndexCache.getValues(new ArrayList<>(issueIds));

		// One is subtracted so that the earliest linked commit itself lies after the baseline.
		// Example: first commits at 500 and 300 give min(499, 299) = 299. With no linked commits
		// at all, the baseline is 0.
		long baselineTimestamp = firstLastCommits.stream()
				.filter(Objects::nonNull)
				.mapToLong(issueCommits -> issueCommits.firstCommit.getTimestamp() - 1)
				.min()
				.orElse(0);
		// The latest last commit across all issues; for example, last commits at 800 and 950 give
		// 950. With no linked commits the result is -1.
		long lastCommitToIssueTimestamp = firstLastCommits.stream()
				.filter(Objects::nonNull)
				.mapToLong(issueCommits -> issueCommits.lastCommit.getTimestamp())
				.max()
				.orElse(-1);

		return new TgaIssueRequest(issueIds, selectedBranch, baselineTimestamp, lastCommitToIssueTimestamp,
				coverageSourceOptions, projectId, indexLayer);
	}

	/**
	 * Walks depth-first: each direct child is added, followed immediately by all of its
	 * descendants. The recursion depth equals the depth of the issue hierarchy.
	 */
	private static List<String> determineChildIssues(String issueId,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem) throws StorageException {

		List<String> childrenIssueIds;
		try {
			// runIssueQueryNow requires a User argument, so a placeholder user is built here.
			User dummyUser = new User("", "", "", "", "");

			// The query selects issues whose parent field equals issueId. Parse or compile
			// failures are turned into an HTTP 500 error.
			childrenIssueIds = IssueMetricQueryUtils.runIssueQueryNow("parent='" + issueId + "'", projectStorageSystem, globalStorageSystem, dummyUser);
		} catch (QueryParsingException | QueryCompilationException e) {
			throw new InternalServerErrorException("Failed fetching issue hierarchy.", e);
		}

		List<String> children = new ArrayList<>();
		for (String childIssueId : childrenIssueIds) {
			children.add(childIssueId);
			children.addAll(determineChildIssues(childIssueId, projectStorageSystem, globalStorageSystem));
		}
		return children;
	}

	/**
	 * Priority: an explicitly specified branch, then the branch of the issue's last linked commit,
	 * then the project's default branch.
	 */
	private static String determineIssueBranch(IssueTgaParameters issueTgaParameters,
			FirstLastCommit firstLastCommit, CommitResolvingStorageSystem projectStorageSystem)
			throws StorageException {
		if (issueTgaParameters.isBranchExplicitlySpecified()) {
			return issueTgaParameters.getBranchName();
		}
		if (firstLastCommit != null) {
			// use the branch of the last commit linked to an issue, if none was explicitly
			// requested
			return firstLastCommit.lastCommit.getBranchName();
		}
		// Reached when no branch was specified and the issue has no linked commits.
		return getDefaultBranchName(projectStorageSystem);
	}

	@Override
	protected String getTgaRequestPrefix() {
		// Lists the whole ID set, so the label includes child issues when they were collected.
		return "Test gap data for issue(s) '" + issueIds + "'";
	}
}
