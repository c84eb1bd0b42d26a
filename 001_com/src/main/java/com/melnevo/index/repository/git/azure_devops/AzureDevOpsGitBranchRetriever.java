package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.index.repository.git.GitBranchRetriever;
import com.melnevo.index.repository.git.GitPreviewUtils;

import java.util.Set;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Retrieves all branches in an Azure DevOps Git repository.
 */
public class AzureDevOpsGitBranchRetriever extends GitBranchRetriever {

	public AzureDevOpsGitBranchRetriever(ServerOptionIndex serverOptionIndex) {
		// The empty suffix is passed as repositoryNameOrPathSuffix, so the repository URI is built
		// from the remote URL that Azure DevOps reports, unchanged.
		super(serverOptionIndex, "");
	}

	/**
	 * Fetches all branches in a repository hosted on Azure DevOps Git server.
	 *
	 * @param projectExists is the project to fetch the branches for an existing one or is the fetching executed for a new project (i.e. not persisted)
	 */
	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, ExternalCredentials credentials,
									 ConnectorConfiguration connectorConfiguration) throws ServiceException {
		try {
			// This asks the Azure DevOps REST API for the remote URL, so listing branches needs
			// both API access and Git access with the same credentials.
			String repoUrl = AzureDevOpsGitFilesRetriever.getGitRepoUrl(credentials, connectorConfiguration);
			return fetchBranchesAtUri(credentials, connectorConfiguration,
					GitPreviewUtils.getRepositoryUri(repoUrl, repositoryNameOrPathSuffix));
		} catch (ServiceCallException | ProjectConfigurationException e) {
			// Client and configuration errors are rethrown as bad requests, keeping the message
			// and the cause.
			throw new BadRequestException(e.getMessage(), e);
		}
	}
}
