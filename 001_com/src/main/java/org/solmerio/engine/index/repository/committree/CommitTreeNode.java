package org.solmerio.engine.index.repository.committree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.OptionalLong;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** A node of the {@link CommitTree}. */
public class CommitTreeNode implements ICommitTreeNode, Serializable {

	private static final long serialVersionUID = 1L;

	/** Marks an unset adjusted timestamp. */
	private static final long NO_TIMESTAMP = Long.MIN_VALUE;

	/** The revision. */
	private final CommitTreeRevision revision;

	/** The timestamp in the repository. */
	private final long originalTimestamp;

	/** The parent revisions. */
	private final List<CommitTreeRevision> parentRevisions;

	/** The adjusted timestamp or {@link #NO_TIMESTAMP}. */
	private long adjustedTimestamp = NO_TIMESTAMP;

	/** The processing state. */
	private ECommitTreeNodeState state = ECommitTreeNodeState.UNPROCESSED;

	/** A commit (e.g. of another repository) the commit is based on (may be null). */
	private CommitDescriptor linkedCommit;

	/** Constructor. */
	public CommitTreeNode(CommitTreeRevision revision, long originalTimestamp, List<CommitTreeRevision> parentRevisions) {
		this.revision = revision;
		this.originalTimestamp = originalTimestamp;
		// The parent list is copied, so later changes to the caller's list do not reach the node.
		this.parentRevisions = new ArrayList<>(parentRevisions);
	}

	@Override
	public CommitTreeRevision getRevision() {
		return revision;
	}

	@Override
	public String getBranchName() {
		return revision.getBranchName();
	}

	@Override
	public long getOriginalTimestamp() {
		return originalTimestamp;
	}

	@Override
	public OptionalLong getAdjustedTimestamp() {
		// Long.MIN_VALUE marks an unset value, so a real adjusted timestamp of Long.MIN_VALUE
		// would read as empty.
		if (adjustedTimestamp == NO_TIMESTAMP) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(adjustedTimestamp);
	}

	/** Sets the adjusted timestamp. */
	public void setAdjustedTimestamp(long adjustedTimestamp) {
		// There is no check here, and passing Long.MIN_VALUE unsets the timestamp again.
		this.adjustedTimestamp = adjustedTimestamp;
	}

	@Override
	public CommitDescriptor getAdjustedCommitDescriptor() {
		// Call this only after an adjusted timestamp is set; CommitTree checks isPresent or sets
		// the timestamp first.
		CCSMAssert.isTrue(adjustedTimestamp != NO_TIMESTAMP, () -> "No adjusted timestamp set for " + revision);
		return new CommitDescriptor(getBranchName(), adjustedTimestamp);
	}

	@Override
	public List<CommitTreeRevision> getParentRevisions() {
		return Collections.unmodifiableList(parentRevisions);
	}

	/** Returns the commit the commit is based on (e.g. of another repository), or <code>null</code>. */
	public CommitDescriptor getLinkedCommit() {
		return linkedCommit;
	}

	/** Sets the commit the commit is based on. */
	public void setLinkedCommit(CommitDescriptor linkedCommit) {
		this.linkedCommit = linkedCommit;
	}

	@Override
	public ECommitTreeNodeState getState() {
		return state;
	}

	/** Sets the processing state. */
	public void setState(ECommitTreeNodeState state) {
		// No transition rules are enforced; callers decide the order of states.
		this.state = state;
	}

	@Override
	public String toString() {
		// The adjusted part appears only when set, for example " at 1000 (adjusted 1001),
		// SCHEDULED" after the revision.
		return revision + " at " + originalTimestamp + getAdjustedTimestamp().stream()
				.mapToObj(timestamp -> " (adjusted " + timestamp + ")").findFirst().orElse("") + ", " + state;
	}
}
