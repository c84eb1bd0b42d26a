/*
 * Adapts Bitbucket Server pull requests to the generic merge-request provider for one repository.
 * Fetching one or all open pull requests goes through the client with the stored repository name.
 * Each pull request is wrapped in an adapter that exposes its identifier, status, title, source
 * branch and commit, and target branch. A pull request counts as cross-repository when its source
 * and target project keys differ.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.authenticate.bitbucket.util.BitbucketServerPullRequest;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestProvider;

import java.util.List;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Implementation for the Bitbucket server platform.
 */
public class BitBucketServerMergeRequestProvider extends MergeRequestProvider<BitbucketServerPullRequest.PullRequest> {

	/**
	 * This is the only state string mapped to EMergeRequestStatus.OPEN.
	 */
	private static final String OPEN_STATE = "OPEN";

	private final String repositoryName;
	private final BitbucketServerClient client;

	public BitBucketServerMergeRequestProvider(String repositoryName, BitbucketServerClient client) {
		this.repositoryName = repositoryName;
		this.client = client;
	}

	/** {@inheritDoc} */
	@Override
	public List<BitbucketServerPullRequest.PullRequest> getPlatformMergeRequests() throws ServiceCallException {
		// The list comes from the client's open-pull-request call for this repository.
		return client.getOpenPullRequests(repositoryName);
	}

	/** {@inheritDoc} */
	@Override
	public BitbucketServerPullRequest.PullRequest getPlatformMergeRequest(long id) throws ServiceCallException {
		// A single pull request is fetched by id within the stored repository.
		return client.getPullRequest(id, repositoryName);
	}

	/** {@inheritDoc} */
	@Override
	protected MergeRequestAdapter createMergeRequestAdapter(BitbucketServerPullRequest.PullRequest pullRequest) {
		return new MergeRequestAdapter() {

			@Override
			public MergeRequestIdentifier getIdentifier() {
				// The identifier pairs the provider's repository name with the pull request id, so
				// equal ids in different repositories stay distinct.
				return new MergeRequestIdentifier(BitBucketServerMergeRequestProvider.this.repositoryName, pullRequest.getId());
			}

			@Override
			public EMergeRequestStatus getStatus() {
				// The state is compared as an exact string: "OPEN" maps to OPEN, and any other
				// value, such as "MERGED", maps to OTHER. A null state would throw
				// NullPointerException from the string switch.
				switch (pullRequest.getState()) {
				case OPEN_STATE:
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
			public Pair<String, String> getSourceBranchAndCommit() {
				// The pair holds the source branch name first and its latest commit second.
				return Pair.createPair(pullRequest.getSourceBranchName(), pullRequest.getLatestSourceCommit());
			}

			@Override
			public String getTargetBranch() {
				return pullRequest.getTargetBranchName();
			}
		};
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isCrossRepositoryMergeRequest(BitbucketServerPullRequest.PullRequest pullRequest) {
		// Only project keys are compared. For example, source "FORK" and target "PROJ" give true,
		// while equal keys give false whatever the repositories are.
		return !pullRequest.getSourceProjectKey().equals(pullRequest.getTargetProjectKey());
	}

	/**
	 * Get the Bitbucket Server Client.
	 */
	public BitbucketServerClient getClient() {
		return client;
	}
}
