package com.melnevo.index.comments;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Engine to generate {@link IReviewComment}s for {@link TrackedFinding}s that are affected in a current change request.
 */
public class ReviewCommentEngine {

	private final CommentProviderFactoryParameters parameters;
	private final IFindingClusterStrategy findingClusterStrategy;

	private ReviewCommentEngine(CommentProviderFactoryParameters parameters,
								IFindingClusterStrategy findingClusterStrategy) {
		this.parameters = parameters;
		this.findingClusterStrategy = findingClusterStrategy;
	}

	/** Creates review comments for the provided list of findings. */
	public List<IReviewComment> getReviewComments(List<TrackedFinding> findings) throws StorageException {
		// One comment is created per cluster that contains at least one finding from the change
		// request.
		List<FindingsForReviewComment> findingsForReviewComments = getFindingsForReviewComments(findings);

		List<IReviewComment> reviewComments = new ArrayList<>();
		for (FindingsForReviewComment findingsForReviewComment : findingsForReviewComments) {
			// The cluster type decides which provider factory formats the comment.
			ICommentProviderFactory commentProviderFactory =
					findingsForReviewComment.getFindingClusterType().createCommentProviderFactory();
			reviewComments.add(commentProviderFactory.create(findingsForReviewComment, parameters));
		}
		return reviewComments;
	}

	/**
	 * Calculates {@link FindingCluster}s for each path included in the given {@code findings} using the
	 * {@link #findingClusterStrategy}.
	 */
	private List<FindingsForReviewComment> getFindingsForReviewComments(List<TrackedFinding> findings)
			throws StorageException {
		// Paths are deduplicated so each file is loaded and clustered once.
		List<UniformPath> uniformPaths = getDistinctPathsWithFindings(findings);
		// The returned list is expected to match uniformPaths index by index; the two are walked
		// together below.
		List<ArrayList<TrackedFinding>> findingsForPaths =
				parameters.trackedFindingsIndex.getValuesForUniformPaths(uniformPaths);

		List<FindingsForReviewComment> findingClustersForPaths = new ArrayList<>();
		CollectionUtils.forEachWithException(uniformPaths, findingsForPaths, (uniformPath, trackedFindings) -> {
			// A path without stored findings yields no clusters and no comments.
			if (trackedFindings == null) {
				return;
			}
			List<FindingCluster> findingClusters =
					findingClusterStrategy.getFindingClusters(uniformPath, trackedFindings);

			// only keep clusters that contain a finding from the change request and split their findings into
			// matched and related ones
			for (FindingCluster findingCluster : findingClusters) {
				Set<TrackedFinding> findingsFromCluster = findingCluster.getFindings();
				// Matched findings are those both in the cluster and in the change request; they
				// become the main findings of the comment.
				Set<TrackedFinding> matchedFindings = CollectionUtils.intersectionSet(findingsFromCluster, findings);
				if (matchedFindings.isEmpty()) {
					// the cluster did not contain any findings that are included in the change request, therefore no
					// review comment should be generated for this cluster
					continue;
				}
				// Remaining cluster findings are passed as related context, e.g. nesting findings
				// not touched by the change.
				Set<TrackedFinding> relatedFindings = CollectionUtils.differenceSet(findingsFromCluster, matchedFindings);

				FindingsForReviewComment findingsForReviewComment =
						new FindingsForReviewComment(findingCluster.getFindingClusterType(), new ArrayList<>(matchedFindings),
								new ArrayList<>(relatedFindings));

				findingClustersForPaths.add(findingsForReviewComment);
			}
		});
		return findingClustersForPaths;
	}

	/**
	 * Finding locations are converted to UniformPath before deduplication so equal paths compare
	 * equal.
	 */
	private static List<UniformPath> getDistinctPathsWithFindings(List<TrackedFinding> findings) {
		return findings.stream()
				.map((TrackedFinding finding) -> UniformPathCompatibilityUtil.convert(finding.getLocation().getUniformPath()))
				.distinct().collect(Collectors.toList());
	}

	/**
	 * Creates a new {@link ReviewCommentEngine} from a {@link ReviewCommentTriggerParameters} and the
	 * {@link IFindingClusterStrategy} that should be used to cluster findings by path.
	 */
	public static ReviewCommentEngine create(ReviewCommentTriggerParameters reviewCommentTriggerParameters,
											 IFindingClusterStrategy findingClusterStrategy,
											 CommitDescriptor commentedCommit, MelnevoCommitLinkProvider linkProvider) {
		// Bundles the opened indexes with the commit and link provider, so every factory gets the
		// same inputs.
		CommentProviderFactoryParameters parameters = new CommentProviderFactoryParameters(commentedCommit,
				reviewCommentTriggerParameters.trackedFindingsByIdIndex,
				reviewCommentTriggerParameters.trackedFindingsIndex,
				reviewCommentTriggerParameters.methodInfoIndex, linkProvider);
		return new ReviewCommentEngine(parameters, findingClusterStrategy);
	}
}
