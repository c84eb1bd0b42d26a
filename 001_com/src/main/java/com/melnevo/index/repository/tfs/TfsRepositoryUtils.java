package com.melnevo.index.repository.tfs;

import com.microsoft.tfs.core.clients.versioncontrol.GetItemsOptions;
import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Change;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.DeletedState;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemSet;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.specs.DownloadSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.ItemSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.ChangesetVersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.LatestVersionSpec;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Bundles common utility code for TFS interaction.
 */
public class TfsRepositoryUtils {

	/**
	 * Page size of the history query; a page of exactly this many distinct changesets is taken to
	 * mean more may follow, so another query is issued.
	 */
	private static final int MAXIMUM_NUMBER_OF_CHANGESETS_PER_QUERY = 256;

	/**
	 * Size of the download pool, read once at class load from a system property with a default of
	 * 5; a non-numeric value makes class initialization fail.
	 */
	private static final int MAX_PARALLEL_FILE_DOWNLOAD_THREADS = Integer
			.parseInt(System.getProperty("com.melnevo.tfs.thread-count", "5"));

	/** Timeout in minutes if a TFS thread stalls */
	private static final long THREAD_TIMEOUT_IN_MINUTES = 60L;

	/**
	 * Logger for progress messages of history and branch queries.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Determines the change type applied to a given repository path. */
	public static ERepositoryChangeType determineChangeType(String path, Set<String> oldItems, Set<String> newItems) {
		// Presence in the new set wins: a path in both sets is an edit, in only the new set an
		// add, in only the old set a delete, and in neither yields null.
		if (newItems.contains(path)) {
			if (oldItems.contains(path)) {
				return ERepositoryChangeType.EDIT;
			}
			return ERepositoryChangeType.ADD;
		} else if (oldItems.contains(path)) {
			return ERepositoryChangeType.DELETE;
		}

		// no change
		return null;
	}

	/**
	 * Returns a {@link List} of contents (byte arrays) parallel to the given list
	 * of TFS file paths of version <code>revision</code>, <code>null</code> for a path
	 * without file. The items are looked up in a single request and their contents
	 * are downloaded in parallel.
	 *
	 * @throws RepositoryException if any exception occurs
	 */
	public static List<byte[]> getItemContents(VersionControlClient versionControlClient, String revision,
											   List<String> itemPaths) throws RepositoryException {
		List<DownloadSpec> downloadSpecs = createDownloadSpecs(versionControlClient, revision, itemPaths);

		// Pre-filled with nulls so each download task can set its own index without growing the
		// list, which keeps result order equal to the download spec order.
		List<byte[]> result = new ArrayList<>(Collections.nCopies(downloadSpecs.size(), null));

		// A fresh pool per call, shut down in the finally block so its threads never outlive the
		// call, even when a download fails.
		ExecutorService executor = Executors.newFixedThreadPool(MAX_PARALLEL_FILE_DOWNLOAD_THREADS);

		try {
			List<Future<Throwable>> futures = submitContentDownloadCallables(versionControlClient, downloadSpecs,
					executor, result);

			for (Future<Throwable> future : futures) {
				// Futures are awaited in submission order, each with its own timeout, so the total
				// wait can exceed one timeout when several tasks stall.
				Throwable throwable = future.get(THREAD_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES);
				if (throwable != null) {
					// Tasks return their failure instead of throwing it, so the first failed item
					// in list order aborts the whole call.
					throw new RepositoryException(throwable.getMessage(), throwable);
				}
			}

		} catch (TimeoutException | InterruptedException | ExecutionException e) {
			throw new RepositoryException(e);
		} finally {
			// shutdown does not cancel running downloads; tasks still in flight after an exception
			// keep running in the background.
			executor.shutdown();
		}

		return result;
	}

	private static List<Future<Throwable>> submitContentDownloadCallables(VersionControlClient versionControlClient,
																		  List<DownloadSpec> downloadSpecs, ExecutorService executor, List<byte[]> contents) {
		List<Future<Throwable>> futures = new ArrayList<>();
		// The loop index is handed to each task as its slot in the shared result list.
		for (int i = 0; i < downloadSpecs.size(); i++) {
			DownloadSpec downloadSpec = downloadSpecs.get(i);
			if (downloadSpec == null) {
				continue;
			}
			futures.add(executor.submit(new ContentDownloadCallable(versionControlClient, contents, downloadSpec, i)));
		}
		return futures;
	}

	private static List<DownloadSpec> createDownloadSpecs(VersionControlClient versionControlClient, String revision,
														  List<String> itemPaths) throws RepositoryException {
		try {
			// Every path is looked up without recursion, so each spec matches a single item only.
			ItemSpec[] itemSpecs = new ItemSpec[itemPaths.size()];
			for (int i = 0; i < itemPaths.size(); i++) {
				itemSpecs[i] = new ItemSpec(itemPaths.get(i), RecursionType.NONE);
			}

			// The revision must be a decimal changeset number; anything else raises
			// NumberFormatException, which is wrapped below.
			ChangesetVersionSpec changesetVersionSpec = new ChangesetVersionSpec(Integer.parseInt(revision));

			// One request for all paths, restricted to non-deleted files at that changeset.
			ItemSet[] itemSets = versionControlClient.getItems(itemSpecs, changesetVersionSpec,
					DeletedState.NON_DELETED, ItemType.FILE, true);

			List<DownloadSpec> downloadSpecs = new ArrayList<>();
			// One spec per path (a file item set holds at most one item); a path with no matching
			// file gets none (null), so that the result stays parallel to the requested paths.
			for (ItemSet itemSet : itemSets) {
				Item[] items = itemSet.getItems();
				downloadSpecs.add(items.length == 0 ? null : new DownloadSpec(items[0].getDownloadURL()));
			}

			return downloadSpecs;
		} catch (Exception e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * @param versionControlClient TFSs version control client
	 * @param basePath             workspace folder to consider
	 * @param fromRevision         starting revision for lookup of new revisions. Can
	 *                             be <code>null</code> or <code>0</code>
	 *                             if no initial revision has been detected.
	 * @param toRevision           ending revision for lookup of new revisions.
	 *                             Can be <code>null</code> or <code>0</code> to indicate "no limit".
	 * @param maxResults           upper limit for number of results returned.
	 * @return {@link List} of revisions
	 * @throws RepositoryException in case of problems retrieving data from the
	 *                             repository
	 */
	public static List<Integer> getRevisionsBetween(VersionControlClient versionControlClient, String basePath,
													Integer fromRevision, Integer toRevision, int maxResults, boolean ascending) throws RepositoryException {
		try {
			ChangesetVersionSpec from = null;
			// Zero is treated like null, so both mean an unbounded start.
			if (fromRevision != null && fromRevision != 0) {
				from = new ChangesetVersionSpec(fromRevision);
			}
			ChangesetVersionSpec to = null;
			// Zero is treated like null, so both mean an unbounded end.
			if (toRevision != null && toRevision != 0) {
				to = new ChangesetVersionSpec(toRevision);
			}
			return getRevisionsBetweenInternal(versionControlClient, basePath, maxResults, from, to, ascending);
		} catch (Exception e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * @param versionControlClient TFSs version control client
	 * @param basePath             workspace folder to consider
	 * @param fromRevision         starting revision for lookup of new revisions. Can
	 *                             be <code>null</code> or <code>0</code>
	 *                             if no initial revision has been detected.
	 * @param toRevision           ending revision for lookup of new revisions.
	 *                             Can be <code>null</code> or <code>0</code> to indicate "no limit".
	 * @param maxResults           upper limit for number of results returned.
	 * @return {@link List} of revisions
	 * @throws RepositoryException in case of problems retrieving data from the
	 *                             repository
	 */
	public static List<Integer> getRevisionsBetween(VersionControlClient versionControlClient, String basePath,
													Integer fromRevision, Integer toRevision, int maxResults) throws RepositoryException {
		// Defaults to ascending order.
		return getRevisionsBetween(versionControlClient, basePath, fromRevision, toRevision, maxResults, true);
	}

	private static List<Integer> getRevisionsBetweenInternal(VersionControlClient versionControlClient, String basePath,
															 int maxResults, ChangesetVersionSpec from, ChangesetVersionSpec to, boolean ascending) {
		LOGGER.info("Retrieving revisions for " + basePath + " from " + from + " to " + to);

		List<Integer> result = new ArrayList<>();
		while (true) {
			// From the second query on, in ascending order the start moves one past the last
			// revision seen, capped at the end changeset; e.g. last revision 512 with end 900
			// restarts at 513. In descending order the end moves one below the last revision seen.
			if (!result.isEmpty()) {
				// update changeset as we were possibly unable to load all of them in
				// one query
				int last = CollectionUtils.getLast(result);
				if (ascending) {
					from = new ChangesetVersionSpec(to == null ? last + 1 : Math.min(last + 1, to.getChangeset()));
				} else {
					to = new ChangesetVersionSpec(from == null ? last - 1 : Math.max(last - 1, from.getChangeset()));
				}
			}

			LOGGER.info("Querying TFS for change set from " + from + " to " + to);

			// execute the query
			Changeset[] changeSets = versionControlClient.queryHistory(basePath, LatestVersionSpec.INSTANCE, 0,
					RecursionType.FULL, null, from, to, maxResults, false, false, false, ascending);

			// Insertion-ordered set removes duplicate IDs within one response while keeping the
			// server's order.
			LinkedHashSet<Integer> revisions = new LinkedHashSet<>();
			if (changeSets != null) {
				LOGGER.info("Got " + changeSets.length + " changesets");
				for (Changeset changeset : changeSets) {
					revisions.add(changeset.getChangesetID());
				}
			}
			result.addAll(revisions);

			// The comparison uses the deduplicated count, so duplicates in a full page end the
			// loop.
			if (revisions.size() != MAXIMUM_NUMBER_OF_CHANGESETS_PER_QUERY) {
				// if revisions < max_num_of_changesets_per_query, we are finished.
				// If we got exactly the maximum, there may be more revisions, so
				// another query is performed.
				LOGGER.info("Revisions: " + result);
				return result;
			} else {
				LOGGER.info("Got exactly max number of " + MAXIMUM_NUMBER_OF_CHANGESETS_PER_QUERY
						+ " revisions from TFS. Will perform a second query.");
			}
		}
	}

	/**
	 * Returns item specs for all changes whose server item is prefixed with
	 * <code>basePath</code> (ignoring case).
	 */
	public static ItemSpec[] extractItemSpecsFromChanges(Change[] changes, String basePath) {
		List<ItemSpec> itemSpecsList = new ArrayList<>();
		for (Change change : changes) {
			// TFS is very inconsistent in using upper or lower case letters in
			// file paths, so we ignore the case for the comparison here.
			if (StringUtils.startsWithIgnoreCase(change.getItem().getServerItem(), basePath)) {
				// The item spec keeps the server's original casing; only the prefix test ignores
				// case.
				itemSpecsList.add(new ItemSpec(change.getItem().getServerItem(), RecursionType.NONE));
			}
		}

		return CollectionUtils.toArray(itemSpecsList, ItemSpec.class);
	}

	/**
	 * {@link Callable} that downloads the content of a single item and stores it
	 * at its index in the shared result list.
	 */
	static final class ContentDownloadCallable implements Callable<Throwable> {

		/** The TFS Client */
		private final VersionControlClient versionControlClient;

		/** The download specifications for the items to retrieve */
		private final DownloadSpec downloadSpec;

		/** The index of the item to retrieve */
		private final int index;

		/** Where the results are stored at the correct index */
		private final List<byte[]> contents;

		/**
		 * Create Callable instance for parallel download of items
		 */
		private ContentDownloadCallable(VersionControlClient versionControlClient, List<byte[]> contents,
										DownloadSpec downloadSpec, int index) {
			this.versionControlClient = versionControlClient;
			this.contents = contents;
			this.downloadSpec = downloadSpec;
			this.index = index;
		}

		/**
		 * Downloads the item and returns <code>null</code> on success or the
		 * thrown {@link Throwable} on failure.
		 */
		@Override
		public Throwable call() throws Exception {
			// Each task uses its own buffer; only the write into the shared list is synchronized.
			try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
				versionControlClient.downloadFileToStream(downloadSpec, outputStream, true);
				byte[] content = outputStream.toByteArray();
				// Locks the shared list, since ArrayList is not thread-safe for concurrent writes.
				synchronized (contents) {
					contents.set(index, content);
				}
			} catch (Throwable t) {
				// Any failure, including errors, is returned as the future's value rather than
				// thrown.
				return t;
			}
			return null;
		}

	}

	/**
	 * Returns a set of branch names (relative to <code>basePath</code>) contained within a TFS repository.
	 * Branches are listed by looking up all child folders of the lookup paths that are TFS branches.
	 *
	 * @param basePath               workspace folder to consider
	 * @param branchLookupPaths      paths relative to <code>basePath</code> to query for possible
	 *                               branches. If this list is empty, the direct sub-folders of <code>basePath</code> are used.
	 * @param branchPatternSupport   filtering of branch names
	 * @param includeDeleted         if <code>true</code> deleted branch folders will be included in the results.
	 * @return the {@link Set} of branch names.
	 */
	public static Set<String> listBranchesForPaths(VersionControlClient versionControlClient, String basePath,
												   List<String> branchLookupPaths, IncludeExcludeRegexSupport branchPatternSupport, boolean includeDeleted) throws RepositoryException {

		LOGGER.info("Listing branches in " + basePath + " with lookup paths " + branchLookupPaths);

		// ANY also returns deleted folders; NON_DELETED is used unless deleted ones are requested.
		DeletedState deletedState = DeletedState.ANY;
		if (!includeDeleted) {
			deletedState = DeletedState.NON_DELETED;
		}

		if (branchLookupPaths.isEmpty()) {
			// With no lookup paths, the direct children of the base path itself are searched.
			return listBranchesForPath(versionControlClient, basePath, basePath, branchPatternSupport, deletedState);
		} else {
			// A sorted set gives ordered, deduplicated names across all lookup paths.
			TreeSet<String> branches = new TreeSet<>();
			for (String branchLookupPath : branchLookupPaths) {
				// Surrounding whitespace is trimmed from each entry before it is joined to the
				// base path.
				String path = branchLookupPath.trim();
				branches.addAll(
						listBranchesForPath(versionControlClient, basePath,
								UniformPathUtils.concatenate(basePath, path),
								branchPatternSupport,
								deletedState));
			}
			LOGGER.info("Found branches: " + branches);
			return branches;
		}
	}

	/**
	 * Lists all possible branches given the <code>branchLookupPath</code>.
	 * This retrieves all sub-folders of <code>branchLookupPath</code> which are also TFS branches.
	 * The result set is filtered by <code>branchPatternSupport</code>.
	 */
	private static Set<String> listBranchesForPath(VersionControlClient versionControlClient, String basePath,
												   String branchLookupPath, IncludeExcludeRegexSupport branchPatternSupport,
												   DeletedState deletedState) throws RepositoryException {
		try {
			Set<String> branches = new HashSet<>();
			// A one-level folder query with branch info lists only direct subfolders and lets
			// isBranch be checked.
			ItemSet items = versionControlClient.getItems(
					new ItemSpec(branchLookupPath, RecursionType.ONE_LEVEL),
					LatestVersionSpec.INSTANCE,
					deletedState,
					ItemType.FOLDER,
					GetItemsOptions.INCLUDE_BRANCH_INFO);
			for (Item item : items.getItems()) {
				String serverItem = item.getServerItem();
				// the base path is stripped as a plain string prefix (ignoring case),
				// not as a path prefix
				String branchName = StringUtils.stripPrefixIgnoreCase(serverItem, basePath);

				// The include filter sees the name before its slashes are trimmed, so patterns
				// must allow a leading separator.
				if (item.isBranch() && branchPatternSupport.isIncluded(branchName)) {
					// remove leading and trailing separators from the branch name
					branchName = StringUtils.stripPrefix(StringUtils.stripSuffix(branchName, "/"), "/");
					branches.add(branchName);
				}
			}

			LOGGER.info("Found branches: " + branches);

			return branches;
		} catch (Exception e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns a list of files at a given repository path.
	 *
	 * @param basePath  the base path
	 * @param tfsClient the TFS client to use
	 */
	public static List<String> listFilesForRepositoryPath(String basePath, VersionControlClient tfsClient) {
		// Adding a trailing slash makes the stripped file paths relative, with no leading
		// separator.
		basePath = StringUtils.ensureEndsWith(basePath, "/");
		ItemSet items = tfsClient.getItems(new ItemSpec(basePath, RecursionType.FULL), LatestVersionSpec.INSTANCE,
				DeletedState.NON_DELETED, ItemType.FILE, GetItemsOptions.NONE);
		List<String> files = new ArrayList<>();
		for (Item item : items.getItems()) {
			String serverItem = item.getServerItem();
			// Case-insensitive stripping, so the differing casing of TFS paths still yields
			// relative names.
			String filePath = StringUtils.stripPrefixIgnoreCase(serverItem, basePath);
			files.add(filePath);
		}
		return files;
	}

	/**
	 * Returns the base path, extended by the branch name (if branching is enabled)
	 * and the branch path suffix (if set).
	 *
	 * @param basePath          the base path
	 * @param branchName        the name of the branch to be used.
	 *                          Will be ignored if 'branchingEnabled' is 'false'.
	 * @param branchPathSuffix  the path suffix of the branch to be used.
	 * @param branchingEnabled  branch analysis enabled flag
	 */
	public static String getBasePath(String basePath, String branchName, String branchPathSuffix,
									 boolean branchingEnabled) {
		String result = basePath;

		if (branchingEnabled) {
			// Assumes the base path already ends in a separator; it is not added here.
			result = basePath + branchName + "/";
		}

		// The suffix is appended after the branch, whether or not branching is enabled.
		if (!StringUtils.isEmpty(branchPathSuffix)) {
			result = result + branchPathSuffix + "/";
		}

		return result;
	}

	public static List<String> getBranchLookupPaths(String branchLookupPaths) {
		// Newline-separated input is preferred; comma splitting is used only when no newline
		// occurs.
		String[] branchLookupPathsArray = branchLookupPaths.split("\\n");
		if (branchLookupPathsArray.length == 1 && branchLookupPathsArray[0].equals(branchLookupPaths)) {
			// fallback on comma-separated branches
			branchLookupPathsArray = branchLookupPaths.split(",");
		}
		List<String> branchLookupPathsList = new ArrayList<>();
		if (branchLookupPathsArray.length > 0) {
			// Entries starting with "##" are dropped, so they act as comments.
			branchLookupPathsList = Arrays.stream(branchLookupPathsArray).filter(path -> !path.startsWith("##"))
					.collect(Collectors.toList());
		}
		return branchLookupPathsList;
	}
}
