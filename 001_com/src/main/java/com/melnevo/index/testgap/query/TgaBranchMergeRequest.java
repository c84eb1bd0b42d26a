/*
 * Builds a test-gap request covering the files changed on a source branch relative to a merge
 * target. createRequest resolves two commits from the time interval options and loads merge-base
 * info, from a cache index when a cache key is given or by computing it otherwise. From that info
 * it derives the baseline timestamp and the set of paths touched by non-merge ancestor commits.
 * The paths are optionally narrowed to a uniform path prefix and sorted, then stored for
 * createDataRetriever, which passes them to a FileListDataRetriever.
 */
package com.melnevo.index.testgap.query;

import com.melnevo.index.merge_request.MergeBaseCacheIndex;
import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeBaseResolver;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.FileListDataRetriever;
import com.melnevo.index.testgap.index.ITgaDataRetriever;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link TgaRequestBase} for a merge request (i.e. a comparison
 * between two branches in one repository).
 */
public class TgaBranchMergeRequest extends TgaRequestBase {

	/**
	 * Sorted list of changed uniform paths, fixed at creation; the data retriever analyzes only
	 * these files.
	 */
	private final List<String> uniformPaths;

	/**
	 * Private, so instances come only from createRequest; the path list is stored as passed in.
	 */
	private TgaBranchMergeRequest(List<String> uniformPaths, long baseline, CommitDescriptor mergeTargetCommit,
			CoverageSourceParameterBase coverageParameters, String projectId, IndexLayer indexLayer) {
		super(coverageParameters, baseline, mergeTargetCommit, projectId, indexLayer);

		this.uniformPaths = uniformPaths;
	}

	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes dataRetrieverIndexes,
			CrossAnnotator crossAnnotator) throws StorageException {
		// Partitions come from the coverage source options, resolved against the
		// method-last-tested index of the given indexes.
		return new FileListDataRetriever(uniformPaths,
				coverageSourceOptions.getPartitions(dataRetrieverIndexes.getMethodLastTestedIndex()),
				dataRetrieverIndexes, crossAnnotator);
	}

	/** Creates a {@link TgaBranchMergeRequest} */
	public static TgaBranchMergeRequest createRequest(CoverageSourceParameterBase coverageParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters, TgaRequestQueryOptions tgaRequestParameters,
			ISolmeRioServiceInfo serviceInfo) throws StorageException {
		// The commit resolved as the interval's baseline is treated as the source branch head, and
		// it is also the commit passed to the base class as end commit.
		CommitDescriptor sourceBranchCommit = timeIntervalParameters
				.resolveBaselineCommit(getCommitDescriptorFactory(serviceInfo.getProjectStorageSystem()));
		CommitDescriptor targetBranchCommit = timeIntervalParameters
				.resolveEndCommit(getCommitDescriptorFactory(serviceInfo.getProjectStorageSystem()));

		// A cached merge base is used when a cache key is present and the cache holds it;
		// otherwise it is computed.
		MergeBaseInfo mergeBase = determineMergeBase(tgaRequestParameters.getMergeBaseCacheKey(), sourceBranchCommit,
				targetBranchCommit, serviceInfo);

		// The branch point's timestamp wins when present, else the oldest non-merge ancestor of
		// the source; with neither, a NotFoundException (HTTP 404) is thrown. Example: a branch
		// point at timestamp 1000 gives baseline 1000 regardless of the ancestors.
		long baseline = mergeBase.getBranchPoint().orElseGet(() -> mergeBase.getOldestNonMergeAncestorOfSource().orElseThrow(
				() -> new NotFoundException("Found no commits to be merged. Is the branch already merged?"))).getTimestamp();

		// The returned set is a mutable HashSet, so it can be filtered in place below.
		Set<String> changedUniformPaths = determineChangedUniformPaths(mergeBase, serviceInfo);

		String uniformPath = tgaRequestParameters.getUniformPath().toString();
		// An empty uniform path means no restriction, so every changed path is kept.
		if (!uniformPath.isEmpty()) {
			// Forcing a trailing separator makes the prefix match whole path segments only: with a
			// slash separator, src/main keeps src/main/A.java but drops src/mainline/B.java.
			String pathPrefixWithSlash = StringUtils.ensureEndsWith(uniformPath, UniformPathUtils.SEPARATOR);
			changedUniformPaths.removeIf(path -> !path.startsWith(pathPrefixWithSlash));
		}

		// Sorting gives the retriever a deterministic file order independent of HashSet iteration.
		return new TgaBranchMergeRequest(CollectionUtils.sort(changedUniformPaths), baseline, sourceBranchCommit,
				coverageParameters, serviceInfo.getProjectId(), serviceInfo.getIndexLayer());
	}

	/**
	 * Cache lookup first; a null key or a cache miss falls through to computation from the commit
	 * descriptor index, and an empty result there becomes a BadRequestException (HTTP 400).
	 */
	private static MergeBaseInfo determineMergeBase(String mergeBaseCacheKey, CommitDescriptor sourceBranchCommit,
			CommitDescriptor targetBranchCommit, ISolmeRioServiceInfo serviceInfo) throws StorageException {
		if (mergeBaseCacheKey != null) {
			// The cache index is opened only when a key was supplied.
			MergeBaseCacheIndex mergeBaseCacheIndex = serviceInfo.getProjectStorageSystem()
					.openProjectIndex(MergeBaseCacheIndex.class, null);
			Optional<MergeBaseInfo> mergeBase = mergeBaseCacheIndex.getValue(mergeBaseCacheKey);
			if (mergeBase.isPresent()) {
				return mergeBase.get();
			}
		}

		return MergeBaseResolver
				.computeMergeBaseInfo(sourceBranchCommit, targetBranchCommit,
						serviceInfo.getProjectStorageSystem().openProjectIndex(CommitDescriptorIndex.class, null))
				.orElseThrow(() -> new BadRequestException("Could not determine common merge base!"));
	}

	/**
	 * Paths touched by several commits appear once because of the set. A path is skipped for a
	 * deleted entry, but it is still added if another commit's entry for it is not a deletion.
	 */
	private static Set<String> determineChangedUniformPaths(MergeBaseInfo mergeBase, ISolmeRioServiceInfo serviceInfo)
			throws StorageException {
		Set<String> uniformPaths = new HashSet<>();
		RepositoryLogFileIndex repoLogFileIndex = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(RepositoryLogFileIndex.class, null);

		// Merge commits are excluded, so the files their log entries report do not enter the set.
		List<ParentedCommitDescriptor> commitsWithoutMerges = CollectionUtils.filter(mergeBase.getAncestorsOfSource(),
				commit -> !commit.isMergeCommit());

		List<RepositoryLogFileEntry> entries = repoLogFileIndex.getEntriesByCommits(commitsWithoutMerges);
		for (RepositoryLogFileEntry entry : entries) {
			if (entry.isDeleted()) {
				continue;
			}

			uniformPaths.add(entry.getUniformPath());
		}
		return uniformPaths;
	}

	@Override
	protected String getTgaRequestPrefix() {
		// Label for this request kind, naming no branch or commit.
		return "Test gap data for merge request";
	}
}
