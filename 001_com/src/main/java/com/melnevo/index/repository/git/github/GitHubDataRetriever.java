/*
 * Resolves GitHub repositories for the app-based retriever base class and authenticates with a
 * GitHub app installation token. getRepositoryUri or checkUserIsCollaborator requests the token
 * lazily and caches it in a field. getConnectorUsernameAndPassword and createExternalCredentials
 * then hand out that field, so one of the first two must run before the last two return a usable
 * token.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.AppBasedGitRepositoryDataRetriever;

import java.net.URI;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;

/** A {@link AppBasedGitRepositoryDataRetriever} for GitHub. */
public class GitHubDataRetriever extends AppBasedGitRepositoryDataRetriever {

	private final GitHubInstallationIndex githubInstallationIndex;

	private final GitHubApplicationDescription applicationDescription;
	/**
	 * Null until the first token request. After that the token is kept and reused for every later
	 * call on this instance.
	 */
	private String installationToken;

	/**
	 * Constructor.
	 *
	 * @param githubInstallationIndex The index of GitHub app installations.
	 * @param accessTokenIndex        The access token index.
	 * @param serverOptionIndex       The server configuration.
	 */
	public GitHubDataRetriever(GitHubInstallationIndex githubInstallationIndex, AccessTokenIndex accessTokenIndex,
							   ServerOptionIndex serverOptionIndex)
			throws ProjectConfigurationException, StorageException {
		super(serverOptionIndex, accessTokenIndex);

		this.githubInstallationIndex = githubInstallationIndex;
		// Loaded once here. A missing or invalid app configuration makes construction fail with
		// ProjectConfigurationException.
		applicationDescription = GitHubUtils.loadConfiguredApplication(serverOptionIndex,
				ProjectConfigurationException::new);
	}

	/** {@inheritDoc} */
	@Override
	protected URI getRepositoryUri(String repositoryName)
			throws ServiceCallException, StorageException, BadRequestException {
		// Runs before the helper below because a token request can fill the installation index
		// from the GitHub API. The helper only looks installations up in that index.
		initializeInstallationToken(repositoryName);
		GitHubClientHelper clientHelper = new GitHubClientHelper(repositoryName, githubInstallationIndex);
		// ServiceCallException::new turns an unknown installation or repository into a
		// ServiceCallException.
		return clientHelper.getRepositoryUrl(serverOptionIndex, accessTokenIndex, ServiceCallException::new);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkUserIsCollaborator(String username, String repositoryName) throws ProjectConfigurationException,
			BadRequestException, StorageException, ServiceCallException {
		// When the check is skipped, no token is requested here.
		if (applicationDescription.skipCollaboratorCheck) {
			return;
		}
		initializeInstallationToken(repositoryName);
		GitHubRepositoryConnectorDescriptor.checkUserIsCollaborator(applicationDescription, installationToken,
				repositoryName, username);
	}

	private void initializeInstallationToken(String repositoryName)
			throws ServiceCallException, StorageException, BadRequestException {
		// Passing the current field makes this a no-op once a token exists.
		installationToken = getInstallationToken(this.installationToken, repositoryName, applicationDescription,
				accessTokenIndex, githubInstallationIndex);
	}

	private static String getInstallationToken(String token, String repositoryName,
											   GitHubApplicationDescription applicationDescription, AccessTokenIndex accessTokenIndex,
											   GitHubInstallationIndex gitHubInstallationIndex)
			throws ServiceCallException, StorageException, BadRequestException {
		if (token != null) {
			return token;
		}

		GithubMachineManClient githubClient = new GithubMachineManClient(applicationDescription, accessTokenIndex);

		// A name without a slash, e.g. "awesome-repository", raises BadRequestException before any
		// installation lookup.
		Pair<String, String> splitRepositoryName = GitHubClientHelper.splitRepositoryName(repositoryName,
				BadRequestException::new);
		// Checks the installation index first. It asks the GitHub API for all installations only
		// when the owner is not stored yet.
		Long installationId = GitHubClientHelper.findInstallationForOrganizationOrUser(splitRepositoryName.getFirst(), githubClient, gitHubInstallationIndex);

		return githubClient.getInstallationToken(installationId);
	}

	/** {@inheritDoc} */
	@Override
	protected Pair<String, String> getConnectorUsernameAndPassword() {
		// Uses the fixed user name x-access-token with the cached installation token as password.
		// The password is null until a token has been requested.
		return new Pair<>("x-access-token", installationToken);
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalCredentials createExternalCredentials(URI repositoryUri) {
		// Uses the same user name and token pair as above, bound to the repository URI.
		return new ExternalCredentials("Dummy Credentials", repositoryUri.toString(), "x-access-token",
				installationToken);
	}
}
