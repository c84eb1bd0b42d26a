/*
 * Lists the branches of a GitLab repository in two steps. GitLabFilesRetriever.getRepositoryUrl
 * looks up the project's HTTP clone URL through the GitLab API. GitBranchRetriever.getGitBranches
 * then reads the branch names from that URL using the credentials' username and password.
 */
package com.melnevo.index.repository.git.gitlab;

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
 * The GitLab implementation of the {@link IBranchRetriever} interface.
 */
public class GitLabBranchRetriever implements IBranchRetriever {

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username,
			ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws ServiceException {
		try {
			String repoUrl = GitLabFilesRetriever.getRepositoryUrl(connectorConfiguration, credentials);
			return GitBranchRetriever.getGitBranches(repoUrl, credentials.username, credentials.password);
		} catch (GitAPIException | ServiceCallException e) {
			// Failures from the API lookup and from Git both become a BadRequestException that
			// keeps the original message and cause.
			throw new BadRequestException(e.getMessage(), e);
		}
	}

}
