/*
 * Reverts one branched store inside a backup to a point in time: the base tool hands the store
 * over in memory, processStore wraps it in a compressing store and passes it to deleteCommitsAfter
 * with the inherited endTimestamp, then writes the store to the zip output. deleteCommitsAfter
 * deletes commits later than the timestamp and unseals commits exactly at it, then recalculates
 * head pointers only for branches it touched. The store name comes from the --store option, which
 * may be set once and must be set before checkPreconditions passes.
 */
package com.melnevo.index.external.tools;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.core.driver.DriverUtils;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.options.Option;

/**
 * Removes all commits after a certain timestamp from the given branched store in the backup. Commits exactly at
 * the timestamp are unsealed.
 *
 * <pre>
 * BranchedStoreReverter --store <em>storename</em>
 * </pre>
 */
public class BranchedStoreReverter extends BackupModifierToolBase {

	private String storeName;

	@Override
	protected File checkPreconditions() {
		// Checked before the base preconditions, so a missing store name ends the run first.
		exitIfFalse(getChangedStoreName() != null, "Must provide name of a store to modify!");
		return super.checkPreconditions();
	}

	@Override
	protected String getChangedStoreName() {
		return storeName;
	}

	@Override
	protected void processStore(InMemoryStore store, ZipArchiveOutputStream zos) throws StorageException, IOException {
		CompressingStore compressedInputStore = new CompressingStore(store);
		deleteCommitsAfter(compressedInputStore, endTimestamp);
		writeOutputStore(zos, store);
	}

	private static void deleteCommitsAfter(IStore store, long timestamp) throws StorageException {
		CommitLayeringBranchingLayer branchingLayer = new CommitLayeringBranchingLayer(store);
		Set<String> branchesToRecalculateHeadPointers = new HashSet<>();

		// The branch and timestamp are parsed from each commit key; with a timestamp of 100, a
		// commit at 150 is deleted, one at 100 is unsealed and one at 90 stays unchanged.
		for (byte[] commitKey : branchingLayer.getCommitKeys()) {
			Pair<String, Long> branchNameAndTimestamp = BranchCommitInfoBasedBranchingLayerBase
					.parseCommitKey(commitKey);
			String branchName = branchNameAndTimestamp.getFirst();
			long commitTimestamp = branchNameAndTimestamp.getSecond();
			if (commitTimestamp > timestamp) {
				branchingLayer.deleteCommit(commitKey);
				branchesToRecalculateHeadPointers.add(branchName);
			} else if (commitTimestamp == timestamp) {
				branchingLayer.unsealCommit(commitKey);
				branchesToRecalculateHeadPointers.add(branchName);
			}
		}

		// Heads are recalculated after all deletions, once per touched branch, so that each head
		// sees the branch's final set of commits.
		for (String branch : branchesToRecalculateHeadPointers) {
			branchingLayer.recalculateHeadCommitPointer(branch);
		}
	}

	/** @see #storeName */
	@Option(shortName = 's', longName = "store", description = "Set the name of the store to revert.")
	public void setStoreName(String storeName) {
		// Rejects a repeated --store option.
		exitIfFalse(getChangedStoreName() == null, "May only set store name once!");
		this.storeName = storeName;
	}

	/** Main method. */
	public static void main(String[] args) {
		DriverUtils.initLogger();

		BranchedStoreReverter storeReverter = new BranchedStoreReverter();
		storeReverter.initFromCommandLine(args);
		storeReverter.run();
	}
}
