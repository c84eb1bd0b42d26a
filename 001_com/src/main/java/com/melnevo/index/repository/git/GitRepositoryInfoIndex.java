package com.melnevo.index.repository.git;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index with information on a Git repository that is kept between runs of its connector: the
 * branch name of each commit (as computed by the branch labeling), whether the commit tree needs
 * to be expanded and when the local clone was last garbage collected. Each Git connector of a
 * project has its own instance, see {@link #createIndexName(String)}.
 */
@Index(name = "(dynamic)", options = { EStorageOption.COMPRESSED })
public class GitRepositoryInfoIndex extends ProjectIndexWithDynamicNameBase {

	/** The base name of all indices of this class. */
	public static final String BASE_NAME = "git-repository-infos";

	/** Prefix of the keys mapping a commit name to its branch name. */
	private static final String BRANCH_BY_COMMIT_PREFIX = "branch:";

	/** Key of the flag that tells whether the commit tree needs to be expanded. */
	private static final String EXPANSION_NEEDED_KEY = "commit-tree-expansion-needed";

	/** Key of the timestamp (epoch millis) of the last garbage collection. */
	private static final String LAST_GARBAGE_COLLECTION_KEY = "last-gc";

	/** Constructor. */
	public GitRepositoryInfoIndex(IStore store) {
		super(store);
	}

	/** Returns the name of the index of the connector with the given repository identifier. */
	public static String createIndexName(String repositoryIdentifier) {
		// For example, repository identifier repo1 gives repo1-git-repository-infos, so each
		// connector needs a distinct identifier.
		return repositoryIdentifier + "-" + BASE_NAME;
	}

	/** Returns the stored branch names by commit name (a new, modifiable map). */
	public Map<String, String> getBranchNamesByCommitName() throws StorageException {
		Map<String, String> branchByCommit = new HashMap<>();
		// The prefix scan leaves out the expansion flag and the last-gc entry, whose keys do not
		// start with branch:. A key branch:abc123 becomes commit abc123.
		for (Pair<byte[], byte[]> entry : store.getEntriesStartingWith(BRANCH_BY_COMMIT_PREFIX)) {
			branchByCommit.put(
					StringUtils.stripPrefix(StringUtils.bytesToString(entry.getFirst()), BRANCH_BY_COMMIT_PREFIX),
					StringUtils.bytesToString(entry.getSecond()));
		}
		return branchByCommit;
	}

	/**
	 * Stores the given branch names by commit name, replacing the stored ones: entries that are
	 * not in the map are removed, and only entries that changed are written.
	 */
	public void persistBranchNamesByCommitName(Map<String, String> branchByCommit) throws StorageException {
		// Every stored entry is read first, so the cost grows with the number of stored commits,
		// not with the number of changes.
		Map<String, String> storedBranchByCommit = getBranchNamesByCommitName();
		PairList<String, byte[]> changedEntries = new PairList<>();
		branchByCommit.forEach((commit, branch) -> {
			// A commit that is not stored yet gets null here and is always written. Branch names
			// must not be null, or equals throws.
			if (!branch.equals(storedBranchByCommit.get(commit))) {
				changedEntries.add(BRANCH_BY_COMMIT_PREFIX + commit, StringUtils.stringToBytes(branch));
			}
		});
		// Stored commits missing from the map are deleted, so an empty map clears all branch
		// entries.
		List<String> removedKeys = storedBranchByCommit.keySet().stream()
				.filter(commit -> !branchByCommit.containsKey(commit)).map(commit -> BRANCH_BY_COMMIT_PREFIX + commit)
				.collect(Collectors.toList());
		// Store calls are skipped when there is nothing to remove or write.
		if (!removedKeys.isEmpty()) {
			store.removeWithStrings(removedKeys);
		}
		if (!changedEntries.isEmpty()) {
			store.putWithStrings(changedEntries);
		}
	}

	/** Returns whether the commit tree needs to be expanded; true unless stored otherwise. */
	public boolean isCommitTreeExpansionNeeded() throws StorageException {
		byte[] value = store.getWithString(EXPANSION_NEEDED_KEY);
		// A missing flag means true, so a new index always leads to an expansion first.
		if (value == null) {
			return true;
		}
		return Boolean.parseBoolean(StringUtils.bytesToString(value));
	}

	/** Stores whether the commit tree needs to be expanded. */
	public void setCommitTreeExpansionNeeded(boolean expansionNeeded) throws StorageException {
		store.putWithString(EXPANSION_NEEDED_KEY, StringUtils.stringToBytes(String.valueOf(expansionNeeded)));
	}

	/** Returns the time of the last garbage collection of the repository, if one was stored. */
	public Optional<Instant> getLastGarbageCollectionInstant() throws StorageException {
		// Empty when no timestamp was ever stored.
		OptionalLong millis = ByteArrayUtils.byteArrayToOptionalLong(store.getWithString(LAST_GARBAGE_COLLECTION_KEY));
		if (!millis.isPresent()) {
			return Optional.empty();
		}
		return Optional.of(Instant.ofEpochMilli(millis.getAsLong()));
	}

	/** Stores the time of the last garbage collection of the repository. */
	public void storeGarbageCollectionTimestamp(Instant instant) throws StorageException {
		// Stored as epoch milliseconds, so anything finer than a millisecond is lost on the round
		// trip.
		store.putWithString(LAST_GARBAGE_COLLECTION_KEY, ByteArrayUtils.longToByteArray(instant.toEpochMilli()));
	}
}
