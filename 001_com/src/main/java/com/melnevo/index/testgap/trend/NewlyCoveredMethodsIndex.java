package com.melnevo.index.testgap.trend;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.utils.StringPoolDeserializer;
import com.melnevo.index.utils.StringPoolSerializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import javax.annotation.Nonnull;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Index that stores, for each commit, the methods newly covered by tests,
 * grouped by partition.
 */
@Index(name = NewlyCoveredMethodsIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class NewlyCoveredMethodsIndex extends IndexBase implements IRollbackableIndex, IProjectIndex {

	/** Name of the index */
	public static final String INDEX_NAME = "newly-covered-methods";

	/** Constructor. */
	public NewlyCoveredMethodsIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores new methods that have been covered by tests. This adds a new entry into
	 * this index for the given commit or adds new locations to the existing entry
	 * (in case the commit has already been parsed). Existing method locations are
	 * not removed.
	 */
	@VisibleForTesting
	void storeMethodsAsNewlyCovered(CommitDescriptor commit, String partition, List<MethodLocation> newlyCoveredMethods)
			throws StorageException {
		storeMethodsAsNewlyCovered(commit, Collections.singletonMap(partition, newlyCoveredMethods));
	}

	/**
	 * Stores new methods that have been covered by tests. This adds a new entry into
	 * this index for the given commit or adds new locations to the existing entry
	 * (in case the commit has already been parsed). Existing method locations are
	 * not removed.
	 */
	public void storeMethodsAsNewlyCovered(CommitDescriptor commit,
			Map<String, List<MethodLocation>> newlyCoveredMethodsByPartition) throws StorageException {
		// The lock is keyed by the commit's string form, so concurrent stores for the same commit
		// serialize their read-modify-write and neither overwrites the other's additions.
		Lock lock = store.obtainLock(commit.toString());
		try {
			lock.lock();
			// A missing entry deserializes to an empty map, so the first store for a commit and
			// later stores take the same path. Merging into the old value means locations are only
			// ever added, never removed.
			SetMap<String, MethodLocation> originalValue = deserialize(store.get(commit.toBranchTimestampKey()));
			for (Map.Entry<String, List<MethodLocation>> entry : newlyCoveredMethodsByPartition.entrySet()) {
				for (MethodLocation location : entry.getValue()) {
					originalValue.add(entry.getKey(), location);
				}
			}
			// The whole merged map is rewritten under the same key, so the cost of each store
			// grows with everything stored for that commit so far.
			store.put(commit.toBranchTimestampKey(), serialize(originalValue));
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns a set of newly covered methods (given as the path of the file
	 * together with the region of the method) for the given branch and timestamp.
	 * It's not an error to query this for commits this method has not been called
	 * before with - in these cases we'll return an empty set.
	 */
	public @Nonnull Set<MethodLocation> getNewlyCoveredMethodLocations(CommitDescriptor commit, List<String> partitions)
			throws StorageException {
		// An unknown commit yields an empty map, and a partition that is not present adds nothing,
		// so the result is empty rather than an error. A location in several requested partitions
		// appears once because the result is a set.
		SetMap<String, MethodLocation> result = deserialize(store.get(commit.toBranchTimestampKey()));
		Set<MethodLocation> locations = new HashSet<>();
		for (String partition : partitions) {
			locations.addAll(result.getCollectionOrEmpty(partition));
		}
		return locations;
	}

	/**
	 * Implementation of {@link IRollbackableIndex#performRollback(Map)}.
	 */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		ArrayList<byte[]> toDelete = new ArrayList<>();
		for (Map.Entry<String, Long> branchAndTimestamp : timestampByBranch.entrySet()) {
			String branch = branchAndTimestamp.getKey();
			long timestamp = branchAndTimestamp.getValue();

			// The scan starts one millisecond after the rollback timestamp, so the commit at that
			// timestamp is kept and only later commits on the branch are removed.
			byte[] beginKey = new CommitDescriptor(branch, timestamp + 1).toBranchTimestampKey();
			KeyCollectingCallback callback = new KeyCollectingCallback(toDelete);
			byte[] endKey = CommitDescriptor.latestOnBranch(branch).toBranchTimestampKey();
			store.scanKeys(beginKey, endKey, callback);
		}
		// Keys from all branches are gathered first and removed in one call after every scan has
		// finished.
		store.remove(toDelete);
	}

	/** Returns all keys in the store. */
	@VisibleForTesting
	List<CommitDescriptor> getAllKeys() throws StorageException {
		List<CommitDescriptor> result = new ArrayList<>();
		// An empty prefix matches every key, so this lists every commit stored in the index.
		store.scanKeys("", (key, value) -> {
			result.add(CommitDescriptor.fromBranchTimestampKey(key));
		});
		return result;
	}

	/** Serializes the given set of method locations. */
	private static byte[] serialize(SetMap<String, MethodLocation> partitionToMethodLocations) {
		StringPoolSerializer serializer = new MethodLocationSerializer(partitionToMethodLocations);

		// Every partition name and uniform path is registered in the string pool before
		// serializing, so writeString can refer to pooled entries.
		for (String partition : partitionToMethodLocations.getKeys()) {
			serializer.addString(partition);
			partitionToMethodLocations.getCollectionOrEmpty(partition)
					.forEach(methodLocation -> serializer.addString(methodLocation.getUniformPath()));
		}

		return serializer.serialize();
	}

	/** Deserializes the given set of method locations. */
	private static SetMap<String, MethodLocation> deserialize(byte[] data) {
		SetMap<String, MethodLocation> result = new SetMap<>();
		if (data == null) {
			return result;
		}
		new MethodLocationDeserializer(result).deserialize(data);
		return result;
	}

	/** Serializer for a {@link NewlyCoveredMethodsIndex}. */
	private static class MethodLocationSerializer extends StringPoolSerializer {

		/** The data to serialize. */
		private final SetMap<String, MethodLocation> partitionToMethodLocations;

		/** Constructor. */
		private MethodLocationSerializer(SetMap<String, MethodLocation> partitionToMethodLocations) {
			this.partitionToMethodLocations = partitionToMethodLocations;
		}

		/** {@inheritDoc} */
		@Override
		protected void serializeData(DataOutputStream dos) throws IOException {
			// Inverting to location-to-partitions writes each location's path and region once,
			// followed by all its partitions, instead of repeating the location per partition.
			SetMap<MethodLocation, String> methodLocationToPartitions = partitionToMethodLocations.invert();

			// The count comes first because the deserializer reads exactly this many location
			// records. Each record is path, region start, region end, partition count, then the
			// partition names.
			dos.writeInt(methodLocationToPartitions.getKeys().size());
			for (Map.Entry<MethodLocation, Set<String>> entry : methodLocationToPartitions) {
				MethodLocation methodLocation = entry.getKey();
				writeString(methodLocation.getUniformPath(), dos);
				dos.writeInt(methodLocation.getRegion().getStart());
				dos.writeInt(methodLocation.getRegion().getEnd());

				Set<String> partitions = entry.getValue();
				dos.writeInt(partitions.size());
				for (String partition : partitions) {
					writeString(partition, dos);
				}
			}
		}
	}

	/** Deserializer for a {@link NewlyCoveredMethodsIndex}. */
	private static class MethodLocationDeserializer extends StringPoolDeserializer {

		/** The result set. */
		private final SetMap<String, MethodLocation> result;

		/** Constructor. */
		private MethodLocationDeserializer(SetMap<String, MethodLocation> result) {
			this.result = result;
		}

		/** {@inheritDoc} */
		@Override
		protected void deserializeData(DataInputStream din) throws IOException {
			int locationCount = din.readInt();

			for (int i = 0; i < locationCount; i++) {
				// Java evaluates arguments left to right, so the first readInt is the region start
				// and the second the end, matching the order written by serializeData.
				MethodLocation methodLocation = new MethodLocation(readString(din),
						new OffsetBasedRegion(din.readInt(), din.readInt()));

				int partitionCount = din.readInt();
				for (int partitionIndex = 0; partitionIndex < partitionCount; partitionIndex++) {
					// Each partition read re-adds the same location, which rebuilds the
					// partition-to-locations map that was inverted for writing.
					result.add(readString(din), methodLocation);
				}
			}
		}
	}

}
