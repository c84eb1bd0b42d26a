/*
 * Resolves a Git revision string to a CommitDescriptor that pairs a branch name with the commit's
 * timestamp. The constructor loads the account's external credentials from the global storage
 * system, opens the project storage system, reads the working directory and copies the connector
 * options into fields. resolveToCommitDescriptor opens or clones the local repository and opens
 * the project's Git info index. It then hands off to synchronizeRepositoryResolveRevision, which
 * fetches refs (except for the file protocol), runs path building and looks up the branch and
 * timestamp. Repository and request errors are logged and yield an empty result, while
 * StorageException reaches the caller.
 */
package com.melnevo.index.repository.git;

import com.melnevo.index.repository.IRevisionResolver;

import java.io.File;
import java.net.URI;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.eclipse.jgit.lib.Repository;

/** Resolves a revision for a given {@link ConnectorConfiguration}. */
public class GitRevisionResolver implements IRevisionResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Global storage system. */
	private final SchemaAwareStorageSystem globalStorageSystem;

	/** Project-level storage system. */
	private final SchemaAwareStorageSystem projectStorageSystem;

	/**
	 * Read once by retrieveConnectorOptionValues and read again in resolveToCommitDescriptor for
	 * the SSH key option.
	 */
	private final ConnectorConfiguration connectorConfiguration;

	/**
	 * Looked up by the "Account" option; its uri, username and password feed the repository URI,
	 * the credentials provider and the connection.
	 */
	private final ExternalCredentials credentials;

	private final String repositoryNameOrPathSuffix;

	private final String project;

	private final String workingDirectory;

	private final String accountIdentifier;

	/** See {@link GitRepositoryConnector#getDefaultBranchName()}. */
	private String defaultBranchName;

	/** See {@link GitRepositoryConnector#getStartRevision()}. */
	private String startRevision;

	/** See {@link GitRepositoryConnector#getEndRevision()}. */
	private String endRevision;

	/** See {@link GitRepositoryConnector#getSubmoduleRecursionDepth()}. */
	private String submoduleRecursionDepth;

	/** See {@link GitRepositoryConnector#getSSHPrivateKeyIdentifier()}. */
	private String sshKeyIdentifier;

	/** See {@link GitRepositoryConnector#getRepositoryIdentifier()}. */
	private String repositoryIdentifier;

	/** See {@link GitRepositoryConnector#getBranchingEnabled()}. */
	private boolean branchingEnabled;

	/** See {@link GitRepositoryConnector#getIncludeSubmodules()}. */
	private boolean includeSubmodules;

	/**
	 * Creates a new revision resolver for the given parameters. This opens the global storage system as well as the project
	 * storage system.
	 */
	public GitRevisionResolver(ISolmeRioServiceInfo serviceInfo, ConnectorConfiguration connectorConfiguration,
			String repositoryNameOrPathSuffix, String project)
			throws StorageException {
		// The account identifier must be read first because it selects which credentials the next
		// lines load.
		this.accountIdentifier = connectorConfiguration.getOptionValue("Account");
		globalStorageSystem = serviceInfo.getGlobalStorageSystem();
		ExternalCredentialsIndex credentialsIndex = globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class);
		credentials = credentialsIndex.getExternalCredentials(accountIdentifier);

		projectStorageSystem = serviceInfo.getIndexLayer().openProjectStorageSystem(project);

		this.connectorConfiguration = connectorConfiguration;
		this.repositoryNameOrPathSuffix = repositoryNameOrPathSuffix;
		this.project = project;

		workingDirectory = MelnevoWorkingDirectoryOption.getWorkingDirectory(
				serviceInfo.getIndexLayer().openGlobalIndex(ServerOptionIndex.class));

		// Must follow the assignment of connectorConfiguration, since every option is read from
		// that field.
		retrieveConnectorOptionValues();
	}

	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case, so a missing or
	 * misspelled value turns the feature off.
	 */
	private void retrieveConnectorOptionValues() {
		defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");
		startRevision = connectorConfiguration.getOptionValue("Start revision");
		endRevision = connectorConfiguration.getOptionValue("End revision");
		branchingEnabled = Boolean.parseBoolean(connectorConfiguration.getOptionValue("Enable branch analysis"));
		includeSubmodules = Boolean.parseBoolean(connectorConfiguration.getOptionValue("Include Submodules"));
		// Kept as text and parsed with Integer.parseInt in getConnection, so a non-numeric value
		// raises NumberFormatException there.
		submoduleRecursionDepth = connectorConfiguration.getOptionValue("Submodule recursion depth");
		sshKeyIdentifier = connectorConfiguration.getOptionValue("SSH Private Key ID");
		repositoryIdentifier = connectorConfiguration.getOptionValue("Repository identifier");
	}

	@Override
	public Optional<CommitDescriptor> resolveToCommitDescriptor(String revision) throws StorageException {
		ServerOptionIndex serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
		// Kept only for the log messages on failure.
		String uriText = credentials.uri;
		try {
			URI repositoryLocation = GitPreviewUtils.getRepositoryUri(credentials.uri, repositoryNameOrPathSuffix);
			EGitProtocol protocol = GitPreviewUtils.getGitProtocol(repositoryLocation);
			File repositoryFile = GitPreviewUtils.getClonePathForGit(this.project, repositoryLocation, protocol,
					connectorConfiguration, serverOptionIndex);
			// Reads the SSH key option directly from the configuration; it is the same option that
			// is stored in sshKeyIdentifier.
			GitUtils.MelnevoGitCredentialsProvider provider = GitPreviewUtils.getCredentialsProvider(serverOptionIndex, protocol, credentials,
					connectorConfiguration.getOptionValue("SSH Private Key ID"));
			// The repository is closed when resolution finishes, including on the early empty
			// returns.
			try (Repository repository = GitUtils.cloneAndSetUpRepository(repositoryFile, repositoryLocation, provider)) {
				// The index name is derived from the "Repository identifier" option, so resolution
				// reads the index belonging to that repository.
				GitRepositoryInfoIndex gitInfoIndex = projectStorageSystem.openProjectIndex(GitRepositoryInfoIndex.class,
						GitRepositoryInfoIndex.createIndexName(this.repositoryIdentifier), null);

				return synchronizeRepositoryResolveRevision(serverOptionIndex, gitInfoIndex, revision, repository, protocol,
						uriText);
			}
		} catch (RepositoryException | BadRequestException | InternalServiceException e) {
			LOGGER.warn("Could not resolve revision: " + revision + " in Git repository at URI: " + uriText, e);
			return Optional.empty();
		}
	}

	private Optional<CommitDescriptor> synchronizeRepositoryResolveRevision(ServerOptionIndex serverOptionIndex,
                                                                            GitRepositoryInfoIndex gitInfoIndex, String revision, Repository repository,
                                                                            EGitProtocol protocol, String uriText)
			throws RepositoryException, StorageException {
		// Each call builds a new connection, so no state carries over between resolutions.
		GitRepositoryConnection connection = getConnection(serverOptionIndex, gitInfoIndex);
		// File-protocol repositories are not synchronized. For other protocols, a failed
		// synchronization aborts with an empty result before any lookup.
		if (protocol != EGitProtocol.FILE && !connection.synchronizeUsingRefSpecs()) {
			LOGGER.warn("Could not synchronize repository before revision resolution. Uri: " + uriText);
			return Optional.empty();
		}
		Map<String, String> branchByCommitFromGitInfoIndex = gitInfoIndex.getBranchNamesByCommitName();
		// A throwaway in-memory commit tree is used, so nothing from this tree persists after the
		// call.
		CommitTreeIndex commitTreeIndex = new CommitTreeIndex(new InMemoryStore());
		connection.runPathBuildingAlgorithmAndPersistResults(branchByCommitFromGitInfoIndex, commitTreeIndex.loadTree());
		// The map is read anew after path building. A revision that is not a key, such as a branch
		// name or an abbreviated hash, gets the default branch name.
		String branchName = gitInfoIndex.getBranchNamesByCommitName().getOrDefault(revision, defaultBranchName);
		Optional<Long> optionalTimestamp = GitUtils.getTimestampFromRevision(repository, revision);
		// An empty timestamp, meaning the revision was not found, yields an empty result instead
		// of a descriptor.
		return optionalTimestamp.map(timestamp -> new CommitDescriptor(branchName, timestamp));
	}

	private GitRepositoryConnection getConnection(ServerOptionIndex serverOptionIndex,
			GitRepositoryInfoIndex gitInfoIndex) throws RepositoryException {
		// The same pattern instance is passed as both the include and the exclude pattern
		// argument.
		IncludeExcludeAntPatternSupport patternSupport = new IncludeExcludeAntPatternSupport();
		URI repositoryUri = GitRepositoryConnector.getRepositoryURL(credentials.uri, repositoryNameOrPathSuffix);
		Optional<GitPrivateKeyOption> keyOption = GitRepositoryConnector.getPrivateKeyOption(serverOptionIndex, sshKeyIdentifier,
				accountIdentifier);
		// The connection gets the fixed identifier "temp" plus the stored options; the submodule
		// depth text is parsed here.
		return new GitRepositoryConnection("temp", defaultBranchName, patternSupport, patternSupport, startRevision, endRevision,
				branchingEnabled, new IncludeExcludeRegexSupport(), repositoryUri, credentials.username, credentials.password,
				workingDirectory, project,
				gitInfoIndex, includeSubmodules, Integer.parseInt(submoduleRecursionDepth), keyOption);
	}
}
