/*
 * Synchronizes GitHub pull requests. It gives the base synchronizer a provider that reads them
 * through a GitHub client authenticated as the app installation.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.eclipse.egit.github.core.client.GitHubClient;

/** A {@link MergeRequestSynchronizerBase} for GitHub. */
@ASolmeRioProcessor
public class GitHubMergeRequestSynchronizer extends MergeRequestSynchronizerBase<GitHubMergeRequestProvider> {

	/**
	 * The access token index used to access the GitHub API endpoints.
	 */
	@ASolmeRioFieldParameter(parameter = "access-tokens", attribute = "rw-global", description = "The access token index", optional = false)
	public AccessTokenIndex accessTokenIndex;

	/**
	 * Configured from parameters with the repository name and installation index. It loads the app
	 * settings once and caches them.
	 */
	@ASolmeRioParameterObject
	public GitHubClientHelper clientHelper = new GitHubClientHelper();

	/** {@inheritDoc} */
	@Override
	protected GitHubMergeRequestProvider createMergeRequestProvider() throws StorageException, ServiceCallException {
		// Configuration errors and API failures both reach the caller as ServiceCallException.
		GitHubClient client = clientHelper.createGitHubClient(serverOptionIndex,
				accessTokenIndex, ServiceCallException::new);
		// The helper's repository name, in owner/name form, selects which repository's pull
		// requests are read.
		return new GitHubMergeRequestProvider(clientHelper.repositoryName, client);
	}

}
