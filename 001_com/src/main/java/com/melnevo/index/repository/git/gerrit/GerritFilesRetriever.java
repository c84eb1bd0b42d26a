/*
 * Lists the files of a Gerrit project for a connector configuration. It resolves the project's Git
 * location as "a/<projectName>" under the credentials URI. It then delegates the listing to
 * GitPreviewUtils, together with the project id and the server options given at construction.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.IFilesRetriever;
import com.melnevo.index.repository.git.GitPreviewUtils;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.eclipse.jgit.api.errors.GitAPIException;

public class GerritFilesRetriever implements IFilesRetriever {

	/**
	 * Kept only to pass to GitPreviewUtils on each fetch.
	 */
	private final ServerOptionIndex serverOptionIndex;

	public GerritFilesRetriever(ServerOptionIndex serverOptionIndex) {
		this.serverOptionIndex = serverOptionIndex;
	}

	@Override
	public Collection<String> fetchFiles(boolean projectExists, String username, ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration, String projectId) throws ServiceException {
		try {
			String projectName = GerritRepositoryConnectorDescriptor.getGerritProjectName(connectorConfiguration);
			// The same path rule the branch retriever uses, so project "core" resolves to
			// ".../a/core".
			URI location = GitPreviewUtils.getRepositoryUri(credentials.uri, UniformPathUtils.concatenate("a", projectName));
			return GitPreviewUtils.retrieveFilesFromGit(location, connectorConfiguration, projectId,
					serverOptionIndex, credentials);
		} catch (StorageException | RepositoryException | IOException | GitAPIException e) {
			// Storage, repository, I/O and Git errors are all reported as bad-request errors
			// carrying the original message and cause.
			throw new BadRequestException(e.getMessage(), e);
		}
	}

}
