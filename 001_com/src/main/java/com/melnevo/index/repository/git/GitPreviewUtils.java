/*
 * Drives the preview of an external Git repository. retrieveFilesFromGit checks the URL's
 * protocol, derives a local clone directory, builds credentials and clones. It then resolves the
 * configured default branch by listing the remote's heads and walks that commit's tree in the
 * clone to list every file path. The branch ref comes from the remote while its commit is parsed
 * from the clone, so the clone must contain that commit. GitBranchRetriever also calls
 * getGitProtocol, getCredentialsProvider and getRepositoryUri, so branch and file previews share
 * protocol checks, credentials and URL building.
 */
package com.melnevo.index.repository.git;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.GitUtils.MelnevoGitCredentialsProvider;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * Helper class for using Git in combination with the External Repository Preview
 *
 */
public class GitPreviewUtils {

	/** Returns the GIT Protocol, throws exception if Protocol isn't supported. */
	public static EGitProtocol getGitProtocol(URI location) throws BadRequestException {
		// A URL whose scheme EGitProtocol does not recognise yields an empty Optional and becomes
		// a BadRequestException naming the location.
		Optional<EGitProtocol> optionalProtocol = EGitProtocol.fromUrl(location.toString());
		if (!optionalProtocol.isPresent()) {
			throw new BadRequestException(
					"Unknown/unsupported protocol for GIT repo at: " + location.toString());
		}
		return optionalProtocol.get();
	}

	/** Returns the HTTPS or SSH credentials provider. */
	public static MelnevoGitCredentialsProvider getCredentialsProvider(ServerOptionIndex serverOptionIndex,
			EGitProtocol protocol, ExternalCredentials credentials, String sshPrivateKeyId) throws StorageException {
		// The plain git protocol gets a null provider, so no username, password or key is used;
		// callers hand that null on to JGit commands.
		if (protocol == EGitProtocol.GIT) {
			return null;
		}

		// The key stays null both when no key ID is configured and when the registry holds no
		// option under that ID, so only username and password reach the provider then.
		String privateKey = null;
		// do not access the option registry unless really needed
		if (!StringUtils.isEmpty(sshPrivateKeyId)) {
			GitPrivateKeyOption privateKeyOption = ServerOptionRegistry
					.getInstance().getServerMultiOption("git.privatekey", sshPrivateKeyId, GitPrivateKeyOption.class,
							serverOptionIndex);
			if (privateKeyOption != null) {
				privateKey = privateKeyOption.privateKey;
			}
		}
		return GitUtils.createCredentialsProvider(credentials.username, credentials.password, privateKey);
	}

	public static List<String> retrieveFilesFromGit(URI location, ConnectorConfiguration connectorConfiguration,
			String projectId,
			ServerOptionIndex serverOptionIndex, ExternalCredentials credentials)
			throws StorageException, RepositoryException, IOException, BadRequestException, GitAPIException {
		EGitProtocol protocol = getGitProtocol(location);

		File gitClonePath = getClonePathForGit(projectId, location, protocol, connectorConfiguration,
				serverOptionIndex);
		MelnevoGitCredentialsProvider credentialsProvider = getCredentialsProvider(serverOptionIndex, protocol,
				credentials, connectorConfiguration.getOptionValue("SSH Private Key ID"));
		// The try-with-resources closes the cloned repository once the file list is built, also
		// when the branch lookup throws.
		try (Repository repo = GitUtils.cloneAndSetUpRepository(gitClonePath, location, credentialsProvider)) {

			String branchName = connectorConfiguration.getOptionValue("Default branch name");
			return collectFilesFromRepoHeadOnBranch(repo, branchName, location, credentialsProvider);
		}
	}

	private static List<String> collectFilesFromRepoHeadOnBranch(Repository repo, String branchName, URI location,
			MelnevoGitCredentialsProvider credentialsProvider)
			throws IOException, GitAPIException, BadRequestException {
		// The branch is looked up by an ls-remote against the location rather than in the clone,
		// so the remote is queried a second time; a missing branch becomes a BadRequestException.
		List<String> files = new ArrayList<>();

		// Get the Ref object for the provided branchName
		Ref branch = GitBranchRetriever.getRefForGitBranch(branchName, location, credentialsProvider)
				.orElseThrow(() -> new BadRequestException(
						"Branch '" + branchName + "' could not be found in the repository"));
		try (RevWalk walk = new RevWalk(repo)) {
			// Parsing uses the clone's object database; if the remote head names a commit the
			// clone lacks, JGit throws MissingObjectException, which is an IOException.
			RevCommit commit = walk.parseCommit(branch.getObjectId());
			RevTree tree = commit.getTree();

			try (TreeWalk treeWalk = new TreeWalk(repo)) {
				treeWalk.addTree(tree);
				treeWalk.setRecursive(true); // Recurse into all subdirectories

				// With recursion on, only leaf entries are reported, so the list holds full paths
				// such as src/a/B.java and no separate directory entries.
				while (treeWalk.next()) {
					files.add(treeWalk.getPathString());
				}
			}
		}
		return files;
	}

	public static File getClonePathForGit(String projectId, URI location, EGitProtocol protocol,
			ConnectorConfiguration connectorConfiguration, ServerOptionIndex serverOptionIndex)
			throws StorageException {
		String path = GitRepositoryBase.getSafeCloneLocationPath(location);

		// Only non-file URLs are cloned under the working directory, nested by project and default
		// branch. For example, working directory /w, project p, branch main and safe path repo
		// give /w/p/main/repo, while a file URL keeps just its safe path.
		if (protocol != EGitProtocol.FILE) {
			path = getWorkingDirectory(serverOptionIndex) + File.separator + projectId + File.separator
					+ connectorConfiguration.getOptionValue("Default branch name") + File.separator + path;
		}

		return FileSystemUtils.escapeReservedFileNames(new File(path));
	}

	/** Get the configured working directory path. */
	private static String getWorkingDirectory(ServerOptionIndex serverOptionIndex) throws StorageException {
		MelnevoWorkingDirectoryOption workingDirectoryOption = ServerOptionRegistry
				.getInstance()
				.getServerOption("ts.working.directory", MelnevoWorkingDirectoryOption.class,
						serverOptionIndex);
		return GitRepositoryConnection.computeWorkingDirectory(workingDirectoryOption.workingDirectory);
	}

	/**
	 * Returns a URI with the given uri and repository name or path suffix
	 *
	 * @throws InternalServiceException
	 */
	public static URI getRepositoryUri(String uri, String repositoryNameOrPathSuffix) throws InternalServiceException {
		try {
			return GitRepositoryConnector.getRepositoryURL(uri, repositoryNameOrPathSuffix);
		} catch (RepositoryException e) {
			// A RepositoryException from URL building surfaces here as an internal server error,
			// whereas GitFilesRetriever maps the same getRepositoryURL failure to
			// BadRequestException.
			throw new InternalServiceException(e.getMessage(), e);
		}
	}
}
