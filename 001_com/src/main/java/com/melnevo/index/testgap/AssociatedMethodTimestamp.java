package com.melnevo.index.testgap;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Associated method timestamp. */
public class AssociatedMethodTimestamp {

	/** Timestamp. */
	private final long timestamp;

	/** The partition the method is within. */
	private final String partition;

	/** Path of the executed method. */
	private final String uniformPath;

	/** Region of the method in its file. */
	private final OffsetBasedRegion region;

	/** Constructor */
	public AssociatedMethodTimestamp(String partition, String uniformPath, int associatedRegionStart,
			int associatedRegionEnd, long timestamp) {
		this.partition = partition;
		this.timestamp = timestamp;
		// The region is built from its start and end offsets, and the copy methods rebuild it the
		// same way.
		this.region = new OffsetBasedRegion(associatedRegionStart, associatedRegionEnd);
		this.uniformPath = uniformPath;
	}

	/** Returns a copy of this instance with a different path and region. */
	public AssociatedMethodTimestamp withAssociatedMethod(AssociatedMethodInfo associatedMethodInfo) {
		// Keeps partition and timestamp, but takes the path and region from the given info.
		return new AssociatedMethodTimestamp(this.partition, associatedMethodInfo.getUniformPath(),
				associatedMethodInfo.getAssociatedRegion().getStart(),
				associatedMethodInfo.getAssociatedRegion().getEnd(), this.timestamp);
	}

	/** Returns a copy of this instance with a different timestamp. */
	public AssociatedMethodTimestamp withTimestamp(Long timestamp) {
		// The boxed timestamp is unboxed here, so a null argument throws a NullPointerException.
		return new AssociatedMethodTimestamp(this.partition, this.uniformPath, this.region.getStart(),
				this.region.getEnd(), timestamp);
	}

	/** Returns the method timestamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the path to the method. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the partition. */
	public String getPartition() {
		return partition;
	}

	/** Returns the region. */
	public OffsetBasedRegion getAssociatedRegion() {
		return region;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return String.format("[partition: %s, path: %s, region: %s, timestamp: %d]", partition, uniformPath, region,
				timestamp);
	}

}
