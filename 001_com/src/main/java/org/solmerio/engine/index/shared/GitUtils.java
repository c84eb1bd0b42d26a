package org.solmerio.engine.index.shared;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffEntry.ChangeType;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.util.io.DisabledOutputStream;

/** Utility methods for accessing Git repositories with JGit. */
public class GitUtils {

	/** Prefix of the branch names given to commits that belong to no known branch. */
	public static final String ANONYMOUS_BRANCH_PREFIX = "_anonymous_";

	/** Name of the remote repositories are cloned from. */
	private static final String REMOTE_NAME = Constants.DEFAULT_REMOTE_NAME;

	/** Matches SCP-like SSH URLs such as "git@host:group/repo.git". */
	private static final Pattern GIT_AT_URL_PATTERN = Pattern.compile("^([^@/:]+@[^/:]+):(?!//)(.*)$");

	/**
	 * The refspec that fetches all branches to the branches of the same name in the (bare) clone, so that the
	 * branch labeler names them as in the remote repository.
	 */
	private static final String FETCH_ALL_BRANCHES_REFSPEC = "+refs/heads/*:refs/heads/*";

	/**
	 * Credentials for Git: user name and password (or token), plus an optional private key for SSH access
	 * that an installed SSH session factory can use.
	 */
	public static class MelnevoGitCredentialsProvider extends UsernamePasswordCredentialsProvider {

		/** The private key for SSH (may be null). */
		private final String privateKey;

		/** Constructor. */
		public MelnevoGitCredentialsProvider(String username, String password, String privateKey) {
			// The superclass gets empty strings instead of null.
			super(nullToEmpty(username), nullToEmpty(password));
			this.privateKey = privateKey;
		}

		/** Returns the private key for SSH, if one is configured. */
		public Optional<String> getPrivateKey() {
			return Optional.ofNullable(privateKey);
		}

		private static String nullToEmpty(String value) {
			if (value == null) {
				return "";
			}
			return value;
		}
	}

	/** Creates a credentials provider; each of the values may be null. */
	public static MelnevoGitCredentialsProvider createCredentialsProvider(String username, String password,
			String privateKey) {
		return new MelnevoGitCredentialsProvider(username, password, privateKey);
	}

	/** Returns the protocol of the given URL or throws an exception if it has no known protocol. */
	public static EGitProtocol getProtocolFromUrl(String url) throws RepositoryException {
		return EGitProtocol.fromUrl(url)
				.orElseThrow(() -> new RepositoryException("Unknown/unsupported protocol for Git repository " + url));
	}

	/** Rewrites an SCP-like SSH URL ("git@host:path") to an ssh:// URL; other URLs are returned unchanged. */
	public static String rewriteGitAtUrl(String url) {
		// A null URL, or one with a known protocol, is returned before the pattern is tried.
		if (url == null || EGitProtocol.fromUrl(url).isPresent()) {
			return url;
		}
		Matcher matcher = GIT_AT_URL_PATTERN.matcher(url);
		if (!matcher.matches()) {
			return url;
		}
		return EGitProtocol.SSH.getUrlPrefix() + matcher.group(1) + "/" + matcher.group(2);
	}

	/** Returns whether the branch name was generated for commits that belong to no known branch. */
	public static boolean isAnonymousBranchName(String branchName) {
		// A null branch name throws NullPointerException.
		return branchName.startsWith(ANONYMOUS_BRANCH_PREFIX);
	}

	/** Opens the existing repository at the given (file) location. */
	public static Repository getExistingRepository(URI location) throws RepositoryException {
		return getExistingRepository(new File(location));
	}

	/** Opens the existing repository in the given directory (work tree or Git directory). */
	private static Repository getExistingRepository(File directory) throws RepositoryException {
		FileRepositoryBuilder builder = new FileRepositoryBuilder().setMustExist(true);
		File dotGit = new File(directory, Constants.DOT_GIT);
		// A ".git" entry marks a work tree; otherwise the directory itself is taken as the Git
		// directory, as in a bare clone.
		if (dotGit.exists()) {
			builder.setGitDir(dotGit);
		} else {
			builder.setGitDir(directory);
		}
		try {
			return builder.build();
		} catch (RepositoryNotFoundException e) {
			throw new RepositoryException("No Git repository found at " + directory, e);
		} catch (IOException e) {
			throw new RepositoryException("Could not open Git repository at " + directory, e);
		}
	}

	/**
	 * Returns the repository in the given local directory (a bare clone or a work tree), cloning the remote
	 * repository there first if the directory holds no repository yet.
	 */
	public static Repository cloneAndSetUpRepository(File localDirectory, URI location,
			MelnevoGitCredentialsProvider credentialsProvider) throws RepositoryException {
		// A HEAD file (bare clone) or a ".git" entry (work tree) means the repository already
		// exists. In that case nothing is fetched here.
		if (new File(localDirectory, Constants.HEAD).exists() || new File(localDirectory, Constants.DOT_GIT).exists()) {
			return getExistingRepository(localDirectory);
		}
		// mkdirs returns false when the directory already exists, so only a missing, non-directory
		// result fails.
		if (!localDirectory.mkdirs() && !localDirectory.isDirectory()) {
			throw new RepositoryException("Could not create directory " + localDirectory);
		}
		try (Git git = Git.init().setBare(true).setDirectory(localDirectory).call()) {
			Repository repository = git.getRepository();
			// The remote is written to the config and saved before the fetch, so later fetches
			// through the config find the same URL and refspec.
			repository.getConfig().setString("remote", REMOTE_NAME, "url", location.toString());
			repository.getConfig().setString("remote", REMOTE_NAME, "fetch", FETCH_ALL_BRANCHES_REFSPEC);
			repository.getConfig().save();
			createFetchCommand(git, location, credentialsProvider).call();
			return getExistingRepository(localDirectory);
		} catch (GitAPIException | IOException e) {
			throw new RepositoryException("Could not clone Git repository " + location + ": " + e.getMessage(), e);
		}
	}

	/** Creates a command that fetches all branches of the remote repository. */
	public static FetchCommand createFetchCommand(Git git, URI location,
			MelnevoGitCredentialsProvider credentialsProvider) {
		// The fetch addresses the URL directly rather than the remote name. Removing deleted refs
		// drops local branches that no longer exist in the remote.
		FetchCommand fetch = git.fetch().setRemote(location.toString())
				.setRefSpecs(new RefSpec(FETCH_ALL_BRANCHES_REFSPEC)).setRemoveDeletedRefs(true);
		configureCommand(location, credentialsProvider, fetch);
		return fetch;
	}

	/** Sets the credentials (if any) on a command that accesses the repository at the given location. */
	public static void configureCommand(URI location, MelnevoGitCredentialsProvider credentialsProvider,
			TransportCommand<?, ?> command) {
		if (credentialsProvider == null) {
			return;
		}
		Optional<EGitProtocol> protocol = EGitProtocol.fromUrl(location.toString());
		if (protocol.isPresent() && protocol.get() != EGitProtocol.FILE && protocol.get() != EGitProtocol.GIT) {
			command.setCredentialsProvider(credentialsProvider);
		}
	}

	/** Returns the commit for the given revision (commit ID or ref name). */
	public static RevCommit getCommit(Repository repository, String revision) throws RepositoryException {
		try (RevWalk revWalk = new RevWalk(repository)) {
			// resolve returns null for a revision that does not exist.
			ObjectId id = repository.resolve(revision);
			if (id == null) {
				throw new RepositoryException("Unknown revision " + revision);
			}
			return revWalk.parseCommit(id);
		} catch (IOException e) {
			throw new RepositoryException("Could not read revision " + revision + ": " + e.getMessage(), e);
		}
	}

	/** Returns the commit timestamp (in milliseconds) of the given revision, empty if it cannot be read. */
	public static Optional<Long> getTimestampFromRevision(Repository repository, String revision) {
		try {
			// JGit gives seconds as int; multiplying by a long avoids int overflow. For example
			// 1700000000 s becomes 1700000000000 ms.
			return Optional.of(getCommit(repository, revision).getCommitTime() * 1000L);
		} catch (RepositoryException e) {
			return Optional.empty();
		}
	}

	/** Returns the ID of the blob or tree at the given path in the commit, empty if there is none. */
	public static Optional<ObjectId> getId(Repository repository, RevCommit commit, String path)
			throws RepositoryException {
		// forPath returns null when the path is absent; try-with-resources skips closing a null
		// resource.
		try (TreeWalk treeWalk = TreeWalk.forPath(repository, path, commit.getTree())) {
			if (treeWalk == null) {
				return Optional.empty();
			}
			// Index 0 is the commit tree, the only tree in this walk.
			return Optional.of(treeWalk.getObjectId(0));
		} catch (IOException e) {
			throw new RepositoryException("Could not look up " + path + " in commit " + commit.getName(), e);
		}
	}

	/** Creates a recursive tree walk. */
	public static TreeWalk createTreeWalk(Repository repository) {
		TreeWalk treeWalk = new TreeWalk(repository);
		// Recursive walks descend into subtrees and report only the entries inside them.
		treeWalk.setRecursive(true);
		return treeWalk;
	}

	/** Returns whether the raw file mode denotes a file with content (no symbolic link or sub-module). */
	public static boolean isActualFile(int rawMode) {
		// Symbolic links and sub-module references (gitlinks) are excluded.
		return FileMode.REGULAR_FILE.equals(rawMode) || FileMode.EXECUTABLE_FILE.equals(rawMode);
	}

	/** Creates a diff formatter for the repository that detects renames and produces no output. */
	public static DiffFormatter createDiffFormatter(Repository repository) {
		// DisabledOutputStream discards any patch text, so the formatter serves only to compute
		// diff entries.
		DiffFormatter formatter = new DiffFormatter(DisabledOutputStream.INSTANCE);
		formatter.setRepository(repository);
		formatter.setDetectRenames(true);
		return formatter;
	}

	/**
	 * Returns the change type of the diff entry, or empty if neither side is an actual file (e.g. a change
	 * of a sub-module reference or symbolic link).
	 */
	public static Optional<ChangeType> determineChangeType(DiffEntry diff) {
		boolean oldIsFile = isActualFile(diff.getOldMode().getBits());
		boolean newIsFile = isActualFile(diff.getNewMode().getBits());
		// For example, a modification from a symbolic link to a regular file becomes ADD, and a
		// file replaced by a sub-module becomes DELETE. When neither side is a file the result is
		// empty. Renames and copies between files keep their type.
		switch (diff.getChangeType()) {
		case ADD:
			return filePresent(newIsFile, ChangeType.ADD);
		case DELETE:
			return filePresent(oldIsFile, ChangeType.DELETE);
		default:
			if (oldIsFile && newIsFile) {
				return Optional.of(diff.getChangeType());
			}
			if (newIsFile) {
				return Optional.of(ChangeType.ADD);
			}
			return filePresent(oldIsFile, ChangeType.DELETE);
		}
	}

	private static Optional<ChangeType> filePresent(boolean isFile, ChangeType changeType) {
		if (isFile) {
			return Optional.of(changeType);
		}
		return Optional.empty();
	}
}
