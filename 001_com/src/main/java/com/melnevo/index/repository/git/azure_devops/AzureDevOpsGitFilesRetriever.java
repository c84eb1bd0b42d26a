/*
 * Lists the files of an Azure DevOps Git repository. It first asks the Azure DevOps REST API for
 * the repository's remote clone URL, then passes that location to the shared Git preview helper
 * together with the server options and credentials. The static URL lookup is also used by the
 * branch retriever, so both resolve the repository the same way. Failures from the REST lookup,
 * configuration, URL parsing, storage, I/O or Git are all turned into a BadRequestException that
 * keeps the original message and cause.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.tfs.TimeoutRetryPolicy;
import com.melnevo.index.repository.IFilesRetriever;
import com.melnevo.index.repository.git.GitPreviewUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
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
 * Retrieves file paths from an Azure DevOps Git repository.
 */
public class AzureDevOpsGitFilesRetriever implements IFilesRetriever {
    /**
     * Kept from construction and handed to the Git preview helper on every fetch.
     */
    private final ServerOptionIndex serverOptionIndex;

    public AzureDevOpsGitFilesRetriever(ServerOptionIndex serverOptionIndex) {
        this.serverOptionIndex = serverOptionIndex;
    }

    /**
     * Fetches the files of the configured Azure DevOps Git repository.
     *
     * @param projectExists is the project to fetch the files for an existing one or is the fetching executed for a new project (i.e. not persisted)
     * @throws ServiceException if retrieving the files fails
     */
    @Override
    public Collection<String> fetchFiles(boolean projectExists, String username, ExternalCredentials credentials,
                                         ConnectorConfiguration connectorConfiguration, String projectId) throws ServiceException {
        try {
            String repoUrl = getGitRepoUrl(credentials, connectorConfiguration);
            // Converts the URL text to a URI; a malformed remote URL surfaces as
            // URISyntaxException and so as a bad request.
            URI location = UrlUtils.convertUriFromUrl(repoUrl);
            return GitPreviewUtils.retrieveFilesFromGit(location, connectorConfiguration, projectId, serverOptionIndex, credentials);
        } catch (RepositoryException | StorageException | URISyntaxException | ServiceCallException | IOException
                | GitAPIException | ProjectConfigurationException e) {
            // Callers get a single service error type whatever step failed, with the underlying
            // exception kept as the cause.
            throw new BadRequestException(e.getMessage(), e);
        }
    }

    protected static String getGitRepoUrl(ExternalCredentials credentials,
                                          ConnectorConfiguration connectorConfiguration) throws ServiceCallException, ProjectConfigurationException {
        // The option holds project and repository together, and the client constructor splits
        // them.
        String repositoryName = connectorConfiguration.getOptionValue("Repository name");
        // A new client is built on each lookup, with the system default timeout policy.
        AzureDevOpsGitClient client = new AzureDevOpsGitClient(credentials, repositoryName, TimeoutRetryPolicy.SYSTEM_DEFAULT);
        // Looks the repository up by its bare name and keeps only its remote URL from the
        // response.
        return client.getRepository(client.getRepositoryName()).getRemoteUrl();
    }
}
