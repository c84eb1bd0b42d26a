package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.collections.Pair;

/**
 * A partition together with the uniform path of an element, as used in keys of partitioned
 * indexes.
 */
public class PartitionAndPath implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The partition. */
	private final String partition;

	/** The uniform path. */
	private final String uniformPath;

	/** Constructor. */
	public PartitionAndPath(String partition, String uniformPath) {
		this.partition = partition;
		this.uniformPath = uniformPath;
	}

	/** Constructor from a pair of partition and uniform path. */
	public PartitionAndPath(Pair<String, String> partitionAndPath) {
		this(partitionAndPath.getFirst(), partitionAndPath.getSecond());
	}

	/** Returns the partition. */
	public String getPartition() {
		return partition;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the key of this element in a partitioned index. */
	public String toKey() {
		// Example: partition "u1" and path "src/A" give "u1#!#src/A".
		return PartitionIndexBase.makeKey(partition, uniformPath);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof PartitionAndPath)) {
			return false;
		}
		PartitionAndPath that = (PartitionAndPath) other;
		// Null fields are allowed here and compare equal to each other.
		return Objects.equals(partition, that.partition) && Objects.equals(uniformPath, that.uniformPath);
	}

	@Override
	public int hashCode() {
		return Objects.hash(partition, uniformPath);
	}

	@Override
	public String toString() {
		// The text is the index key, so two equal objects print the same.
		return toKey();
	}
}
