/*
 * Provides the shared steps for listing the branches and files of a git repository reached through
 * an app-based connection. Subclasses supply four pieces: the collaborator check, the repository
 * URI, the connector's username and password, and the external credentials for a URI. Both fetch
 * methods first read the repository name from the connector configuration. They check collaborator
 * status only when the project does not exist yet, and then build the URI. Branches are then
 * fetched through GitBranchRetriever with the username/password pair, and files through
 * GitPreviewUtils with credentials created for the URI. Checked failures become
 * BadRequestException.
 */
package com.melnevo.index.repository.git;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.repository.IBranchRetriever;
import com.melnevo.index.repository.IFilesRetriever;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Set;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;
import org.eclipse.jgit.api.errors.GitAPIException;

/**
 * Implementation of the {@link IBranchRetriever} and {@link IFilesRetriever} for an
 * app-based connection of a git repository.
 */
public abstract class AppBasedGitRepositoryDataRetriever implements IBranchRetriever, IFilesRetriever {

    /** Global server options. */
    protected final ServerOptionIndex serverOptionIndex;

    /** Index of access tokens. */
    protected final AccessTokenIndex accessTokenIndex;

    /** Constructor */
    protected AppBasedGitRepositoryDataRetriever(ServerOptionIndex serverOptionIndex, AccessTokenIndex accessTokenIndex) {
        // Both dependencies are kept for subclasses, which read them through the protected fields.
        this.serverOptionIndex = serverOptionIndex;
        this.accessTokenIndex = accessTokenIndex;
    }

    @Override
    public Set<String> fetchBranches(boolean projectExists, String username, ExternalCredentials credentials,
                                     ConnectorConfiguration connectorConfiguration) throws ServiceException {
        try {
            String repositoryName = MergeRequestAnnotationTriggerBase.getRepositoryName(connectorConfiguration);
            // The collaborator check runs only while the project does not exist yet, and it runs
            // before any URI or credential lookup, so a failing check stops all repository access.
            if (!projectExists) {
                checkUserIsCollaborator(username, repositoryName);
            }
            URI repositoryUri = getRepositoryUri(repositoryName);
            // The pair's first element is passed as the git username and the second as the
            // password.
            Pair<String, String> usernameAndPassword = getConnectorUsernameAndPassword();
            return GitBranchRetriever.getGitBranches(repositoryUri.toString(), usernameAndPassword.getFirst(), usernameAndPassword.getSecond());
        } catch (StorageException | GitAPIException | ProjectConfigurationException | URISyntaxException | ServiceCallException e) {
            // ServiceCallException is wrapped here as well, whereas fetchFiles declares it and
            // lets it propagate unchanged.
            throw new BadRequestException(e.getMessage(), e);
        }
    }

    @Override
    public Collection<String> fetchFiles(boolean projectExists, String username, ExternalCredentials credentials,
                                         ConnectorConfiguration connectorConfiguration, String projectId)
            throws ServiceException, ServiceCallException {
        try {
            String repositoryName = MergeRequestAnnotationTriggerBase.getRepositoryName(connectorConfiguration);
            if (!projectExists) {
                checkUserIsCollaborator(username, repositoryName);
            }
            URI repositoryUri = getRepositoryUri(repositoryName);
            // The file listing uses ExternalCredentials built for this URI instead of the
            // username/password pair, and it passes projectId and the server options on unchanged.
            return GitPreviewUtils.retrieveFilesFromGit(repositoryUri, connectorConfiguration, projectId, serverOptionIndex,
                    createExternalCredentials(repositoryUri));
        } catch (RepositoryException | StorageException | IOException | GitAPIException | ProjectConfigurationException |
                 URISyntaxException e) {
            // A RepositoryException or IOException can also arise here from reading the files, so
            // the catch list is longer than in fetchBranches.
            throw new BadRequestException(e.getMessage(), e);
        }
    }

    /**
     * Checks whether the user is a collaborator of the repository.
     */
    protected abstract void checkUserIsCollaborator(String username, String repositoryName)
            throws ProjectConfigurationException, StorageException, ServiceCallException, BadRequestException;

    /**
     * Returns the URI of the repository.
     */
    protected abstract URI getRepositoryUri(String repositoryName)
            throws ServiceCallException, StorageException, ProjectConfigurationException, URISyntaxException,
            BadRequestException;

    /**
     * Returns the username and password pair of the connector.
     */
    protected abstract Pair<String, String> getConnectorUsernameAndPassword()
            throws StorageException, BadRequestException, ServiceCallException;

    /**
     * Creates the external credentials for the given repository URI.
     *
     * @param repositoryUri The repository URI
     * @return The external credentials
     */
    protected abstract ExternalCredentials createExternalCredentials(URI repositoryUri) throws StorageException,
            BadRequestException, ServiceCallException;

}
