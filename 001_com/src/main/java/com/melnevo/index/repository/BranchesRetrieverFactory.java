/*
 * Picks an IBranchRetriever for a repository connector type. Git-based connectors are tried first,
 * in a helper that opens the server option, access token and GitHub installation global indexes
 * and passes each retriever the ones it needs. When that helper returns null, a second switch
 * covers Artifactory, multi-version file system, SVN and TFS. The file system connector and any
 * other type end in null, so callers must cope with having no retriever. The path suffix option is
 * read once and handed only to the Gerrit and Git retrievers.
 */
package com.melnevo.index.repository;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.artifactory.ArtifactoryBranchRetriever;
import com.melnevo.index.repository.filesystem.MultiVersionFileSystemBranchRetriever;
import com.melnevo.index.repository.git.GitBranchRetriever;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitBranchRetriever;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudDataRetriever;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerBranchRetriever;
import com.melnevo.index.repository.git.gerrit.GerritBranchRetriever;
import com.melnevo.index.repository.git.github.GitHubDataRetriever;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;
import com.melnevo.index.repository.git.gitlab.GitLabBranchRetriever;
import com.melnevo.index.repository.svn.SVNBranchRetriever;
import com.melnevo.index.repository.tfs.TFSBranchRetriever;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Factory to obtain the appropriate {@link IBranchRetriever} for a repository type. */
public class BranchesRetrieverFactory {

	/**
	 * Returns the branch retriever for the given connector configuration. Returns null if the connector type is known
	 * but does not support branches (or is not yet implemented).
	 */
	public static IBranchRetriever getBranchRetriever(ConnectorConfiguration connectorConfiguration,
			ERepositoryConnector repositoryConnector, SchemaAwareStorageSystem storageSystem)
			throws StorageException, ProjectConfigurationException {
		// Read before the dispatch because the Git helper needs it for the Gerrit and Git
		// retrievers.
		String pathSuffix = connectorConfiguration.getOptionValue("Path suffix");
		IBranchRetriever branchRetriever = getGitBasedBranchRetriever(repositoryConnector, pathSuffix, storageSystem);
		// A non-null result means the connector was Git-based, so the non-Git switch is skipped.
		if (branchRetriever != null) {
			return branchRetriever;
		}

		switch (repositoryConnector) {
		case ARTIFACTORY:
			return new ArtifactoryBranchRetriever();
		case MULTI_VERSION_FILE_SYSTEM:
			return new MultiVersionFileSystemBranchRetriever();
		case SVN:
			return new SVNBranchRetriever();
		case TFS:
			return new TFSBranchRetriever();
		// File system repositories get no branch retriever, the same as unknown types.
		case FILE_SYSTEM:
			// fallthrough
		default:
			return null;
		}
	}

	private static IBranchRetriever getGitBasedBranchRetriever(ERepositoryConnector repositoryConnector,
			String pathSuffix, SchemaAwareStorageSystem storageSystem) throws StorageException, ProjectConfigurationException {
		// All three indexes are opened on every call, including for non-Git connectors that then
		// get null from this helper.
		ServerOptionIndex serverOptionIndex = storageSystem.openGlobalIndex(ServerOptionIndex.class, null);
		AccessTokenIndex accessTokenIndex = storageSystem.openGlobalIndex(AccessTokenIndex.class, null);
		GitHubInstallationIndex githubInstallationIndex = storageSystem.openGlobalIndex(GitHubInstallationIndex.class, null);

		// Bitbucket Cloud and GitHub use combined data retriever classes, and
		// FilesRetrieverFactory returns the same classes as files retrievers.
		switch (repositoryConnector) {
		case AZURE_DEVOPS_GIT:
			return new AzureDevOpsGitBranchRetriever(serverOptionIndex);
		case BITBUCKET:
			return new BitbucketCloudDataRetriever(accessTokenIndex, serverOptionIndex, storageSystem);
		case BITBUCKET_SERVER:
			return new BitbucketServerBranchRetriever();
		case GERRIT:
			return new GerritBranchRetriever(pathSuffix);
		case GIT:
			return new GitBranchRetriever(serverOptionIndex, pathSuffix);
		case GITHUB:
			return new GitHubDataRetriever(githubInstallationIndex, accessTokenIndex, serverOptionIndex);
		case GITLAB:
			return new GitLabBranchRetriever();
		default:
			return null;
		}
	}
}
