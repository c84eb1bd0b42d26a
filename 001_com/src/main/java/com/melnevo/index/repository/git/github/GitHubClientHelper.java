package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.core.authenticate.index.AccessTokenIndex;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.OptionalLong;
import java.util.function.Function;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.net.UrlUtils;
import org.eclipse.egit.github.core.client.GitHubClient;

/**
 * A class that holds attributes to create a {@link GitHubClient} instance.
 * <p>
 * The class supports both GitHub and GitHub Enterprise. In contrast to
 * {@link GitHubRepositoryConnectorDescriptor} this class is intended to be used
 * in any GitHub processors requiring a GitHub instance and handles the full
 * lifecycle of retrieving settings from the {@link ServerOptionIndex} and
 * initializing the associated objects.
 */
public class GitHubClientHelper implements ISolmeRioParameterObject {

	/**
	 * The name of the GitHub repository, e.g. my-team/awesome-repository
	 */
	@ASolmeRioFieldParameter(parameter = "github-repository", attribute = "name")
	public String repositoryName;

	/**
	 * Global installation index mapping an organization or user name to the installation id of the
	 * GitHub app; only read here, entries are never added by this helper.
	 */
	@ASolmeRioFieldParameter(parameter = "github-installations", attribute = "r-global")
	public GitHubInstallationIndex installationIndex;
	/**
	 * Contains information about the configured GitHub app.
	 * {@link GitHubApplicationDescription} instance. Lazily initialized by
	 * {@link #ensureInitialized()}.
	 */
	private GitHubApplicationDescription applicationDescription;
	/**
	 * GitHub client used to create an installation access token for the
	 * specified application. Lazily initialized by
	 * {@link #ensureInitialized()}.
	 */
	private GithubMachineManClient machineManClient;
	/**
	 * Id of the app the repository belongs to. Lazily initialized by
	 * {@link #ensureInitialized()}.
	 */
	private long installationId;

	/** Empty constructor for parameter object instantiation. */
	public GitHubClientHelper() {
	}

	/**
	 * Guards the lazy setup so the option index, app description and installation lookup are read
	 * only once per helper; it is never reset, so later changes to repositoryName have no effect
	 * after the first call.
	 */
	private boolean initialized = false;

	/**
	 * Used when the helper is built in code rather than filled in as a parameter object.
	 */
	public GitHubClientHelper(String repositoryName, GitHubInstallationIndex installationIndex) {
		this.repositoryName = repositoryName;
		this.installationIndex = installationIndex;
	}

	/**
	 * Retrieve an installation access token for the specified repository.
	 *
	 * @param optionIndex         The server configuration.
	 * @param accessTokenIndex    A store containing secrets like the GitHub app
	 *                            private URL and API key.
	 * @param exceptionFactory    Factory to create an exception to throw in case the
	 *                            repository doesn't exist or the app cannot access
	 *                            it.
	 * @throws X                    If any error occurs. The thrown exception depends
	 *                              on the context, e.g.
	 *                              {@link ProjectConfigurationException} if the
	 *                              repository is not properly configured, or
	 *                              {@link ServiceCallException} if it is.
	 * @throws StorageException     If the associated indices cannot be read.
	 * @throws ServiceCallException If the remote API call fails.
	 */
	public <X extends Exception> String getInstallationToken(ServerOptionIndex optionIndex,
			AccessTokenIndex accessTokenIndex, Function<String, X> exceptionFactory)
			throws X, StorageException, ServiceCallException {
		// The token is fetched anew from the client on every call; only the client and
		// installation id are cached.
		ensureInitialized(optionIndex, accessTokenIndex, exceptionFactory);
		return machineManClient.getInstallationToken(installationId);
	}

	/**
	 * Resolves the app description, client and installation id; the first failing step throws
	 * through exceptionFactory and leaves initialized false, so the next call retries everything.
	 */
	private <X extends Exception> void ensureInitialized(ServerOptionIndex optionIndex,
			AccessTokenIndex accessTokenIndex, Function<String, X> exceptionFactory)
			throws X, StorageException {
		if (initialized) {
			return;
		}

		applicationDescription = GitHubUtils.loadConfiguredApplication(optionIndex, exceptionFactory);
		// Only the owner part matters for the installation lookup, e.g.
		// "my-team/awesome-repository" gives "my-team".
		String organizationOrUser = splitRepositoryName(repositoryName, exceptionFactory).getFirst();
		machineManClient = new GithubMachineManClient(applicationDescription, accessTokenIndex);
		// Unlike findInstallationForOrganizationOrUser this looks only in the stored index and
		// never queries the GitHub API, so an owner missing from the index fails here.
		installationId = installationIndex
				.getInstallationForOrganization(organizationOrUser)
				.orElseThrow(() -> exceptionFactory.apply(
						"No installation found for organization or user " + organizationOrUser));

		// Set last so that a partially completed setup is never treated as done.
		initialized = true;
	}

	/**
	 * Splits the repository name into a pair of owner and repository name.
	 *
	 * @param repositoryName   e.g. my-team/awesome-repository.
	 * @param exceptionFactory Creates an exception in case the name does not contain
	 *                         a slash.
	 */
	public static <X extends Exception> Pair<String, String> splitRepositoryName(String repositoryName,
			Function<String, X> exceptionFactory) throws X {
		// Limit 2 keeps any further slashes in the repository part: "a/b/c" gives owner "a" and
		// name "b/c". A name without a slash gives one part and is rejected; a null name throws
		// NullPointerException instead.
		String[] parts = repositoryName.split("/", 2);
		if (parts.length < 2) {
			throw exceptionFactory.apply(
					"Invalid repository name. Expected name cannot be empty and must contain a slash!");
		}
		// An input like "/x" or "x/" passes with an empty owner or name.
		return Pair.createPair(parts[0], parts[1]);
	}

	/**
	 * Convenience method that creates a GitHub client and authenticates
	 * immediately by setting an OAuth2 token obtained using
	 * {@link #getInstallationToken(ServerOptionIndex, AccessTokenIndex, Function)}.
	 *
	 * @param optionIndex      The server configuration.
	 * @param accessTokenIndex A store containing secrets like the GitHub app
	 *                         private URL and API key.
	 * @param exceptionFactory Factory to create an exception to throw in case the
	 *                         repository doesn't exist or the app cannot access it.
	 * @throws X                    If any error occurs. The thrown exception depends
	 *                              on the context, e.g.
	 *                              {@link ProjectConfigurationException} if the
	 *                              repository is not properly configured, or
	 *                              {@link ServiceCallException} if it is.
	 * @throws StorageException     If the associated indices cannot be read.
	 * @throws ServiceCallException If the remote API call fails.
	 */
	public <X extends Exception> GitHubClient createGitHubClient(
			ServerOptionIndex optionIndex,
			AccessTokenIndex accessTokenIndex,
			Function<String, X> exceptionFactory) throws X, StorageException, ServiceCallException {
		ensureInitialized(optionIndex, accessTokenIndex, exceptionFactory);
		// The static overload is called, picking public GitHub or the enterprise host from the app
		// description.
		GitHubClient gitHubClient = createGitHubClient(applicationDescription, exceptionFactory);
		// Calls getInstallationToken, which re-runs the initialization check (a no-op now) and
		// requests a fresh token.
		gitHubClient.setOAuth2Token(getInstallationToken(optionIndex, accessTokenIndex, exceptionFactory));
		return gitHubClient;
	}

	/**
	 * Creates a GitHub client for the given application description.
	 *
	 * @param applicationDescription Description of the GitHub app.
	 * @param exceptionFactory       Factory to create an exception to throw in case
	 *                               the server URL is invalid.
	 */
	public static <X extends Exception> GitHubClient createGitHubClient(
			GitHubApplicationDescription applicationDescription,
			Function<String, X> exceptionFactory)
			throws X {
		if (applicationDescription.isPublicGitHub()) {
			return new HeaderAcceptGitHubClient();
		} else {
			try {
				URL url = new URL(applicationDescription.serverUrl);
				// Only host, port and protocol are used; any path in serverUrl is dropped.
				// getPort() returns -1 when the URL has no explicit port.
				return new HeaderAcceptGitHubClient(url.getHost(), url.getPort(), url.getProtocol());
			} catch (MalformedURLException e) {
				throw exceptionFactory.apply("Invalid GitHub url "
						+ applicationDescription.serverUrl + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Returns the clone URL of the configured repository.
	 *
	 * @param optionIndex      The server configuration.
	 * @param accessTokenIndex A store containing secrets like the GitHub app
	 *                         private URL and API key.
	 * @param exceptionFactory Factory to create an exception to throw in case the
	 *                         repository doesn't exist or the app cannot access it.
	 * @throws X                    If any error occurs. The thrown exception depends
	 *                              on the context, e.g.
	 *                              {@link ProjectConfigurationException} if the
	 *                              repository is not properly configured, or
	 *                              {@link ServiceCallException} if it is.
	 * @throws StorageException     If the {@link ServerOptionIndex} cannot be read.
	 * @throws ServiceCallException If the remote API call fails.
	 */
	public <X extends Exception> URI getRepositoryUrl(ServerOptionIndex optionIndex, AccessTokenIndex accessTokenIndex,
			Function<String, X> exceptionFactory) throws X, StorageException, ServiceCallException {
		ensureInitialized(optionIndex, accessTokenIndex, exceptionFactory);
		// The owner is implied by the installation, so only the repository part is matched against
		// its repositories.
		String name = splitRepositoryName(repositoryName, exceptionFactory).getSecond();
		try {
			InstallationRepository repository = machineManClient.getInstallationRepositories(installationId)
					.getRepositoryByName(name)
					.orElseThrow(() -> exceptionFactory.apply(
							"Repository " + repositoryName + " not found. This either does not exist or the installation is not allowed to access the repository."));
			// The clone URL arrives as a URL and must become a URI, which can fail with
			// URISyntaxException.
			return UrlUtils.convertUriFromUrl(repository.getCloneUrl());
		} catch (URISyntaxException e) {
			throw exceptionFactory.apply("Could not create repository URI: " + e.getMessage());
		}
	}

	/**
	 * Returns the installation id of the app installation. Searches first in the
	 * installations index and falls back to the GitHub API.
	 *
	 * @throws StorageException     If the {@link GitHubInstallationIndex} cannot be
	 *                              read.
	 * @throws ServiceCallException If the remote API call fails.
	 */
	public static Long findInstallationForOrganizationOrUser(String organizationOrUser,
			GithubMachineManClient machineManClient, GitHubInstallationIndex installationIndex)
			throws StorageException, ServiceCallException {
		// Index hit first to avoid a remote call.
		OptionalLong installationId = installationIndex.getInstallationForOrganization(organizationOrUser);
		if (installationId.isPresent()) {
			return installationId.getAsLong();
		}

		// On a miss, every installation of the app is fetched and written to the index, keyed by
		// account name, so later lookups for any of them hit the index.
		installationIndex.addInstallations(machineManClient.getAllInstallations()
				.stream()
				.map(installation -> Pair.createPair(installation.getAccountName(), installation.getId()))
				.collect(PairList.toPairList()));
		installationId = installationIndex.getInstallationForOrganization(organizationOrUser);
		if (installationId.isPresent()) {
			return installationId.getAsLong();
		}

		// Returns null when the app is not installed for this owner even after the refresh;
		// callers must handle the null.
		return null;
	}
}
