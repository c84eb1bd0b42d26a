package com.melnevo.index.repository.git.common;

import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URI;
import java.net.URISyntaxException;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Base class for the connections of all repositories that are connected via a configured repository path and the
 * credentials of an external account.
 */
public abstract class WebHookBasedGitRepositoryConnectorBase extends GitRepositoryConnector {

	/** @see WebHookBasedGitRepositoryConnectorDescriptorBase#REPOSITORY_NAME_OPTION_NAME */
	@ASolmeRioFieldParameter(parameter = "repository-name", attribute = "value")
	public String repositoryName;

	/** The URL of the repository. */
	@ASolmeRioFieldParameter(parameter = "repository-path", attribute = "value")
	public String repositoryPath;
	private ExternalCredentials externalAccountCredentials;

	@Override
	public IRepositoryConnection createConnection() throws RepositoryException {
		// The credentials are cached in a field, so getExternalAccountCredentials() returns null
		// until createConnection() has run.
		externalAccountCredentials = getExternalCredentials();

		URI repositoryUri;
		try {
			// A malformed repository path is reported as a RepositoryException, before any
			// connection is attempted.
			repositoryUri = new URI(repositoryPath);
		} catch (URISyntaxException e) {
			throw new RepositoryException(e);
		}

		return new GitRepositoryConnection(connectionIdentifier, defaultBranchName, codePatternSupport,
				testCodePatternSupport, startDateOrRevision, endDateOrRevision,
				branchingEnabled, branchPatternSupport, repositoryUri, getUsername(),
				externalAccountCredentials.password, getWorkingDirectory(), projectId,
				gitInfoIndex, includeSubModules, subModuleRecursionDepth, getPrivateKeyOption());
	}

	protected ExternalCredentials getExternalAccountCredentials() {
		return externalAccountCredentials;
	}

	/** Returns the username to be used for the connection to the repository. */
	protected abstract String getUsername();
}
