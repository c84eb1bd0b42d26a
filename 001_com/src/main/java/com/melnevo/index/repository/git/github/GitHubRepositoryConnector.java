/*
 * Opens a Git connection to a GitHub repository with GitHub App credentials. Block parameters fill
 * repositoryPath and the client helper. The descriptor supplies the repository's clone URL as
 * repository-path.value. Each createConnection call fetches an installation token and passes it as
 * the password, together with the fixed username and the inherited Git settings.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URI;
import java.net.URISyntaxException;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

public class GitHubRepositoryConnector extends GitRepositoryConnector {

	@ASolmeRioFieldParameter(parameter = "repository-path", attribute = "value")
	public String repositoryPath;

	@ASolmeRioParameterObject
	public GitHubClientHelper clientHelper = new GitHubClientHelper();

	@Override
	public IRepositoryConnection createConnection() throws RepositoryException {
		try {
			// The token is fetched on each call rather than stored, so every new connection
			// authenticates with a token current at that moment.
			String installationToken = clientHelper.getInstallationToken(optionIndex, accessTokenIndex,
					RepositoryException::new);
			URI repositoryUri = new URI(repositoryPath);
			return new GitRepositoryConnection(connectionIdentifier, defaultBranchName, codePatternSupport,
					testCodePatternSupport, startDateOrRevision, endDateOrRevision, branchingEnabled,
					branchPatternSupport, repositoryUri, "x-access-token", installationToken, getWorkingDirectory(),
					projectId, gitInfoIndex, includeSubModules, subModuleRecursionDepth, getPrivateKeyOption());
		} catch (StorageException | ServiceCallException | URISyntaxException e) {
			// A malformed repository path ends here in the same way as a failed token lookup: as a
			// RepositoryException that wraps the cause.
			throw new RepositoryException(e);
		}
	}
}
