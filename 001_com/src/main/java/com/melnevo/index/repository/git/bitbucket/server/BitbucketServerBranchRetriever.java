/*
 * Lists the branches of a Bitbucket Server repository. The repository URL is resolved from the
 * connector configuration and credentials. Git is then queried at that URL with the credentials'
 * username and password.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.repository.IBranchRetriever;
import com.melnevo.index.repository.git.GitBranchRetriever;

import java.util.Set;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.eclipse.jgit.api.errors.GitAPIException;

/**
 * Retrieves the branches of a bitbucket server repository
 */
public class BitbucketServerBranchRetriever implements IBranchRetriever {

	/** {@inheritDoc} */
	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration) throws ServiceException {
		try {
			// The URL comes from the files retriever's shared helper, so both retrievers resolve
			// the repository the same way.
			String url = BitbucketServerFilesRetriever.getRepositoryUrl(connectorConfiguration, credentials);
			return GitBranchRetriever.getGitBranches(url, credentials.username, credentials.password);
		} catch (GitAPIException | ServiceCallException e) {
			// Git failures and service-call failures alike become BadRequestException, keeping the
			// original message and cause.
			throw new BadRequestException(e.getMessage(), e);
		}
	}
}
