package com.melnevo.index.repository.git;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.errors.GitAPIException;

/**
 * Helps creating {@link LsRemoteCommand}s, optionally backed by a local dummy repository created using JGit in the
 * temporary directory.
 */
public class LsRemoteGitProxy implements AutoCloseable {

	private final String repositoryIdentifier;
	private final boolean createDummyRepo;
	private File dummyPath;
	private Git git;

	/**
	 * Creates a proxy which can create {@link LsRemoteCommand}s.
	 */
	public LsRemoteGitProxy(String repositoryIdentifier, boolean createLocalDummy) {
		this.repositoryIdentifier = repositoryIdentifier;
		this.createDummyRepo = createLocalDummy;
	}

	/**
	 * Creates a {@link LsRemoteCommand} - when a local dummy repository is requested it is used, otherwise the static
	 * method {@link org.eclipse.jgit.api.Git#lsRemoteRepository()} is used.
	 */
	public LsRemoteCommand lsRemote() throws GitAPIException, IOException {
		if (createDummyRepo) {
			return lsRemoteWithDummyRepo();
		}
		return org.eclipse.jgit.api.Git.lsRemoteRepository();
	}

	private LsRemoteCommand lsRemoteWithDummyRepo() throws GitAPIException, IOException {
		// The dummy repository is created lazily and once; later calls reuse the same Git
		// instance.
		if (git == null) {
			// A random UUID suffix keeps concurrent proxies for the same repository from sharing a
			// directory.
			String dummyName = repositoryIdentifier + UUID.randomUUID();
			dummyPath = new File(
					FileSystemUtils.concatenatePaths(
							FileSystemUtils.getTmpDir().getCanonicalPath(), dummyName));
			FileSystemUtils.mkdir(dummyPath);
			git = org.eclipse.jgit.api.Git.init().setDirectory(dummyPath).call();
		}
		return git.lsRemote();
	}

	@Override
	public void close() throws Exception {
		// Only the directory is deleted; the Git instance is not closed here.
		if (createDummyRepo && dummyPath != null) {
			FileSystemUtils.deleteRecursively(dummyPath);
		}
	}
}
