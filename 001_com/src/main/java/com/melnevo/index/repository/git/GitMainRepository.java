package com.melnevo.index.repository.git;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;

/** Manager for a repository of type {@link ERepositoryType#GIT}. */
public class GitMainRepository extends GitRepositoryBase {

	/**
	 * Creates a new Git repository.
	 *
	 * @param connection
	 *            Connection to repository.
	 * @param repositoryPath
	 *            Location to repository.
	 * @throws RepositoryException
	 *             If repository at given path cannot be found and path is not a valid Git URL.
	 */
	public GitMainRepository(GitRepositoryConnection connection, URI repositoryPath)
			throws RepositoryException {
		super(connection, repositoryPath);
	}

	/** {@inheritDoc} */
	@Override
	protected ISubModuleRegistry createSubModuleRegistry() {
		// Submodules are followed recursively only when the connection enables them; otherwise a
		// no-op registry is used.
		if (connection.includeSubModules()) {
			return new RecursiveSubModuleRegistry(this);
		}
		return new DisabledSubModuleRegistry();
	}

	/** {@inheritDoc} */
	@Override
	protected Repository setUpFileRepository() throws RepositoryException {
		// The main repository must already exist at the location; it is not cloned here.
		return GitUtils.getExistingRepository(location);
	}

	/**
	 * Returns the description of the location as reported by JGit.
	 *
	 * @throws RepositoryException
	 */
	@Override
	public String getLocationDescription() throws RepositoryException {
		try {
			// Returns the ref HEAD points to, such as "refs/heads/main", or the commit id when
			// HEAD is detached.
			return repository.getFullBranch();
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public File getLocalDirectory() {
		String path = getSafeCloneLocationPath(location);

		// Local repositories are used in place. Remote ones get a clone directory of working
		// dir/project/default branch/sanitised location, so projects and branches never share a
		// clone.
		if (protocol != EGitProtocol.FILE) {
			path = connection.getWorkingDirectory() + File.separator + connection.getProjectId() + File.separator
					+ connection.getDefaultBranchName() + File.separator + path;
		}

		return FileSystemUtils.escapeReservedFileNames(new File(path));
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(RevCommit commit, int recursionDepth) throws RepositoryException {
		// The main repository is the root of the crawl, so the path prefix is empty.
		return crawl(commit, "", recursionDepth);
	}

	/** {@inheritDoc} */
	@Override
	public Optional<Long> convertRevisionToTimestamp(String revision) {
		return GitUtils.getTimestampFromRevision(repository, revision);
	}

}
