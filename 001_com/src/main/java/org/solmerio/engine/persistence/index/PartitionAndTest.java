package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.Objects;

/**
 * A partition together with the uniform path of a test.
 */
public class PartitionAndTest implements Serializable, Comparable<PartitionAndTest> {

	private static final long serialVersionUID = 1L;

	/** The partition. */
	private final String partition;

	/** The uniform path of the test. */
	private final String uniformPath;

	/** Constructor. */
	public PartitionAndTest(String partition, String uniformPath) {
		this.partition = partition;
		this.uniformPath = uniformPath;
	}

	/** Creates the object for the test with the given ID (its uniform path) in the partition. */
	public static PartitionAndTest createFromTestId(String partition, String testId) {
		// The test ID is used unchanged as the uniform path.
		return new PartitionAndTest(partition, testId);
	}

	/** Returns the partition. */
	public String getPartition() {
		return partition;
	}

	/** Returns the uniform path of the test. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Orders by partition, then by uniform path. */
	@Override
	public int compareTo(PartitionAndTest other) {
		// Both fields must be non-null for ordering, although equals and hashCode accept null.
		int result = partition.compareTo(other.partition);
		if (result != 0) {
			return result;
		}
		return uniformPath.compareTo(other.uniformPath);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof PartitionAndTest)) {
			return false;
		}
		PartitionAndTest that = (PartitionAndTest) other;
		return Objects.equals(partition, that.partition) && Objects.equals(uniformPath, that.uniformPath);
	}

	@Override
	public int hashCode() {
		return Objects.hash(partition, uniformPath);
	}

	@Override
	public String toString() {
		// Same text as the key of this test in a partitioned index.
		return PartitionIndexBase.makeKey(partition, uniformPath);
	}
}
