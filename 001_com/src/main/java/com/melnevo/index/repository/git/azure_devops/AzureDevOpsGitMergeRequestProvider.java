/*
 * Adapts Azure DevOps pull requests, fetched through the client, to the generic merge-request
 * model. The two fetch methods return raw pull requests, and createMergeRequestAdapter wraps one
 * of them in an adapter that reads the pull request's fields on each call. The repository name
 * given to the constructor scopes every identifier the adapters produce.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.tfs.IPullRequestRestClient.PullRequest;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestProvider;

import java.util.List;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Implements {@link MergeRequestProvider} for AzureDevOps Git.
 */
public class AzureDevOpsGitMergeRequestProvider
		extends MergeRequestProvider<PullRequest> {
	private final String repositoryName;
	private final AzureDevOpsGitClient client;

	/**
	 * Constructor.
	 */
	public AzureDevOpsGitMergeRequestProvider(String repositoryName,
			AzureDevOpsGitClient client) {
		this.repositoryName = repositoryName;
		this.client = client;
	}

	@Override
	public List<PullRequest> getPlatformMergeRequests() throws ServiceCallException {
		return client.getActivePullRequests();
	}

	@Override
	public PullRequest getPlatformMergeRequest(long id)
			throws ServiceCallException {
		return client.getPullRequest(id);
	}

	@Override
	protected boolean isCrossRepositoryMergeRequest(
			PullRequest pullRequest) {
		// Every pull request is treated as coming from this repository, and nothing in it is
		// inspected.
		return false;
	}

	@Override
	protected MergeRequestAdapter createMergeRequestAdapter(
			PullRequest pullRequest) {
		return new MergeRequestAdapter() {
			@Override
			public MergeRequestIdentifier getIdentifier() {
				return new MergeRequestIdentifier(repositoryName,
						pullRequest.getId());
			}

			@Override
			public EMergeRequestStatus getStatus() {
				// Only an active pull request counts as OPEN, and any other state falls through to
				// OTHER.
				if (pullRequest.isActive()) {
					return EMergeRequestStatus.OPEN;
				}

				return EMergeRequestStatus.OTHER;
			}

			@Override
			public String getTitle() {
				return pullRequest.getTitle();
			}

			@Override
			public Pair<String, String> getSourceBranchAndCommit() {
				// The commit is the source commit of the last merge, paired with the source branch
				// name without its ref prefix.
				return Pair.createPair(sanitizeBranchName(pullRequest.getSourceBranch()),
						pullRequest.getLastMergeSourceCommitId());
			}

			@Override
			public String getTargetBranch() {
				return sanitizeBranchName(pullRequest.getTargetBranch());
			}

			private String sanitizeBranchName(String refName) {
				// Turns a full ref such as refs/heads/main into main.
				return StringUtils.stripPrefix(refName, "refs/heads/");
			}
		};
	}

}
