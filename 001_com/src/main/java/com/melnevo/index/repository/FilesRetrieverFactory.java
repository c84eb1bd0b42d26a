/*
 * Picks an IFilesRetriever for a repository connector type. Non-Git connectors are handled
 * directly, and each opens only the global index its retriever needs. Every other type falls
 * through to a Git helper that opens the server option and access token indexes and builds the
 * matching Git retriever; it opens the GitHub installation index only for GitHub. Types that
 * neither switch knows yield null. Unlike BranchesRetrieverFactory, the file system connector has
 * a retriever here, and the non-Git switch runs before the Git one.
 */
package com.melnevo.index.repository;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.artifactory.ArtifactoryFilesRetriever;
import com.melnevo.index.repository.filesystem.FileSystemFilesRetriever;
import com.melnevo.index.repository.filesystem.MultiVersionFileSystemFilesRetriever;
import com.melnevo.index.repository.git.GitFilesRetriever;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitFilesRetriever;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudDataRetriever;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerFilesRetriever;
import com.melnevo.index.repository.git.gerrit.GerritFilesRetriever;
import com.melnevo.index.repository.git.github.GitHubDataRetriever;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;
import com.melnevo.index.repository.git.gitlab.GitLabFilesRetriever;
import com.melnevo.index.repository.svn.SVNFilesRetriever;
import com.melnevo.index.repository.tfs.TFSFilesRetriever;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Factory to obtain the appropriate {@link IFilesRetriever} for a repository type. */
public class FilesRetrieverFactory {

    /**
     * Returns the files retriever for the given repository connector. Returns null if the connector type does not
     * support retrieving files (or is not yet implemented).
     */
    public static IFilesRetriever getFilesRetriever(ERepositoryConnector repositoryConnector,
                                                    SchemaAwareStorageSystem storageSystem)
            throws StorageException, ProjectConfigurationException {
        // Non-Git types are checked first so their indexes are opened only when needed; the
        // default case delegates to the Git helper instead of returning null.
        switch (repositoryConnector) {
            case ARTIFACTORY:
                // Artifactory is the only connector here that receives the external credentials
                // index.
                ExternalCredentialsIndex externalCredentialsIndex =
                        storageSystem.openGlobalIndex(ExternalCredentialsIndex.class);
                return new ArtifactoryFilesRetriever(externalCredentialsIndex);

            case FILE_SYSTEM:
                // Both file system variants read from the server option index.
                return new FileSystemFilesRetriever(storageSystem.openGlobalIndex(ServerOptionIndex.class));

            case MULTI_VERSION_FILE_SYSTEM:
                return new MultiVersionFileSystemFilesRetriever(storageSystem.openGlobalIndex(ServerOptionIndex.class));

            case SVN:
                return new SVNFilesRetriever();
            case TFS:
                return new TFSFilesRetriever();
            default:
                // Any type not matched above, including unknown ones, reaches the Git helper.
                return getGitBasedFilesRetriever(repositoryConnector, storageSystem);
        }
    }

    private static IFilesRetriever getGitBasedFilesRetriever(ERepositoryConnector repositoryConnector,
                                                             SchemaAwareStorageSystem storageSystem)
            throws StorageException, ProjectConfigurationException {
        // These two indexes are opened for every type that reaches this helper, even one that ends
        // in null.
        ServerOptionIndex serverOptionIndex = storageSystem.openGlobalIndex(ServerOptionIndex.class);
        AccessTokenIndex accessTokenIndex = storageSystem.openGlobalIndex(AccessTokenIndex.class);

        switch (repositoryConnector) {
            case AZURE_DEVOPS_GIT:
                return new AzureDevOpsGitFilesRetriever(serverOptionIndex);
            case BITBUCKET:
                // Here the combined Bitbucket Cloud retriever also receives the storage system, as
                // it does in BranchesRetrieverFactory.
                return new BitbucketCloudDataRetriever(accessTokenIndex, serverOptionIndex, storageSystem);
            case BITBUCKET_SERVER:
                return new BitbucketServerFilesRetriever(serverOptionIndex);
            case GERRIT:
                return new GerritFilesRetriever(serverOptionIndex);
            case GIT:
                return new GitFilesRetriever(serverOptionIndex);
            case GITHUB:
                // Only GitHub needs the installation index, so it is opened inside this case
                // alone.
                GitHubInstallationIndex githubInstallationIndex =
                        storageSystem.openGlobalIndex(GitHubInstallationIndex.class);
                return new GitHubDataRetriever(githubInstallationIndex, accessTokenIndex, serverOptionIndex);
            case GITLAB:
                return new GitLabFilesRetriever(serverOptionIndex);
            default:
                // Callers get null when no retriever exists for the connector.
                return null;
        }
    }

}
