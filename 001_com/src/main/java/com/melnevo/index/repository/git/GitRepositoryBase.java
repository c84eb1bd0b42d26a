package com.melnevo.index.repository.git;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffEntry.ChangeType;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.errors.LargeObjectException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.internal.storage.file.GC;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * Common implementation for a Git repository.
 */
public abstract class GitRepositoryBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Parameter name for the URL to a remote repository. */
	private static final String GIT_CONFIGURATION_PARAMETER_URL = "url";

	/** Git configuration subsection for the origin repository. */
	private static final String GIT_CONFIGURATION_SUBSECTION_ORIGIN = "origin";

	/** Git configuration section for Git repositories. */
	private static final String GIT_CONFIGURATION_SECTION_REMOTE = "remote";

	/**
	 * Minimum amount of time we wait after the last Git garbage collection before we start another garbage
	 * collection.
	 */
	private static final Duration GARBAGE_COLLECTION_QUIET_PERIOD = Duration.ofHours(1);

	/**
	 * We set the Git garbage collection expiration date to delete all files at least this old.
	 */
	private static final Duration GARBAGE_COLLECTION_FILE_EXPIRATION = Duration.ofDays(1);

	/** The Git connection. */
	protected final GitRepositoryConnection connection;

	/** The base location. */
	protected final URI location;

	/** The protocol. */
	protected final EGitProtocol protocol;

	/** The repository. */
	protected final Repository repository;

	/** The sub module registry. */
	private final ISubModuleRegistry subModuleRegistry;

	/** Constructor. */
	protected GitRepositoryBase(GitRepositoryConnection connection, URI location) throws RepositoryException {
		this.connection = connection;
		this.location = location;
		// The registry is created before protocol and repository are assigned, so
		// createSubModuleRegistry implementations must not rely on those fields yet.
		this.subModuleRegistry = createSubModuleRegistry();
		this.protocol = EnumUtils.valueOfIgnoreCase(EGitProtocol.class, location.getScheme());

		if (protocol == null) {
			throw new RepositoryException("No/unsupported protocol in repository location: " + location);
		}

		// Runs last because setUp switches on protocol and subclasses may read connection and
		// location; a null protocol has already been rejected above.
		repository = setUp();
	}

	/** Creates the sub module registry. */
	protected abstract ISubModuleRegistry createSubModuleRegistry();

	/**
	 * Create a submodule contained in this repository.
	 *
	 * @param url
	 *            The URL to the submodule.
	 */
	public Optional<GitSubModuleRepository> createSubModule(String url, Supplier<String> messageContextSupplier) {
		try {
			URI subModuleUrl = buildSubModuleUrl(url, location.toString());

			GitSubModuleRepository subModule = new GitSubModuleRepository(connection, subModuleUrl);
			subModule.synchronize();
			return Optional.of(subModule);
		} catch (RepositoryException | URISyntaxException e) {
			LOGGER.error("Could not open submodule for URL '" + url + "': " + e.getMessage() + "\nContext: "
					+ messageContextSupplier.get(), e);
			return Optional.empty();
		}
	}

	/** Resolves the URL for a sub-module based on the parent URL. */
	/* package */ static URI buildSubModuleUrl(String submoduleUrl, String parentLocation)
			throws URISyntaxException, RepositoryException {
		Optional<EGitProtocol> protocol = EGitProtocol.fromUrl(submoduleUrl);
		if (!protocol.isPresent()) {
			// relative path
			String baseLocation = StringUtils.ensureEndsWith(parentLocation, "/");
			return new URI(baseLocation + submoduleUrl).normalize();
		}

		// Assumes the parent location always carries a known protocol, which the constructor
		// enforces for repository locations; a parent without one fails here.
		EGitProtocol parentProtocol = EGitProtocol.fromUrl(parentLocation).get();
		EGitProtocol submoduleProtocol = protocol.get();
		// A file-based parent accepts any submodule protocol, but the reverse is refused below so
		// a remote repository cannot reach into the local file system.
		if (parentProtocol == submoduleProtocol || EGitProtocol.FILE == parentProtocol) {
			// we can simply use the parents protocol
			return new URI(submoduleUrl);
		} else if (EGitProtocol.FILE == submoduleProtocol) {
			throw new RepositoryException("May not switch to file protocol in submodules of non file repositories!");
		} else {
			// try to convert submodule URL to parent protocol
			if (!submoduleUrl.toLowerCase().startsWith(submoduleProtocol.getUrlPrefix())) {
				return new URI(submoduleUrl);
			} else {
				return new URI(parentProtocol.getUrlPrefix()
						+ submoduleUrl.substring(submoduleProtocol.getUrlPrefix().length()));
			}
		}
	}

	/** Returns the base location. */
	public URI getLocation() {
		return location;
	}

	/** Returns the protocol. */
	public EGitProtocol getProtocol() {
		return protocol;
	}

	/** Returns the connection. */
	public GitRepositoryConnection getConnection() {
		return connection;
	}

	/** Set up the repository depending on the protocol. */
	private Repository setUp() throws RepositoryException {
		switch (protocol) {
		case FILE:
			return setUpFileRepository();
		case HTTP:
		case HTTPS:
		case SSH:
			return GitUtils.cloneAndSetUpRepository(getLocalDirectory(), location, connection.getCredentials());
		}

		// Reached only for a protocol constant not listed in the switch above.
		throw new RepositoryException("Unknown/unsupported protocol: " + protocol);
	}

	/** Sets up the git repository for the given local path. */
	protected abstract Repository setUpFileRepository() throws RepositoryException;

	/**
	 * Returns a valid location path on local file system derived from the given URI. Mainly removes characters that are
	 * not allowed.
	 */
	protected static String getSafeCloneLocationPath(URI location) {
		// Colons and at-signs, as in "user@host:port" style paths, are mapped to "-" so the path
		// can be used as a directory name.
		return location.getPath().replace(':', '-').replace('@', '-');
	}

	/** Get the directory on the local file system for this repository. */
	public abstract File getLocalDirectory();

	/** Returns a description of the location of the repository; this is the base location. */
	public String getLocationDescription() throws RepositoryException {
		return location.toString();
	}

	/** Crawls the repository from its root for model files. Returns relative path names. */
	public Set<String> crawl(RevCommit commit, int recursionDepth) throws RepositoryException {
		return crawl(commit, "", recursionDepth);
	}

	/** Returns the timestamp of the commit of the given revision, if the repository knows it. */
	public Optional<Long> convertRevisionToTimestamp(String revision) {
		return GitUtils.getTimestampFromRevision(repository, revision);
	}

	/** @see ISubModuleRegistry#initAndSynchronizeSubModules(Collection, int) */
	public void initAndSynchronizeSubModules(Collection<String> revisionsToBeIndexed, int recursionDepth)
			throws RepositoryException {
		subModuleRegistry.initAndSynchronizeSubModules(revisionsToBeIndexed, recursionDepth);
	}

	/**
	 * Updates the local repository using remote events (fetch), such as after downloading to a local repository. Only
	 * does anything if this actually is a remote repository. Logs any errors occurring.
	 */
	public void synchronize() {
		synchronize(Collections.emptySet());
	}

	/**
	 * Updates the local repository using remote events (fetch), such as after downloading to a local repository. Only
	 * does anything if this actually is a remote repository. Returns <code>true</code> if the synchronization succeeded.
	 * Logs any errors occurring. The given additional Ref specs to fetch are provided in addition to the default fetch
	 * parameter (i.e. all remote branches).
	 */
	public boolean synchronize(Set<RefSpec> additionalRefSpecs) {
		// File repositories and clones without an "origin" url have nothing to fetch, which counts
		// as success.
		if (!hasRemoteConfiguration()) {
			return true;
		}

		try {
			long startTime = System.currentTimeMillis();

			boolean hasUpdates = false;
			if (!additionalRefSpecs.isEmpty()) {
				LOGGER.debug(() -> "Fetching " + additionalRefSpecs.size() + " ref specs: " + additionalRefSpecs);
				// One command is reused for every batch, each call replacing its ref specs with
				// the next batch.
				FetchCommand fetchCommand = createFetchCommand();
				List<RefSpec> refSpecListForCommand = new ArrayList<>(additionalRefSpecs);

				// fetch the RefSpecs in batches
				int BATCH_SIZE = 100;
				// Batches of at most 100 keep a single fetch request bounded; e.g. 250 specs give
				// batches [0,100), [100,200), [200,250).
				for (int fromIndex = 0; fromIndex < refSpecListForCommand.size(); fromIndex += BATCH_SIZE) {
					int toIndex = Math.min(fromIndex + BATCH_SIZE, refSpecListForCommand.size());
					List<RefSpec> batch = refSpecListForCommand.subList(fromIndex, toIndex);

					// Any non-empty set of tracking ref updates in any batch marks the sync as
					// having updates; the flag is never reset.
					hasUpdates |= !fetchCommand.setRefSpecs(batch).call().getTrackingRefUpdates().isEmpty();
				}
			}

			// also always update all the default ref specs
			hasUpdates |= !createFetchCommand().call().getTrackingRefUpdates().isEmpty();

			LOGGER.info("Fetching all additional refSpecs took:" + (System.currentTimeMillis() - startTime) + "ms");
			if (hasUpdates) {
				// When we received updates, let the connection know.
				connection.setCommitTreeExpansionNeeded(true);
				runGarbageCollectionIfNecessary();
			}
			return true;
		} catch (GitAPIException | StorageException | IOException | ParseException e) {
			LOGGER.error("Could not synchronize repository: " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * After a Git update, if a certain quiet period has elapsed since the last garbage collection, runs the Git garbage
	 * collector, deleting files older than {@link GitRepositoryBase#GARBAGE_COLLECTION_FILE_EXPIRATION}.
	 */
	private void runGarbageCollectionIfNecessary() throws StorageException, IOException, ParseException {
		// Skips collection unless the last one happened more than one hour ago, so frequent syncs
		// do not collect each time.
		if (!connection.lastGarbageCollectionWasBefore(Instant.now().minus(GARBAGE_COLLECTION_QUIET_PERIOD))) {
			return;
		}
		LOGGER.info("Running Git garbage collector on " + repository.toString());
		// GC works on file-backed repositories only; the checked cast fails for any other
		// Repository type.
		GC gc = new GC(CCSMAssert.checkedCast(repository, FileRepository.class));
		// Loose objects and packs older than one day may be removed; younger ones are kept in case
		// they are still in use.
		Date expirationDate = Date.from(Instant.now().minus(GARBAGE_COLLECTION_FILE_EXPIRATION));
		gc.setPackExpire(expirationDate);
		gc.setExpire(expirationDate);

		gc.gc();
		// Recorded only after gc returns normally, so a failed collection is retried on the next
		// update.
		connection.storeGarbageCollectionNow();
	}

	/** Creates a {@link FetchCommand} for this repository. */
	private FetchCommand createFetchCommand() {
		return GitUtils.createFetchCommand(createGit(), getLocation(), connection.getCredentials());
	}

	/** Checks if a url pointing to a remote repository exists in the git config. */
	public boolean hasRemoteConfiguration() {
		if (protocol == EGitProtocol.FILE) {
			return false;
		}

		String remoteUrl = repository.getConfig().getString(GIT_CONFIGURATION_SECTION_REMOTE,
				GIT_CONFIGURATION_SUBSECTION_ORIGIN, GIT_CONFIGURATION_PARAMETER_URL);
		// Only the origin remote is checked; other remotes do not count as remote configuration.
		return remoteUrl != null;
	}

	/** Returns the repository. */
	public Repository getRepository() {
		return repository;
	}

	/** Creates a {@link Git} wrapper for this repository. */
	private Git createGit() {
		return new Git(repository);
	}

	/**
	 * Gets and returns a list containing branches refs of this repository. Returns all branches, including remote
	 * branches.
	 */
	public List<Ref> getAllBranches() throws RepositoryException {
		try {
			return createGit().branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
		} catch (GitAPIException e) {
			throw new RepositoryException(e);
		}
	}

	/** Gets Gerrit change branches. */
	public Collection<Ref> getChangeRefs() throws RepositoryException {
		try {
			return getRepository().getRefDatabase().getRefsByPrefix("refs/changes/");
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/** Returns all commits in this repository. */
	public Iterable<RevCommit> getAllCommits() throws RepositoryException {
		try {
			return createGit().log().all().call();
		} catch (NoHeadException e) {
			// A missing HEAD typically indicates an incomplete clone in the local directory, hence
			// the hint to clean it.
			throw new RepositoryException(
					"A previous clone may have failed. Please clean the working directory: " + getLocalDirectory(), e);
		} catch (GitAPIException | IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns the commit with the given ID, if it exists. Otherwise, throws a {@link RepositoryException}.
	 */
	public RevCommit getCommit(String revision) throws RepositoryException {
		return GitUtils.getCommit(repository, revision);
	}

	/** Like {@link #getCommit(String)} but returns an {@link Optional} instead of throwing some exceptions. */
	public Optional<RevCommit> getOptionalCommit(String revision) {
		try {
			return Optional.of(getCommit(revision));
		} catch (RepositoryException ignored) {
			return Optional.empty();
		}
	}

	/**
	 * Returns the text file content for the given path and the given commit or an empty optional if neither the file
	 * nor the directory exists at the given commit.
	 */
	public Optional<String> getTextContent(RevCommit revCommit, String path) throws RepositoryException {
		Optional<byte[]> raw = getBinaryContent(revCommit, path);

		if (!raw.isPresent()) {
			return Optional.empty();
		}

		String textContent = new String(raw.get(), StandardCharsets.UTF_8);
		return Optional.of(textContent);
	}

	/** Same as {@link #getTextContent(RevCommit, String)} but for binary content. */
	private Optional<byte[]> getBinaryContent(RevCommit commit, String path) throws RepositoryException {
		RevTree tree = commit.getTree();
		try (TreeWalk treewalk = TreeWalk.forPath(repository, path, tree)) {
			// forPath returns null when the path does not exist in the tree, which maps to an
			// empty result rather than an error.
			if (treewalk == null) {
				return Optional.empty();
			}

			ObjectId objectId = treewalk.getObjectId(0);
			ObjectLoader loader = repository.open(objectId);
			return Optional.of(loader.getBytes());
		} catch (MissingObjectException e) {
			return Optional.empty();
		} catch (LargeObjectException e) {
			LOGGER.error("Encountered large object, returning dummy content. Probably this file should be ignored: "
					+ path, e);
			// returning a dummy content here, as the object is too large to load
			return Optional.of("This file is too big to retrieve from Git, it should probably be excluded.".getBytes());
		} catch (IOException e) {
			throw new RepositoryException("Could not load content for path '" + path + "' in commit '" + commit + "'",
					e);
		}
	}

	/**
	 * Returns the ID of the given path and given commit or an empty optional if neither the model nor the directory
	 * exists at the given commit.
	 */
	public Optional<ObjectId> getId(RevCommit revCommit, String path) throws RepositoryException {
		return GitUtils.getId(repository, revCommit, path);
	}

	/** Crawls the repository for model files. Returns relative path names. */
	public Set<String> crawl(RevCommit commit, String prefix, int recursionDepth) throws RepositoryException {
		try (TreeWalk treeWalk = GitUtils.createTreeWalk(repository)) {
			Set<String> result = new HashSet<>();
			treeWalk.addTree(commit.getTree());
			while (treeWalk.next()) {
				// The prefix is prepended verbatim, so callers must supply any trailing separator
				// themselves.
				String newPath = prefix + treeWalk.getPathString();

				if (GitUtils.isActualFile(treeWalk.getRawMode(0)) && connection.isIncluded(newPath)) {
					result.add(newPath);
				}
			}
			// Submodule files are added after the inclusion filter above, so that filter is not
			// applied to them here.
			result.addAll(subModuleRegistry.crawl(commit, prefix, recursionDepth));
			return result;
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/** Returns the content of the file at the given path and given revision. */
	public Optional<byte[]> getContent(String path, String revision, int recursionDepth) throws RepositoryException {
		RevCommit commit = getCommit(revision);

		// Submodules are consulted only when the path is not found directly in this repository's
		// tree.
		Optional<byte[]> fileContent = getBinaryContent(commit, path);
		if (fileContent.isPresent()) {
			return fileContent;
		}

		return subModuleRegistry.getContent(path, commit, recursionDepth);
	}

	/**
	 * Creates and updates change entries for the given repository. All entries will be added to the given change set.
	 * The given base path will be pre-pended to all paths. The change entry will have to branch name attached.
	 */
	public void createChangeEntries(RevCommit commit, RevCommit parentCommit, RepositoryChangeSet changeSet,
			String branch, String basePath, int recursionDepth) throws RepositoryException {
		DiffFormatter diffFormatter = GitUtils.createDiffFormatter(repository);
		try {
			List<DiffEntry> diffs = diffFormatter.scan(parentCommit.getTree(), // old
					commit.getTree()); // new
			for (DiffEntry diff : diffs) {
				createChangeFromDiffEntry(diff, parentCommit, changeSet, branch, basePath);
			}
			subModuleRegistry.createChangeEntries(commit, parentCommit, changeSet, branch, basePath, recursionDepth);
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Paths read from git sometimes come with a "°" as a file separator in the first path element. This needs to be
	 * sanitized.
	 */
	private static String sanitizeGitPath(String path) {
		return path.replace('°', '/');
	}

	/** Creates and adds a change entry from a single diff entry. */
	private void createChangeFromDiffEntry(DiffEntry diff, RevCommit parentCommit, RepositoryChangeSet changeSet,
			String branch, String basePath) throws RepositoryException {
		Optional<ChangeType> changeType = GitUtils.determineChangeType(diff);
		// Diffs without a determinable change type are silently skipped.
		if (!changeType.isPresent()) {
			return;
		}

		Optional<String> originPath = prependBasePath(sanitizeGitPath(diff.getOldPath()), basePath);
		Optional<String> newPath = prependBasePath(sanitizeGitPath(diff.getNewPath()), basePath);

		if (changeType.get() == ChangeType.DELETE) {
			originPath.ifPresent((String unwrappedOriginPath) -> {
				changeSet.addChange(unwrappedOriginPath, ERepositoryChangeType.DELETE);
			});
		} else if (newPath.isPresent()) {
			// for ChangeType ADD, the originPath might be set because it was a copy
			Optional<CommitDescriptor> originCommit = Optional.empty();
			switch (changeType.get()) {
			case MODIFY:
				changeSet.addChange(newPath.get(), ERepositoryChangeType.EDIT);
				return;
			case RENAME:
				// A rename is recorded as a delete of the old path plus an add below that names
				// the old path as origin.
				changeSet.addChange(originPath.orElse(null), ERepositoryChangeType.DELETE);
				/* fall through */
			case COPY:
				// Copies and renames share origin-commit lookup; plain adds leave the origin
				// commit empty.
				originCommit = getOriginCommit(parentCommit, branch);
				break;
			case ADD:
				break;
			default:
				throw new RepositoryException("Unexpected change type: " + changeType.get());
			}

			changeSet.addChange(newPath.get(), ERepositoryChangeType.ADD, originPath.orElse(null),
					originCommit.orElse(null));
		}
	}

	/** Extracts additional commit information from the given parent commit and branch name. */
	private Optional<CommitDescriptor> getOriginCommit(RevCommit parentCommit, String branch) {
		GitCommitGraphNode parentCommitNode = new GitCommitGraphNode(parentCommit);
		long originTimestamp = parentCommitNode.getCommitTimestamp();
		// History before the connection's start timestamp was not fetched, so such parents cannot
		// serve as origin.
		if (originTimestamp < connection.getStartTimestamp()) {
			/*
			 * we didn't fetch the history before start timestamp for this repository/branch. Therefore we cannot
			 * reasonably set the origin commit.
			 */
			return Optional.empty();
		} else {
			return Optional.of(new CommitDescriptor(branch, originTimestamp));
		}
	}

	/**
	 * Pre-pends the given base path to the path (if the path is not <code>null</code>).
	 */
	private static Optional<String> prependBasePath(String path, String basePath) {
		// Null paths occur for one side of pure adds and deletes in a diff.
		if (path == null) {
			return Optional.empty();
		}
		return Optional.of(basePath + path);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Identity is defined by location alone, consistent with equals below; two instances on
		// the same URI are equal.
		return location.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof GitRepositoryBase) {
			GitRepositoryBase other = (GitRepositoryBase) obj;
			return location.equals(other.location);
		}
		return false;
	}

	/** Closes the repository. */
	public void close() {
		if (repository != null) {
			repository.close();
		}
	}

}
