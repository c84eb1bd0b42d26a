package org.solmerio.engine.persistence.store.branched;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Branching layer where each commit holds the changes made in it as a layer over the layers of
 * its parent chain (see {@link BranchCommitReadingStore} and {@link BranchCommitInsertingStore}).
 */
public class CommitLayeringBranchingLayer extends BranchCommitInfoBasedBranchingLayerBase {

	/** Constructor. */
	public CommitLayeringBranchingLayer(IStore rawStore) {
		super(rawStore);
	}

	/** Returns the reference under which the value is stored when stored by reference. */
	public static byte[] createReferenceKey(byte[] value) {
		// This is the reference (prefix plus SHA-256 hash), not the data key built from it.
		return BranchCommitReadingStore.createReference(value);
	}

	@Override
	public IStore openStore(HistoryAccessOption historyAccessOption) throws StorageException {
		String branchName = historyAccessOption.getBranchName();
		if (branchName == null) {
			// No branch and no default branch: the project has no commits, so there is nothing to
			// read, and nothing can be written.
			return new BranchCommitReadingStore(rawStore, null);
		}
		if (!historyAccessOption.hasWriteTimestamp()) {
			byte[] readCommit = null;
			BranchCommitInfo commit;
			// Read path: the view is fixed to one commit. If the branch has none yet, the explicit
			// parent's commit at its timestamp is read instead, or else nothing.
			if (historyAccessOption.isReadHead()) {
				commit = readHeadCommit(branchName, rawStore);
			} else {
				commit = getNewestCommitBeforeOrAt(branchName, historyAccessOption.getTimestamp());
			}
			if (commit != null) {
				readCommit = commit.getCommitName();
			} else if (historyAccessOption.getExplicitParentBranchName() != null) {
				readCommit = getNewestCommitNameBeforeOrAt(historyAccessOption.getExplicitParentBranchName(),
						historyAccessOption.getExplicitParentTimestamp());
			}
			return new BranchCommitReadingStore(rawStore, readCommit);
		}

		long writeTimestamp = historyAccessOption.getWriteTimestamp();
		// Writes with the same branch and timestamp go into the same commit.
		byte[] writeCommit = createCommitName(branchName, writeTimestamp);
		byte[] parentCommit;
		if (historyAccessOption.getExplicitParentBranchName() != null) {
			parentCommit = getNewestCommitNameBeforeOrAt(historyAccessOption.getExplicitParentBranchName(),
					historyAccessOption.getExplicitParentTimestamp());
		} else {
			// The parent is the newest commit strictly before the write timestamp, so an existing
			// commit at that timestamp never becomes its own parent.
			parentCommit = getNewestCommitNameBeforeOrAt(branchName, writeTimestamp - 1);
		}
		return new BranchCommitInsertingStore(rawStore, writeCommit, parentCommit);
	}

	private byte[] getNewestCommitNameBeforeOrAt(String branchName, long timestamp) throws StorageException {
		BranchCommitInfo commit = getNewestCommitBeforeOrAt(branchName, timestamp);
		if (commit == null) {
			return null;
		}
		return commit.getCommitName();
	}

	@Override
	public List<byte[]> getValues(List<byte[]> commitNames, byte[] key) throws StorageException {
		List<byte[]> result = new ArrayList<>(commitNames.size());
		for (byte[] commitName : commitNames) {
			// Each commit gets its own view, so its parent chain is read again for every name.
			result.add(new BranchCommitReadingStore(rawStore, commitName).get(key));
		}
		return result;
	}

	/** Removes the commit with the given commit info key and its data layer. */
	public void deleteCommit(byte[] commitKey) throws StorageException {
		byte[] commitName = extractCommitNameFromCommitKey(commitKey);
		// The layer is removed before the commit info. Data entries are shared by hash between
		// commits and are left in place.
		rawStore.removeByPrefix(concat(commitName, COMMIT_KEY_SEPARATOR));
		rawStore.remove(commitKey);
	}

	/** Marks the commit with the given commit info key as unsealed. */
	public void unsealCommit(byte[] commitKey) throws StorageException {
		BranchCommitInfo commitInfo = readCommit(extractCommitNameFromCommitKey(commitKey));
		if (commitInfo == null) {
			throw new StorageException("Commit to unseal does not exist: "
					+ describe(extractCommitNameFromCommitKey(commitKey)));
		}
		writeCommit(commitInfo.withStatus(BranchCommitInfo.EStatus.UNSEALED));
	}

	/** Sets the head of the branch to its newest remaining commit (or removes it if none is left). */
	public void recalculateHeadCommitPointer(String branchName) throws StorageException {
		BranchCommitInfo newest = getNewestCommitBeforeOrAt(branchName, Long.MAX_VALUE - 1);
		if (newest == null) {
			rawStore.remove(createHeadKey(branchName));
		} else {
			rawStore.put(createHeadKey(branchName), newest.getCommitName());
		}
	}

	/**
	 * Removes all commits newer than the timestamp given for their branch and resets the heads of
	 * these branches. The newest remaining commit of each branch is unsealed.
	 */
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		for (Map.Entry<String, Long> branchAndTimestamp : timestampByBranch.entrySet()) {
			String branchName = branchAndTimestamp.getKey();
			for (byte[] commitKey : getCommitKeysForBranch(branchName)) {
				Pair<String, Long> parsed = parseCommitKey(commitKey);
				// Commits at exactly the given timestamp are kept.
				if (parsed.getSecond() > branchAndTimestamp.getValue()) {
					deleteCommit(commitKey);
				}
			}
			// The head is recomputed only after all deletions of the branch, so it points at a
			// remaining commit.
			recalculateHeadCommitPointer(branchName);
			BranchCommitInfo head = readHeadCommit(branchName, rawStore);
			// Only a sealed head is rewritten; an unsealed one is left as it is.
			if (head != null && head.getStatus() == BranchCommitInfo.EStatus.SEALED) {
				writeCommit(head.withStatus(BranchCommitInfo.EStatus.UNSEALED));
			}
		}
	}
}
