/*
 * Lists the files of a GitLab repository. It asks the GitLab API for the project's HTTP clone URL,
 * converts that URL to a URI, and passes it with the connector configuration, project id, server
 * option index and credentials to GitPreviewUtils.retrieveFilesFromGit. The static
 * getRepositoryUrl is also used by GitLabBranchRetriever. Repository, storage, URI-syntax, IO and
 * Git failures become a BadRequestException, while a ServiceCallException from the API lookup
 * passes through unchanged.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.repository.IFilesRetriever;
import com.melnevo.index.repository.git.GitPreviewUtils;
import com.melnevo.index.repository.git.gitlab.data.GitLabProject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.net.UrlUtils;
import org.eclipse.jgit.api.errors.GitAPIException;

/**
 * The GitLab implementation of the {@link IFilesRetriever} interface.
 */
public class GitLabFilesRetriever implements IFilesRetriever {

	/**
	 * Passed on unchanged to GitPreviewUtils for each file retrieval.
	 */
	private final ServerOptionIndex serverOptionIndex;

	public GitLabFilesRetriever(ServerOptionIndex serverOptionIndex) {
		this.serverOptionIndex = serverOptionIndex;
	}

	@Override
	public Collection<String> fetchFiles(boolean projectExists, String username,
			ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration, String projectId) throws ServiceException,
			ServiceCallException {
		try {
			String repoUrl = getRepositoryUrl(connectorConfiguration, credentials);
			URI location = UrlUtils.convertUriFromUrl(repoUrl);

			return GitPreviewUtils.retrieveFilesFromGit(location, connectorConfiguration, projectId,
					this.serverOptionIndex, credentials);
		} catch (RepositoryException | StorageException | URISyntaxException | IOException | GitAPIException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/**
	 * Gets the url from gitlab.
	 */
	protected static String getRepositoryUrl(ConnectorConfiguration connectorConfiguration,
			ExternalCredentials credentials) throws ServiceCallException {
		// The project path comes from the "Repository name" option. The credentials' uri serves as
		// the GitLab base URL and their password as the access token, so the URL lookup needs a
		// token-bearing credential.
		String repositoryName = connectorConfiguration.getOptionValue("Repository name");
		GitLabClient client = new GitLabClient(credentials.uri, credentials.password);
		GitLabProject project = client.getProject(repositoryName);
		return project.getHttpUrlToRepo();
	}

}
