/*
 * Lists the file paths of a Git repository for a preview. It builds the repository URL from the
 * credential's base URI and the configured path suffix via
 * GitRepositoryConnector.getRepositoryURL. It then delegates cloning and tree walking to
 * GitPreviewUtils.retrieveFilesFromGit, which reads the branch named by the connector's default
 * branch option.
 */
package com.melnevo.index.repository.git;

import com.melnevo.index.repository.IFilesRetriever;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.eclipse.jgit.api.errors.GitAPIException;

/**
 * Retrieves files for Git. Clones the repository and retrieves all files in the repository.
 *
 */
public class GitFilesRetriever implements IFilesRetriever {

	/** Options from server configuration. */
	protected final ServerOptionIndex serverOptionIndex;

	public GitFilesRetriever(ServerOptionIndex serverOptionIndex) {
		this.serverOptionIndex = serverOptionIndex;
	}

	@Override
	public Collection<String> fetchFiles(boolean projectExists, String username, ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration, String projectId) throws ServiceException {
		try {
			// The suffix comes from this connector configuration, whereas GitBranchRetriever takes
			// its suffix from its constructor.
			String pathSuffix = connectorConfiguration.getOptionValue("Path suffix");
			URI location = GitRepositoryConnector.getRepositoryURL(credentials.uri, pathSuffix);

			return GitPreviewUtils.retrieveFilesFromGit(location, connectorConfiguration,
					projectId, serverOptionIndex, credentials);
		} catch (RepositoryException | StorageException | IOException | GitAPIException e) {
			// Every checked failure, whether from URL building, option storage, cloning or Git
			// commands, reaches the caller as a BadRequestException carrying the original message
			// and cause.
			throw new BadRequestException(e.getMessage(), e);
		}
	}

}
