package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A finding tracked over the history: an index finding with its ID, the commit where it appeared (birth),
 * the commit where it disappeared (death, <code>null</code> while alive) and the partition of the findings
 * index it was stored in.
 */
public class TrackedFinding extends IndexFinding implements Comparable<TrackedFinding> {

	private static final long serialVersionUID = 1L;

	/** The ID of the finding. */
	private final String id;

	/** The commit in which the finding appeared. */
	private final CommitDescriptor birthCommit;

	/** The partition of the findings index. */
	private final String findingIndexPartition;

	/** The commit in which the finding disappeared, <code>null</code> if it still exists. */
	private CommitDescriptor deathCommit;

	/** Constructor for a living finding. */
	public TrackedFinding(IndexFinding finding, String id, CommitDescriptor birthCommit,
			String findingIndexPartition) {
		// A null death commit marks the finding as alive.
		this(finding, id, birthCommit, findingIndexPartition, null);
	}

	/** Constructor. */
	public TrackedFinding(IndexFinding finding, String id, CommitDescriptor birthCommit, String findingIndexPartition,
			CommitDescriptor deathCommit) {
		super(finding);
		this.id = id;
		this.birthCommit = birthCommit;
		this.findingIndexPartition = findingIndexPartition;
		this.deathCommit = deathCommit;
	}

	/** Returns the ID. */
	public String getId() {
		return id;
	}

	/** Returns the commit in which the finding appeared. */
	public CommitDescriptor getBirthCommit() {
		return birthCommit;
	}

	/** Returns the partition of the findings index. */
	public String getFindingIndexPartition() {
		return findingIndexPartition;
	}

	/** Returns the commit in which the finding disappeared, <code>null</code> if it still exists. */
	public CommitDescriptor getDeathCommit() {
		return deathCommit;
	}

	/** Sets the commit in which the finding disappeared. */
	public void setDeathCommit(CommitDescriptor deathCommit) {
		// This is the only mutable field, and it takes no part in equals, hashCode or the
		// ordering, so changing it keeps set and map positions valid.
		this.deathCommit = deathCommit;
	}

	/** Orders like the {@link TrackedFindingComparator}. */
	@Override
	public int compareTo(TrackedFinding other) {
		// Comparator.comparing throws NullPointerException when a compared key such as the message
		// is null.
		return TrackedFindingComparator.COMPARATOR.compare(this, other);
	}

	/**
	 * Tracked findings are the same finding if they have the same ID, so that findings read from different indexes
	 * (e.g. those of a merge request and those of a file) can be matched.
	 */
	@Override
	public boolean equals(Object other) {
		// Only the ID counts: findings with equal IDs but different commits or partitions are
		// equal. A null ID throws NullPointerException here and in hashCode.
		return other instanceof TrackedFinding && id.equals(((TrackedFinding) other).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id + ": " + super.toString();
	}

	/** Builder for tracked findings that differ from an existing one. */
	public static class Builder {

		private IndexFinding finding;
		private String id;
		private CommitDescriptor birthCommit;
		private String findingIndexPartition;
		private CommitDescriptor deathCommit;

		private Builder() {
			// created via from()
		}

		/** Starts with a copy of the given finding. */
		public static Builder from(TrackedFinding finding) {
			Builder builder = new Builder();
			// The whole tracked finding is kept as the IndexFinding part that build copies from.
			builder.finding = finding;
			builder.id = finding.getId();
			builder.birthCommit = finding.getBirthCommit();
			builder.findingIndexPartition = finding.getFindingIndexPartition();
			builder.deathCommit = finding.getDeathCommit();
			return builder;
		}

		/** Sets the ID. */
		public Builder withId(String id) {
			this.id = id;
			return this;
		}

		/** Creates the tracked finding. */
		public TrackedFinding build() {
			// Creates a new object and leaves the source finding unchanged.
			return new TrackedFinding(finding, id, birthCommit, findingIndexPartition, deathCommit);
		}
	}

	/** Orders tracked findings by location, type, message and ID, which gives a stable order. */
	public static class TrackedFindingComparator implements Comparator<TrackedFinding>, Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Type, message and ID break ties among findings at the same location; without the final
		 * ID, distinct findings with the same text would compare as equal.
		 */
		private static final Comparator<TrackedFinding> COMPARATOR = Comparator
				.comparing(TrackedFinding::getLocationString).thenComparing(TrackedFinding::getTypeId)
				.thenComparing(TrackedFinding::getMessage).thenComparing(TrackedFinding::getId);

		@Override
		public int compare(TrackedFinding finding1, TrackedFinding finding2) {
			return COMPARATOR.compare(finding1, finding2);
		}
	}
}
