package com.melnevo.index.repository.git.github;

import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestProvider;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;
import org.eclipse.egit.github.core.PullRequest;
import org.eclipse.egit.github.core.Repository;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.PullRequestService;

/**
 * Collects information about GitHub pull requests.
 */
public class GitHubMergeRequestProvider extends MergeRequestProvider<PullRequest> {

	/**
	 * Only open pull requests are listed from the platform.
	 */
	private static final String OPEN_STATE = "open";
	private static final String CLOSED_STATE = "closed";

	private final String repositoryName;
	private final PullRequestService pullRequestService;

	/**
	 * Constructor.
	 *  @param repositoryName  The name of the repository including the organization or user which contains it, e.g. my-organization/awesome-repository
	 * @param client Client used to collect the pull requests
	 */
	public GitHubMergeRequestProvider(String repositoryName, GitHubClient client) {
		this.repositoryName = repositoryName;
		pullRequestService = new PullRequestService(client);
	}

	/** {@inheritDoc} */
	@Override
	protected List<PullRequest> getPlatformMergeRequests() throws ServiceCallException {
		try {
			return pullRequestService.getPullRequests(RepositoryId.createFromId(repositoryName), OPEN_STATE);
		} catch (IOException e) {
			throw new ServiceCallException(e);
		}
	}

	@Override
	public PullRequest getPlatformMergeRequest(long id) throws ServiceCallException {
		try {
			// The long id is narrowed to int as the GitHub service expects; ids above
			// Integer.MAX_VALUE would wrap.
			return pullRequestService.getPullRequest(RepositoryId.createFromId(repositoryName), (int) id);
		} catch (IOException e) {
			throw new ServiceCallException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected MergeRequestAdapter createMergeRequestAdapter(PullRequest pullRequest) {
		return new MergeRequestAdapter() {

			/** {@inheritDoc} */
			@Override
			public MergeRequestIdentifier getIdentifier() {
				return new MergeRequestIdentifier(repositoryName, pullRequest.getNumber());
			}

			/**
			 * Closed pull requests are considered as {@link EMergeRequestStatus#OTHER},
			 * all others as {@link EMergeRequestStatus#OPEN}.
			 */
			@Override
			public EMergeRequestStatus getStatus() {
				// Any state other than "closed", including unknown ones, counts as open. A null
				// state throws NullPointerException in the switch.
				switch(pullRequest.getState()) {
					case (CLOSED_STATE):
						return EMergeRequestStatus.OTHER;
					default:
						return EMergeRequestStatus.OPEN;
				}
			}

			/** {@inheritDoc} */
			@Override
			public String getTitle() {
				return pullRequest.getTitle();
			}

			/** {@inheritDoc} */
			@Override
			public Pair<String, String> getSourceBranchAndCommit() {
				return Pair.createPair(pullRequest.getHead().getRef(), pullRequest.getHead().getSha());
			}

			/** {@inheritDoc} */
			@Override
			public String getTargetBranch() {
				return pullRequest.getBase().getRef();
			}

		};
	}

	/** Returns whether the given pull request was opened from a forked repository. */
	@Override
	protected boolean isCrossRepositoryMergeRequest(PullRequest pullRequest) {
		// source repository is null when the pull request comes from a deleted repository
		Repository headRepository = pullRequest.getHead().getRepo();
		// A deleted source repository yields null and is treated as cross-repository.
		String headRepo = headRepository == null ? null : headRepository.generateId();
		String baseRepo = pullRequest.getBase().getRepo().generateId();
		// Repositories are compared by their generated "owner/name" id.
		return headRepo == null || !headRepo.equals(baseRepo);
	}
}
