package com.melnevo.index.external.status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index which stores the status of external analysis uploads on Melnevo commits.
 */
@Index(name = ExternalAnalysisStatusIndex.NAME, options = {EStorageOption.COMPRESSED})
public class ExternalAnalysisStatusIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Maximum message length. */
	private static final int MAX_MESSAGE_LENGTH = 100;

	/** Index name. */
	public static final String NAME = "external-analysis-status";

	/** Prefix for keys for short summaries. */
	private static final byte[] SHORT_INFO_KEY_PREFIX = new byte[] {2};

	/** Prefix for keys for detailed summaries. */
	private static final byte[] DETAILED_STATUS_KEY_PREFIX = new byte[] {3};

	/** Constructor. */
	public ExternalAnalysisStatusIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return NAME;
	}

	/** Returns the partition infos with their upload counts and error counts. */
	public List<ExternalAnalysisPartitionInfo> getPartitionInfos() throws StorageException {
		CounterSet<String> partitionCounts = new CounterSet<>();
		CounterSet<String> partitionErrorCounts = new CounterSet<>();
		store.scan(SHORT_INFO_KEY_PREFIX, (key, value) -> {
			// Short info keys look like prefix, partition, separator, commit; the part before the
			// first separator is the prefix byte followed by the partition name.
			byte[] prefix = ByteArrayUtils.split(key, CommitDescriptor.SEPARATOR, 2).get(0);
			String partition = StringUtils.bytesToString(Arrays.copyOfRange(prefix, SHORT_INFO_KEY_PREFIX.length,
					prefix.length));
			// Counted before deserializing, so an unreadable value still counts as an upload but
			// never as an error.
			partitionCounts.inc(partition);
			try {
				ExternalAnalysisShortStatusInfo shortInfo = (ExternalAnalysisShortStatusInfo) StorageUtils.deserialize(value);
				if (shortInfo.hasErrors()) {
					partitionErrorCounts.inc(partition);
				}
			} catch (StorageException e) {
				LOGGER.warn("Could not determine counts for external analysis partition", e);
			}
		});
		// Partitions without errors get a count of 0 from the error counter set.
		return CollectionUtils.map(partitionCounts.toMap().entrySet(),
				entry -> new ExternalAnalysisPartitionInfo(entry.getKey(), entry.getValue(),
						partitionErrorCounts.getValue(entry.getKey())));
	}

	/**
	 * Retrieves the commits which have uploads in the partition with corresponding short status information.
	 */
	public PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> getCommitsForPartition(String partition)
			throws StorageException {
		PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> result = new PairList<>();
		byte[] prefix =
				ByteArrayUtils.concat(SHORT_INFO_KEY_PREFIX, StringUtils.stringToBytes(partition),
						CommitDescriptor.SEPARATOR);
		// Exceptions in the scan callback are collected and rethrown after the scan, since the
		// plain callback cannot throw StorageException.
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				// Everything after the first separator is the timestamp-branch commit key;
				// splitting into at most 2 parts keeps separators inside it.
				byte[] commitPart = ByteArrayUtils.split(key, CommitDescriptor.SEPARATOR, 2).get(1);
				result.add(CommitDescriptor.fromTimestampBranchKey(commitPart), StorageUtils.deserialize(value));
			}
		};
		store.scan(prefix, callback);
		callback.throwCaughtException();
		return result;
	}

	/** Retrieves the detailed status for the given commit. */
	public ExternalAnalysisStatusInfo getStatus(CommitDescriptor commit) throws StorageException {
		// Returns whatever StorageUtils gives for a missing key; callers here check the result for
		// null.
		return StorageUtils.deserialize(store.get(makeDetailedStatusKey(commit)));
	}

	/** Creates a key for the detailed status index. */
	private static byte[] makeDetailedStatusKey(CommitDescriptor commit) {
		// Detailed keys sort by branch first and then timestamp, which makes the per-branch range
		// scan in performRollback possible.
		return ByteArrayUtils.concat(DETAILED_STATUS_KEY_PREFIX, commit.toBranchTimestampKeyWithSeparator());
	}

	/** Creates a key for the short info index. */
	private static byte[] makeShortInfoKey(CommitDescriptor commit, String partition) {
		// Short keys sort by partition, so one prefix scan finds all commits of a partition.
		return ByteArrayUtils.concat(SHORT_INFO_KEY_PREFIX, StringUtils.stringToBytes(partition),
				CommitDescriptor.SEPARATOR, commit.toTimestampBranchKey());
	}

	/** Adds the entry to the store. Replaces existing entries. */
	public void updateStatus(ExternalAnalysisStatusInfo status) throws StorageException {
		// Partitions dropped since the last update would otherwise keep stale short infos.
		ExternalAnalysisStatusInfo oldStatus = getStatus(status.getCommit());
		if (oldStatus != null) {
			Set<String> missingPartitions =
					CollectionUtils.differenceSet(oldStatus.getPartitions(), status.getPartitions());
			if (!missingPartitions.isEmpty()) {
				// remove short infos of partitions that are no longer part of the status
				store.remove(CollectionUtils.map(missingPartitions,
						partition -> makeShortInfoKey(status.getCommit(), partition)));
			}
		}

		PairList<byte[], byte[]> keysValues = new PairList<>();
		keysValues.add(makeDetailedStatusKey(status.getCommit()), StorageUtils.serialize(status));
		// One short info is serialized once and stored under every partition of the status.
		byte[] shortInfo = StorageUtils.serialize(deriveShortInfo(status));
		for (String partition : status.getPartitions()) {
			keysValues.add(makeShortInfoKey(status.getCommit(), partition), shortInfo);
		}
		store.put(keysValues);
	}

	/**
	 * Removes all status info.
	 */
	public void removeStatus(ExternalAnalysisStatusInfo status) throws StorageException {
		store.remove(determineKeysToDeleteForStatus(status));
	}

	/** Returns the short info keys of all partitions and the detailed status key of the given status. */
	private static List<byte[]> determineKeysToDeleteForStatus(ExternalAnalysisStatusInfo status) {
		List<byte[]> keys = CollectionUtils.map(status.getPartitions(),
				partition -> makeShortInfoKey(status.getCommit(), partition));
		keys.add(makeDetailedStatusKey(status.getCommit()));
		return keys;
	}

	/**
	 * Derives a compact view from the detailed status.
	 */
	private static ExternalAnalysisShortStatusInfo deriveShortInfo(ExternalAnalysisStatusInfo status) {
		boolean hasErrors = false;
		EExternalAnalysisProcessingStatus latestStatus = null;

		for (ExternalAnalysisProcessingStepInfo step : status.getProcessingSteps()) {
			// Any failed step marks errors, even if later steps succeed; the latest status is the
			// last step's, or null with no steps.
			hasErrors = hasErrors || !step.isSuccessful();
			latestStatus = step.getStatus();
		}
		String message = status.getMessage();
		// For example a 150 character message becomes the first 97 characters plus "...", 100 in
		// total.
		if (message.length() > MAX_MESSAGE_LENGTH) {
			message = message.substring(0, MAX_MESSAGE_LENGTH - 3) + "...";
		}
		return new ExternalAnalysisShortStatusInfo(hasErrors, message, latestStatus, status.isUpload());
	}

	/**
	 * Removes all entries of commits which were imported after the given timestamp.
	 */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		List<byte[]> statusKeysToDelete = new ArrayList<>();
		for (Map.Entry<String, Long> entry : timestampByBranch.entrySet()) {
			// Range starts one past the kept timestamp, so the commit at exactly that timestamp
			// survives.
			byte[] beginKey = makeDetailedStatusKey(new CommitDescriptor(entry.getKey(), entry.getValue() + 1));
			byte[] endKey = makeDetailedStatusKey(new CommitDescriptor(entry.getKey(), Long.MAX_VALUE));
			store.scanKeys(beginKey, endKey, (key, value) -> statusKeysToDelete.add(key));
		}
		List<byte[]> keysToDelete = new ArrayList<>();
		// Keys are read first so the partitions of each status are known for deleting its short
		// infos.
		for (byte[] rawStatus : store.get(statusKeysToDelete)) {
			ExternalAnalysisStatusInfo statusInfo = StorageUtils.deserialize(rawStatus);

			// failed uploads that are stored or uploaded but not yet integrated are kept
			if (!ExternalAnalysisStatusIndexUtils.isFailedAndStoredOrUploadedStatusInfo(statusInfo)) {
				keysToDelete.addAll(determineKeysToDeleteForStatus(statusInfo));
			}
		}
		store.remove(keysToDelete);
	}
}
