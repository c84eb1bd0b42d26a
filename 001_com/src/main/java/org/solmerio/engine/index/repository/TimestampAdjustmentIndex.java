package org.solmerio.engine.index.repository;

import java.util.OptionalLong;

import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Records the timestamps under which commits are processed when they differ from the commits' own timestamps (see
 * {@link CommitTreeNode#getAdjustedTimestamp()}), so that the original timestamp can be found for a branch and
 * adjusted timestamp.
 */
@Index(name = TimestampAdjustmentIndex.INDEX_NAME)
public class TimestampAdjustmentIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "timestamp-adjustments";

	/** Constructor. */
	public TimestampAdjustmentIndex(IStore store) {
		super(store);
	}

	/** Sets the adjusted timestamp of the node and records it. */
	public void adjustTimestamp(long adjustedTimestamp, CommitTreeNode node) throws StorageException {
		// The node is updated first; if the write below fails, the node still carries the adjusted
		// timestamp.
		node.setAdjustedTimestamp(adjustedTimestamp);
		// Keyed by branch and adjusted timestamp, so a second adjustment to the same timestamp on
		// the same branch overwrites the original recorded earlier.
		store.put(new CommitDescriptor(node.getBranchName(), adjustedTimestamp).toBranchTimestampKey(),
				StorageUtils.serialize(node.getOriginalTimestamp()));
	}

	/** Returns the original timestamp of the commit with the given adjusted timestamp, if one was recorded. */
	public OptionalLong getOriginalTimestamp(String branchName, long adjustedTimestamp) throws StorageException {
		Long originalTimestamp = StorageUtils
				.deserialize(store.get(new CommitDescriptor(branchName, adjustedTimestamp).toBranchTimestampKey()));
		// No adjustment was recorded for this branch and timestamp.
		if (originalTimestamp == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(originalTimestamp);
	}
}
