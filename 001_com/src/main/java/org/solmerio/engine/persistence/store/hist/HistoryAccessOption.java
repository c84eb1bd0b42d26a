package org.solmerio.engine.persistence.store.hist;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;

/**
 * Selects which state of branched stores is accessed: the head of a branch or the state at a
 * timestamp, and (optionally) the commit that writes go to. Stores that are not branched are not
 * affected by the option.
 */
public class HistoryAccessOption {

	/** The branch or null for unbranched access. */
	private final String branchName;

	/** The timestamp read at; ignored when reading the head. */
	private final long timestamp;

	/** Whether the head of the branch is read. */
	private final boolean readHead;

	/** Whether writes are allowed (to the commit at {@link #writeTimestamp}). */
	private final boolean hasWriteTimestamp;

	/** The timestamp of the commit written to. */
	private final long writeTimestamp;

	/** Branch of the explicit parent of the commit written to, or null. */
	private String explicitParentBranchName;

	/** Timestamp of the explicit parent. */
	private long explicitParentTimestamp;

	private HistoryAccessOption(String branchName, long timestamp, boolean readHead, boolean hasWriteTimestamp,
			long writeTimestamp) {
		this.branchName = branchName;
		this.timestamp = timestamp;
		this.readHead = readHead;
		this.hasWriteTimestamp = hasWriteTimestamp;
		this.writeTimestamp = writeTimestamp;
	}

	/**
	 * Reads the state of the branch at the timestamp; writes go to the commit of the branch at
	 * that timestamp.
	 */
	public static HistoryAccessOption readTimestamp(String branchName, long timestamp) {
		// Reading at a timestamp also allows writing to the commit at that same timestamp.
		return new HistoryAccessOption(branchName, timestamp, false, true, timestamp);
	}

	/** Reads the head of the branch; no writes. */
	public static HistoryAccessOption readHead(String branchName) {
		// No writes, and the timestamp is unused for head reads.
		return new HistoryAccessOption(branchName, 0, true, false, 0);
	}

	/** Reads the head of the branch; writes go to the commit of the branch at the timestamp. */
	public static HistoryAccessOption readHeadWriteTimestamp(String branchName, long writeTimestamp) {
		// The read timestamp is set to the write timestamp, so getTimestamp returns it although
		// the head is read.
		return new HistoryAccessOption(branchName, writeTimestamp, true, true, writeTimestamp);
	}

	/** Reads the state at the timestamp without a branch (for unbranched data). */
	public static HistoryAccessOption readTimestampUnbranched(long timestamp) {
		// No branch and no writes.
		return new HistoryAccessOption(null, timestamp, false, false, 0);
	}

	/** Reads the current state without a branch (for unbranched data). */
	public static HistoryAccessOption readHeadUnbranched() {
		return new HistoryAccessOption(null, 0, true, false, 0);
	}

	/**
	 * Sets the parent of the commit written to, if that commit has to be created and is not on
	 * the branch of its parent (e.g. the first commit of a branch).
	 */
	public void setExplicitParentCommit(String parentBranchName, long parentTimestamp) {
		// Unlike the other fields, these can change after construction. onBranch carries them
		// over.
		this.explicitParentBranchName = parentBranchName;
		this.explicitParentTimestamp = parentTimestamp;
	}

	/** Returns a copy of this option on the given branch. */
	public HistoryAccessOption onBranch(String branchName) {
		HistoryAccessOption result = new HistoryAccessOption(branchName, timestamp, readHead, hasWriteTimestamp,
				writeTimestamp);
		// Only the branch differs from this option; the explicit parent is copied too.
		result.setExplicitParentCommit(explicitParentBranchName, explicitParentTimestamp);
		return result;
	}

	/** Returns the branch or null for unbranched access. */
	public String getBranchName() {
		return branchName;
	}

	/** Returns the timestamp read at (for head access the write timestamp or 0). */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the timestamp read at, or the current time for head access. */
	public long getTimestampOrNow() {
		// For head access the time is taken at each call, so two calls can return different
		// values.
		if (readHead) {
			return System.currentTimeMillis();
		}
		return timestamp;
	}

	/** Whether the head is read. */
	public boolean isReadHead() {
		return readHead;
	}

	/** Whether writes are allowed. */
	public boolean hasWriteTimestamp() {
		return hasWriteTimestamp;
	}

	/** Returns the timestamp of the commit written to. */
	public long getWriteTimestamp() {
		return writeTimestamp;
	}

	/** Returns the branch of the explicit parent or null. */
	public String getExplicitParentBranchName() {
		return explicitParentBranchName;
	}

	/** Returns the timestamp of the explicit parent. */
	public long getExplicitParentTimestamp() {
		return explicitParentTimestamp;
	}

	/**
	 * Creates the view of the (decompressed) raw store that this option selects, for a store with
	 * the given schema entry. Unbranched stores are returned unchanged.
	 */
	public IStore createStore(IStore store, SchemaEntry schemaEntry) throws StorageException {
		// Stores without the BRANCHED option ignore this option completely.
		if (!schemaEntry.getStorageOptions().contains(EStorageOption.BRANCHED)) {
			return store;
		}
		// Each call builds a new layer over the given store.
		return new CommitLayeringBranchingLayer(store).openStore(this);
	}

	@Override
	public String toString() {
		String read;
		if (readHead) {
			read = "head";
		} else {
			// E.g. readTimestamp("b", 1000) prints as "read 1000 on b, write 1000".
			read = String.valueOf(timestamp);
		}
		String result = "read " + read;
		if (branchName != null) {
			result += " on " + branchName;
		}
		if (hasWriteTimestamp) {
			result += ", write " + writeTimestamp;
		}
		return result;
	}
}
