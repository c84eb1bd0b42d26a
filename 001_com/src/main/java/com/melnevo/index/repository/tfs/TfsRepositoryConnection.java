package com.melnevo.index.repository.tfs;

import com.melnevo.core.tfs.TfsConnection;
import com.melnevo.core.tfs.TimeoutRetryPolicy;
import com.microsoft.tfs.core.clients.versioncontrol.GetItemsOptions;
import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.DeletedState;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemSet;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.specs.ItemSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.ChangesetVersionSpec;
import com.microsoft.tfs.core.exceptions.TECoreException;
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.base.CommitTreeExpansionResult;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Connection to a TFVC repository of a TFS server. Each branch is a folder below the path suffix
 * (found in the branch lookup paths); without branch analysis the path suffix itself is the
 * default branch. Revisions are changeset numbers; the changesets touching a branch's folder
 * become the commits of that branch, each with the previous one as parent. Changes are determined
 * by comparing the changed items at the changeset with those at the parent revision. Calls to the
 * server that fail are repeated as the retry policy allows.
 */
public class TfsRepositoryConnection extends RepositoryConnectionBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Number of changesets queried at a time. */
	private static final int CHANGESETS_PER_QUERY = 256;

	/** The address of the TFS server. */
	private final URI serverAddress;

	/** The server path below which the branches (or the analyzed files) are, ending with a slash. */
	private final String basePath;

	/** The path within each branch to analyze (may be empty). */
	private final String branchPathSuffix;

	/** Paths relative to the base path in which branches are looked up. */
	private final List<String> branchLookupPaths;

	/** Keeps the casing of the paths stable, since TFVC paths are case-insensitive. */
	private final UniformPathCasingIndex uniformPathCasingIndex;

	/** Repository information shared between runs of the connector. */
	private final TfsRepositoryInfoIndex repositoryInfoIndex;

	/** The policy for repeating failed calls. */
	private final TimeoutRetryPolicy retryPolicy;

	/** The connection to the server. */
	private final TfsConnection tfsConnection;

	/** Commits before this time are not analyzed. */
	private final long startTimestamp;

	/** Commits after this time are not analyzed. */
	private final long endTimestamp;

	public TfsRepositoryConnection(String connectionIdentifier, String defaultBranchName, URI serverAddress,
			String pathSuffix, String branchPathSuffix, List<String> branchLookupPaths,
			UsernamePasswordCredentials credentials, IncludeExcludeAntPatternSupport codePatternSupport,
			IncludeExcludeAntPatternSupport testCodePatternSupport, String startDateOrRevision,
			String endDateOrRevision, boolean branchingEnabled, IncludeExcludeRegexSupport branchPatternSupport,
			UniformPathCasingIndex uniformPathCasingIndex, TfsRepositoryInfoIndex repositoryInfoIndex,
			TimeoutRetryPolicy retryPolicy) throws RepositoryException {
		super(connectionIdentifier, defaultBranchName, codePatternSupport, testCodePatternSupport,
				startDateOrRevision, endDateOrRevision, branchingEnabled, branchPatternSupport);
		this.serverAddress = serverAddress;
		// A null or empty suffix becomes "/", and a/b becomes a/b/, so branch paths can be
		// appended directly.
		this.basePath = StringUtils.ensureEndsWith(StringUtils.emptyIfNull(pathSuffix), "/");
		this.branchPathSuffix = branchPathSuffix;
		this.branchLookupPaths = branchLookupPaths;
		this.uniformPathCasingIndex = uniformPathCasingIndex;
		this.repositoryInfoIndex = repositoryInfoIndex;
		this.retryPolicy = retryPolicy;
		this.tfsConnection = new TfsConnection(serverAddress, credentials);
		// needs the connection, since a revision is resolved through it
		this.startTimestamp = getTimestampForDateOrRevision(startDateOrRevision, 0);
		// Without limits, the range runs from 0 to Long.MAX_VALUE, so no commit is excluded by
		// time.
		this.endTimestamp = getTimestampForEndDateOrRevision(endDateOrRevision, Long.MAX_VALUE);
	}

	@Override
	public String getLocationDescription() {
		return serverAddress + " " + basePath;
	}

	/** Adds the changesets of all analyzed branches that are not in the tree yet. */
	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
		Map<String, String> latestRevisionByBranch = commitTree.getLatestContainedRevisionByBranch();
		Set<String> branches = getBranchNames();
		boolean performedWork = false;
		// This is the highest revision seen over all branches. 0 means nothing was scanned, and
		// then nothing is stored.
		int lastScannedRevision = 0;
		for (String branch : branches) {
			String branchPath = getBranchPath(branch);
			String latestRevision = latestRevisionByBranch.get(branch);
			// The newest revision of the branch path is fetched first and used as the fixed upper
			// end of the listing below.
			List<Integer> newestRevision = withRetries(() -> TfsRepositoryUtils
					.getRevisionsBetween(getClient(), branchPath, null, null, 1, false));
			// A branch path without any changeset adds nothing and is skipped.
			if (newestRevision.isEmpty()) {
				continue;
			}
			Integer fromRevision = null;
			if (latestRevision != null) {
				// The listing resumes after the newest revision already in the tree, e.g. 1203
				// gives 1204. Null means from the first changeset.
				fromRevision = Integer.parseInt(latestRevision) + 1;
			}
			// The lambda needs an effectively final copy, since fromRevision is reassigned above.
			Integer startRevision = fromRevision;
			List<Integer> revisions = withRetries(() -> TfsRepositoryUtils.getRevisionsBetween(getClient(), branchPath,
					startRevision, newestRevision.get(0), CHANGESETS_PER_QUERY));
			// New commits chain onto the newest revision already in the tree, so the branch
			// history stays connected across runs.
			String parentRevision = latestRevision;
			for (int revision : revisions) {
				// Also counts revisions skipped below, so the stored scan revision covers
				// changesets outside the time range too.
				lastScannedRevision = Math.max(lastScannedRevision, revision);
				CommitTreeRevision treeRevision = new CommitTreeRevision(String.valueOf(revision), branch);
				// Each listed revision costs one changeset request to the server, even if it is
				// skipped.
				long timestamp = getChangeset(revision).getDate().getTimeInMillis();
				// Skipped revisions do not advance parentRevision, so the next added commit links
				// to the last one actually added.
				if (commitTree.nodeExists(treeRevision) || timestamp < startTimestamp || timestamp > endTimestamp) {
					continue;
				}
				List<CommitTreeRevision> parents = new ArrayList<>();
				if (parentRevision != null) {
					parents.add(new CommitTreeRevision(parentRevision, branch));
				}
				// The first commit added for a branch with no earlier tree revision gets no
				// parents.
				commitTree.addNode(treeRevision, timestamp, parents);
				parentRevision = treeRevision.getRevision();
				performedWork = true;
			}
		}
		// Runs after every expansion, even when nothing was added, so the known branches always
		// reflect this run.
		storeRepositoryInfo(branches, lastScannedRevision);
		// The tree is always reported as fully expanded after one pass.
		return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(performedWork)
				.build();
	}

	/** Stores the known branches and the last scanned revision (if any). */
	private void storeRepositoryInfo(Set<String> branches, int lastScannedRevision) throws RepositoryException {
		try {
			repositoryInfoIndex.setKnownBranches(branches);
			// Only a positive revision is written, so a run that scanned nothing keeps the
			// previous value.
			if (lastScannedRevision > 0) {
				repositoryInfoIndex.setLastScanRevision(lastScannedRevision);
			}
		} catch (StorageException e) {
			throw new RepositoryException("Could not store TFS repository infos", e);
		}
	}

	/**
	 * Returns the analyzed branches: the default branch and, with branch analysis, the included
	 * branches found in the branch lookup paths.
	 */
	private Set<String> getBranchNames() throws RepositoryException {
		Set<String> branches = new TreeSet<>();
		// The default branch is always analyzed, even if the branch patterns exclude it or
		// branching is off. The TreeSet drops duplicates and sorts by name.
		branches.add(defaultBranchName);
		if (branchingEnabled) {
			for (String branch : withRetries(() -> TfsRepositoryUtils.listBranchesForPaths(getClient(), basePath,
					branchLookupPaths, branchPatternSupport, false))) {
				if (isBranchNameIncludedOrDefaultBranch(branch)) {
					branches.add(branch);
				}
			}
		}
		return branches;
	}

	/** Returns the server path of the analyzed files of the branch, ending with a slash. */
	private String getBranchPath(String branchName) {
		return TfsRepositoryUtils.getBasePath(basePath, branchName, branchPathSuffix, branchingEnabled);
	}

	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		// The revision must be a changeset number; anything else throws NumberFormatException
		// here, which is not wrapped.
		int changesetNumber = Integer.parseInt(revision.getRevision());
		Changeset changeset = getChangeset(changesetNumber);
		String branchPath = getBranchPath(revision.getBranchName());
		RepositoryChangeSet changeSet = new RepositoryChangeSet(revision.getRevision(),
				new CommitDescriptor(revision.getBranchName(), changeset.getDate().getTimeInMillis()),
				changeset.getOwner(), changeset.getComment(), codePatternSupport, startTimestamp);

		// Only the items this changeset touched in the branch are compared, not the whole branch
		// tree.
		ItemSpec[] changedItems = TfsRepositoryUtils.extractItemSpecsFromChanges(changeset.getChanges(), branchPath);
		Set<String> newItems = listItems(changedItems, changesetNumber, branchPath);
		Set<String> oldItems = new TreeSet<>();
		// Without a parent, the old set stays empty, so the changed items are compared against
		// nothing.
		if (parentRevision != null) {
			oldItems = listItems(changedItems, Integer.parseInt(parentRevision.getRevision()), branchPath);
		}
		List<String> addedPaths = new ArrayList<>();
		// The union visits paths that exist only before (deleted), only after (added) or in both.
		for (String path : CollectionUtils.unionSet(oldItems, newItems)) {
			ERepositoryChangeType changeType = TfsRepositoryUtils.determineChangeType(path, oldItems, newItems);
			// The stable casing is looked up before filtering, so include patterns and the change
			// set see the same spelling as earlier changes.
			String casedPath = uniformPathCasingIndex.getCasedPath(path, changeType);
			if (!isIncluded(casedPath)) {
				continue;
			}
			changeSet.addChange(casedPath, changeType);
			if (changeType == ERepositoryChangeType.ADD) {
				addedPaths.add(casedPath);
			}
		}
		try {
			// Added paths are recorded in a single write after the loop; excluded paths are never
			// recorded.
			uniformPathCasingIndex.addPaths(addedPaths);
		} catch (StorageException e) {
			throw new RepositoryException("Could not store the casing of added paths", e);
		}
		return changeSet;
	}

	/** Returns the paths (relative to the branch path) of the given items that exist at the revision. */
	private Set<String> listItems(ItemSpec[] itemSpecs, int revision, String branchPath) throws RepositoryException {
		Set<String> paths = new TreeSet<>();
		// With no items, the server is not called and the set is empty.
		if (itemSpecs.length == 0) {
			return paths;
		}
		ItemSet[] itemSets = withRetries(() -> getClient().getItems(itemSpecs, new ChangesetVersionSpec(revision),
				DeletedState.NON_DELETED, ItemType.FILE, false));
		for (ItemSet itemSet : itemSets) {
			for (Item item : itemSet.getItems()) {
				// The prefix is stripped ignoring case, since server paths may differ in case from
				// the branch path. For example, $/Proj/Main/src/A.java with $/proj/main/ gives
				// src/A.java.
				paths.add(StringUtils.stripPrefixIgnoreCase(item.getServerItem(), branchPath));
			}
		}
		return paths;
	}

	/** Returns the included files of the branch at the revision, in their known casing. */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		String branchPath = getBranchPath(revision.getBranchName());
		// Lists all files below the branch path recursively, leaving out deleted items and
		// folders.
		ItemSet items = withRetries(() -> getClient().getItems(new ItemSpec(branchPath, RecursionType.FULL),
				new ChangesetVersionSpec(Integer.parseInt(revision.getRevision())), DeletedState.NON_DELETED,
				ItemType.FILE, GetItemsOptions.NONE));
		Set<String> files = new TreeSet<>();
		for (Item item : items.getItems()) {
			String path = uniformPathCasingIndex.getCasedPath(
					StringUtils.stripPrefixIgnoreCase(item.getServerItem(), branchPath), ERepositoryChangeType.ADD);
			if (isIncluded(path)) {
				files.add(path);
			}
		}
		return files;
	}

	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) throws RepositoryException {
		Changeset changeset = getChangeset(Integer.parseInt(revision.getRevision()));
		return new Pair<>(changeset.getOwner(), changeset.getComment());
	}

	/** Downloads the contents of the files of the branch at the revision. */
	@Override
	public List<byte[]> getContent(List<String> paths, CommitTreeRevision revision) throws RepositoryException {
		String branchPath = getBranchPath(revision.getBranchName());
		List<String> serverPaths = CollectionUtils.map(paths, path -> branchPath + path);
		return withRetries(() -> TfsRepositoryUtils.getItemContents(getClient(), revision.getRevision(), serverPaths));
	}

	/** Returns the date of the changeset with the given number, if it is a number of an existing changeset. */
	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		// A non-numeric revision yields empty without contacting the server.
		if (!StringUtils.isInteger(revision)) {
			return Optional.empty();
		}
		Changeset changeset = withRetries(() -> getClient().getChangeset(Integer.parseInt(revision)));
		// An unknown changeset number yields empty here, while getChangeset throws for it.
		if (changeset == null) {
			return Optional.empty();
		}
		return Optional.of(changeset.getDate().getTimeInMillis());
	}

	/** Returns the changeset with the given number. */
	private Changeset getChangeset(int changesetNumber) throws RepositoryException {
		Changeset changeset = withRetries(() -> getClient().getChangeset(changesetNumber));
		if (changeset == null) {
			throw new RepositoryException("Changeset " + changesetNumber + " does not exist");
		}
		return changeset;
	}

	private VersionControlClient getClient() {
		return tfsConnection.getVersionControlClient();
	}

	/** Runs the call, repeating it after failures as long as the retry policy allows. */
	private <T> T withRetries(ITfsCall<T> call) throws RepositoryException {
		// Attempts are counted from 1; the loop ends only by returning a result or throwing.
		for (int retry = 1;; retry++) {
			try {
				return call.run();
			} catch (TECoreException | RepositoryException e) {
				if (!retryPolicy.isRetryAllowed(retry)) {
					// A RepositoryException keeps its own message; a TECoreException is wrapped in
					// one.
					if (e instanceof RepositoryException) {
						throw (RepositoryException) e;
					}
					throw new RepositoryException("TFS request failed: " + e.getMessage(), e);
				}
				LOGGER.warn("TFS request failed, retrying: " + e.getMessage());
				// The delay comes from the policy for the given attempt number.
				sleep(retryPolicy.getRetryDelay(retry).toMillis());
			}
		}
	}

	private static void sleep(long millis) throws RepositoryException {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is restored so callers can still see it; no further attempt is
			// made.
			Thread.currentThread().interrupt();
			throw new RepositoryException("Interrupted while waiting to retry", e);
		}
	}

	@Override
	public void close() {
		tfsConnection.close();
		super.close();
	}

	/** A call to the TFS server. */
	@FunctionalInterface
	private interface ITfsCall<T> {

		/** Runs the call. */
		T run() throws RepositoryException;
	}
}
