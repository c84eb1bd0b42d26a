package org.solmerio.engine.persistence.store.branched;

import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Gives access to a branched store, which keeps data per branch and commit.
 */
public interface IBranchingLayer {

	/** Opens a view of the data as selected by the history access option. */
	IStore openStore(HistoryAccessOption historyAccessOption) throws StorageException;

	/** Returns the info of the commit with the given name or null. */
	BranchCommitInfo readCommit(byte[] commitName) throws StorageException;

	/** Returns the keys of all commits (see {@link BranchCommitInfoBasedBranchingLayerBase#commitKey(byte[])}). */
	List<byte[]> getCommitKeys() throws StorageException;

	/** Returns the keys of all commits of the branch, ordered by timestamp. */
	List<byte[]> getCommitKeysForBranch(String branchName) throws StorageException;

	/** Returns the value of the key as visible at each of the given commits. */
	List<byte[]> getValues(List<byte[]> commitNames, byte[] key) throws StorageException;

	/** Returns the newest commit of the branch with a timestamp not after the given one, or null. */
	BranchCommitInfo getNewestCommitBeforeOrAt(String branchName, long timestamp) throws StorageException;
}
