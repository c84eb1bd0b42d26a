package com.melnevo.index.merge_request.voting;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index recording all voting events to prevent re-triggering or store the reason to
 * prevent votes.
 * <pre>
 *     Key:   branch and timestamp of the commit
 *     Value: Serialized {@link VotingRecord}
 * </pre>
 */
@Index(
	name = VotingRecordIndex.INDEX_NAME,
	options = {EStorageOption.NO_ROLLBACK, EStorageOption.COMPRESSED, EStorageOption.BACKUP})
public class VotingRecordIndex extends IndexBase implements IProjectIndex {

	/**
	 * Name of this index
	 */
	public static final String INDEX_NAME = "voting-records";

	public VotingRecordIndex(IStore store) {
		super(store);
	}

	/**
	 * Write a voting event to the index
	 */
	void setVotingRecord(CommitDescriptor commit, VotingRecord record) throws StorageException {
		// Overwrites any earlier record for the same branch and timestamp; only the latest voting
		// outcome per commit is kept.
		store.put(commit.toBranchTimestampKey(), StorageUtils.serialize(record));
	}

	/**
	 * Tells, if the given {@link CommitDescriptor} was stored permanently as successfully voted.
	 */
	public boolean isMarkedAsSuccessfullyVoted(CommitDescriptor commit) throws StorageException {
		// A commit never written to the index yields no record, which counts as not voted.
		VotingRecord record = StorageUtils.deserialize(store.get(commit.toBranchTimestampKey()));
		// Skipped and error records also return false here, so only a VOTED record counts.
		return record != null && record.getState() == VotingRecord.EVotingState.VOTED;
	}

	// Loads every stored record into memory at once; the empty prefix makes the scan cover the
	// whole index.
	public PairList<CommitDescriptor, VotingRecord> getAllRecords() throws StorageException {
		PairList<byte[], byte[]> values = new PairList<>();
		store.scan("", values::add);

		PairList<CommitDescriptor, VotingRecord> results = new PairList<>();
		for (Pair<byte[], byte[]> value : values) {
			// Keys are decoded back into commits, so they must all have been written by
			// setVotingRecord with the branch-timestamp key format.
			results.add(CommitDescriptor.fromBranchTimestampKey(value.getFirst()),
					StorageUtils.deserialize(value.getSecond()));
		}
		return results;
	}
}
