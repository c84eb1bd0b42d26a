/*
 * Adapts the GitLab merge requests of one repository to the generic MergeRequestProvider. Listing
 * and single lookups go through the injected GitLabClient, and each GitLabMergeRequest is wrapped
 * in a MergeRequestAdapter that reads its fields on demand. Requests lacking a head commit or a
 * target branch are reported as unsupported. Requests whose source and target project ids differ
 * count as cross-repository.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;

import java.util.List;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides information about GitLab merge requests.
 */
public class GitLabMergeRequestProvider extends MergeRequestProvider<GitLabMergeRequest> {

	/**
	 * GitLab's state value for an open merge request; any other state, such as closed or merged,
	 * maps to OTHER.
	 */
	private static final String STATUS_OPEN = "opened";

	private final String repositoryName;
	private final GitLabClient client;

	public GitLabMergeRequestProvider(String repositoryName, GitLabClient client) {
		this.repositoryName = repositoryName;
		this.client = client;
	}

	@Override
	protected List<GitLabMergeRequest> getPlatformMergeRequests() throws ServiceCallException {
		return client.listOpenMergeRequests(repositoryName);
	}

	@Override
	public GitLabMergeRequest getPlatformMergeRequest(long id) throws ServiceCallException {
		return client.getMergeRequest(repositoryName, id);
	}

	@Override
	protected MergeRequestAdapter createMergeRequestAdapter(GitLabMergeRequest mergeRequest) {
		return new MergeRequestAdapter() {
			@Override
			public MergeRequestIdentifier getIdentifier() {
				// Pairs the configured repository name with the GitLab id of the request.
				return new MergeRequestIdentifier(repositoryName, mergeRequest.getId());
			}

			@Override
			public EMergeRequestStatus getStatus() {
				switch (mergeRequest.getState()) {
					case STATUS_OPEN:
						return EMergeRequestStatus.OPEN;
					default:
						return EMergeRequestStatus.OTHER;
				}
			}

			@Override
			public String getTitle() {
				return mergeRequest.getTitle();
			}

			@Override
			public Pair<String, String> getSourceBranchAndCommit() {
				// The head commit from getSha is paired with the source branch name.
				return Pair.createPair(mergeRequest.getSourceBranch(), mergeRequest.getSha());
			}

			@Override
			public String getTargetBranch() {
				return mergeRequest.getTargetBranch();
			}
		};
	}

	@Override
	public boolean isMergeRequestSupported(GitLabMergeRequest gitLabMergeRequest) {
		// Both the base-class check and the completeness check must pass; an empty sha or target
		// branch makes the request unsupported.
		return super.isMergeRequestSupported(gitLabMergeRequest) && !isIncompleteMergeRequest(gitLabMergeRequest);
	}

	private static boolean isIncompleteMergeRequest(GitLabMergeRequest gitLabMergeRequest) {
		return StringUtils.isEmpty(gitLabMergeRequest.getSha())
				|| StringUtils.isEmpty(gitLabMergeRequest.getTargetBranch());
	}

	@Override
	public boolean isCrossRepositoryMergeRequest(GitLabMergeRequest mergeRequest) {
		// A request from a fork has a source project id that differs from the target's and so
		// counts as cross-repository.
		return mergeRequest.getSourceProjectId() != mergeRequest.getTargetProjectId();
	}
}
