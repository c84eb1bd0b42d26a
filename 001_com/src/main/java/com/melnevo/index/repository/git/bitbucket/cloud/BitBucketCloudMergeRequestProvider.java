/*
 * Adapts Bitbucket Cloud pull requests to the generic merge request model: the two fetch methods
 * load raw pull requests through the shared client helper, and createMergeRequestAdapter wraps
 * each one so the base class can read identifier, status, title, source commit and target branch.
 * Every StorageException from the helper is rethrown as ServiceCallException, so callers handle a
 * single exception type.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequest.PullRequest;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex.BitbucketInstallation;

import java.util.List;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Merge request provider for BitBucket.
 */
public class BitBucketCloudMergeRequestProvider extends MergeRequestProvider<PullRequest> {

	/**
	 * Supplies the repository name used in identifiers and performs every remote call.
	 */
	private final BitbucketCloudClientHelper clientHelper;
	private final BitbucketInstallation installation;

	public BitBucketCloudMergeRequestProvider(BitbucketCloudClientHelper clientHelper,
											  BitbucketInstallation installation) {
		this.clientHelper = clientHelper;
		this.installation = installation;
	}

	@Override
	public List<PullRequest> getPlatformMergeRequests() throws ServiceCallException {
		try {
			return clientHelper.getAllPullRequestsForInstallation(installation);
		} catch (StorageException e) {
			throw new ServiceCallException(e);
		}
	}

	@Override
	public PullRequest getPlatformMergeRequest(long id) throws ServiceCallException {
		// Unlike the list call, this lookup does not use the constructor's installation; the
		// helper resolves one from the first segment of its repository name.
		try {
			return clientHelper.getPullRequest(id);
		} catch (StorageException e) {
			throw new ServiceCallException(e);
		}
	}

	@Override
	protected MergeRequestAdapter createMergeRequestAdapter(PullRequest pullRequest) {
		return new MergeRequestAdapter() {

			@Override
			public MergeRequestIdentifier getIdentifier() {
				return new MergeRequestIdentifier(clientHelper.repositoryName, pullRequest.getId());
			}

			@Override
			public EMergeRequestStatus getStatus() {
				// Only the exact state string OPEN counts as open; every other state maps to
				// OTHER.
				switch (pullRequest.getState()) {
				case "OPEN":
					return EMergeRequestStatus.OPEN;
				default:
					return EMergeRequestStatus.OTHER;
				}
			}

			@Override
			public String getTitle() {
				return pullRequest.getTitle();
			}

			@Override
			public Pair<String, String> getSourceBranchAndCommit() throws ServiceCallException {
				try {
					String shortenedHash = pullRequest.getHeadCommitHash();
					// The branch half is left null; the pull request carries only a shortened head
					// hash, so each call makes a remote lookup to expand it to the full hash.
					return Pair.createPair(null, clientHelper.getFullCommitHash(shortenedHash));
				} catch (StorageException e) {
					throw new ServiceCallException(e);
				}
			}

			@Override
			public String getTargetBranch() {
				return pullRequest.getTargetBranchName();
			}
		};
	}

	@Override
	protected boolean isCrossRepositoryMergeRequest(PullRequest mergeRequest) {
		// TODO How can we determine whether this is a cross-repository merge request?
		return false;
	}
}
