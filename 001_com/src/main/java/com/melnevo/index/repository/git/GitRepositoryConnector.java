package com.melnevo.index.repository.git;

import com.melnevo.core.authenticate.index.AccessTokenIndex;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parameters of the Git change retriever and content updater: the connector settings, the Git
 * specific ones (submodules, SSH key, repository info index) and the creation of the
 * {@link GitRepositoryConnection} to the repository at the account's URL (with the path suffix).
 */
public class GitRepositoryConnector extends AccountBasedRepositoryConnectorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The ID of the analyzed project. */
	@ASolmeRioFieldParameter(parameter = "projectname", attribute = "autowired")
	public String projectId;

	/** Index with the repository information kept between runs of the connector. */
	@ASolmeRioFieldParameter(parameter = GitRepositoryInfoIndex.BASE_NAME, attribute = "rw-index", description = "Index holding repository information shared between runs of the connector.")
	public GitRepositoryInfoIndex gitInfoIndex;

	/** The server options (working directory, SSH keys, app configurations). */
	@ASolmeRioFieldParameter(parameter = "server-options", attribute = "r-global")
	public ServerOptionIndex optionIndex;

	/** The access tokens of app based connectors. */
	@ASolmeRioFieldParameter(parameter = "access-tokens", attribute = "rw-global", optional = true)
	public AccessTokenIndex accessTokenIndex;

	/** Whether submodules are analyzed with the repository. */
	@ASolmeRioFieldParameter(parameter = "submodules", attribute = "include", optional = true, description = "Whether submodules are analyzed.")
	public boolean includeSubModules = false;

	/** The depth up to which submodules nested in submodules are analyzed. */
	@ASolmeRioFieldParameter(parameter = "submodule-recursion-depth", attribute = "value", optional = true, description = "Depth of nested submodules to analyze.")
	public int subModuleRecursionDepth = 10;

	/** The ID of the SSH private key (see {@link GitPrivateKeyOption}) to use, may be empty. */
	@ASolmeRioFieldParameter(parameter = "ssh-private-key", attribute = "id", optional = true, description = "ID of the SSH private key to use.")
	public String sshPrivateKeyIdentifier;

	/** {@inheritDoc} */
	@Override
	public IRepositoryConnection createConnection() throws RepositoryException {
		ExternalCredentials credentials = getExternalCredentials();
		// The path suffix is appended to the account's URI, so several connectors can share one
		// account.
		URI repositoryUri = getRepositoryURL(credentials.uri, pathSuffix);
		return new GitRepositoryConnection(connectionIdentifier, defaultBranchName, codePatternSupport,
				testCodePatternSupport, startDateOrRevision, endDateOrRevision, branchingEnabled, branchPatternSupport,
				repositoryUri, credentials.username, credentials.password, getWorkingDirectory(), projectId,
				gitInfoIndex, includeSubModules, subModuleRecursionDepth, getPrivateKeyOption());
	}

	/**
	 * Returns the configured working directory, or null if none is configured (the connection
	 * then uses the workspace directory).
	 */
	protected String getWorkingDirectory() throws RepositoryException {
		try {
			// With null as the default, null comes back when no working directory option is set.
			return MelnevoWorkingDirectoryOption.getWorkingDirectory(optionIndex, null);
		} catch (StorageException e) {
			throw new RepositoryException("Could not read the working directory option", e);
		}
	}

	/** Returns the configured SSH private key, if any. */
	protected Optional<GitPrivateKeyOption> getPrivateKeyOption() throws RepositoryException {
		// The key is looked up anew each time, so a key added or removed in the server options is
		// seen by the next connection.
		return getPrivateKeyOption(optionIndex, sshPrivateKeyIdentifier, accountIdentifier);
	}

	/**
	 * Returns the SSH private key with the given ID from the server options; empty if no ID is
	 * given or no key with that ID exists (a warning names the account using it).
	 */
	public static Optional<GitPrivateKeyOption> getPrivateKeyOption(ServerOptionIndex serverOptionIndex,
			String sshPrivateKeyIdentifier, String accountIdentifier) throws RepositoryException {
		// A null or empty ID means no key: no lookup is made and no warning is logged.
		if (StringUtils.isEmpty(sshPrivateKeyIdentifier)) {
			return Optional.empty();
		}
		try {
			GitPrivateKeyOption privateKeyOption = ServerOptionRegistry.getInstance().getOption(
					ServerOptionRegistry.SERVER_OPTION_CATEGORY, GitPrivateKeyOption.OPTION_NAME,
					sshPrivateKeyIdentifier, GitPrivateKeyOption.class, serverOptionIndex);
			// A missing key only logs a warning; the connection is still created, just without a
			// key.
			if (privateKeyOption == null) {
				LOGGER.warn("SSH private key " + sshPrivateKeyIdentifier + " configured for account "
						+ accountIdentifier + " does not exist");
			}
			return Optional.ofNullable(privateKeyOption);
		} catch (StorageException e) {
			// Failing to read the options is an error, unlike a key that does not exist.
			throw new RepositoryException("Could not read SSH private key " + sshPrivateKeyIdentifier, e);
		}
	}

	/**
	 * Returns the URI of the repository: the given URI (of the account) with the path suffix (e.g.
	 * the repository name) appended as further path segment, if it is not empty.
	 */
	public static URI getRepositoryURL(String uri, String pathSuffix) throws RepositoryException {
		String location = uri;
		// With an empty suffix the account's URI is used unchanged.
		if (!StringUtils.isEmpty(pathSuffix)) {
			// Exactly one slash joins the parts: "group" and "/repo" give "group/repo", and so do
			// "group/" and "repo".
			location = StringUtils.ensureEndsWith(uri, "/") + StringUtils.stripPrefix(pathSuffix, "/");
		}
		try {
			return UrlUtils.convertUriFromUrl(location);
		} catch (URISyntaxException e) {
			// The message names the combined location, which may differ from the account's URI.
			throw new RepositoryException("Invalid repository URL: " + location, e);
		}
	}

	/** Returns the name of the default branch. */
	public String getDefaultBranchName() {
		return defaultBranchName;
	}

	/** Returns the date or revision at which the analysis starts (may be empty). */
	public String getStartRevision() {
		return startDateOrRevision;
	}

	/** Returns the date or revision at which the analysis ends (may be empty). */
	public String getEndRevision() {
		return endDateOrRevision;
	}

	/** Returns the depth up to which nested submodules are analyzed. */
	public int getSubmoduleRecursionDepth() {
		return subModuleRecursionDepth;
	}

	/** Returns the ID of the SSH private key to use (may be empty). */
	public String getSSHPrivateKeyIdentifier() {
		return sshPrivateKeyIdentifier;
	}

	/** Returns the identifier of the connector (repository). */
	public String getRepositoryIdentifier() {
		return connectionIdentifier;
	}

	/** Returns whether branches other than the default branch are analyzed. */
	public boolean getBranchingEnabled() {
		return branchingEnabled;
	}

	/** Returns whether submodules are analyzed. */
	public boolean getIncludeSubmodules() {
		return includeSubModules;
	}
}
