package com.melnevo.index.blacklisting;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.index.IMountableStorageIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/**
 * Holds finding blacklist infos independent of branches. Changes are only
 * applied if they are newer than the stored entry.
 */
@org.solmerio.engine.persistence.index.Index(name = BranchAgnosticFindingBlacklistIndex.INDEX_NAME, options = {
		EStorageOption.NO_ROLLBACK, EStorageOption.COMPRESSED, EStorageOption.BACKUP, EStorageOption.MOUNTABLE })
public class BranchAgnosticFindingBlacklistIndex extends IndexBase implements IProjectIndex, IMountableStorageIndex {

	/** The name of the index */
	public static final String INDEX_NAME = "x-finding-blacklist";

	/** Constructor. */
	public BranchAgnosticFindingBlacklistIndex(IStore store) {
		// This index is not branched, so one entry per finding ID is shared by all branches.
		super(store);
	}

	/** Set the blacklist info of the given finding if newer */
	public void setIfNewer(FindingBlacklistInfo blacklistInfo) throws StorageException {
		// Entries are keyed by finding ID, so a later write for the same finding replaces the
		// earlier one.
		FindingBlacklistInfo existingBlacklist = getExistingBlacklistInfo(blacklistInfo.getFindingId());
		// Only a strictly newer timestamp wins. An equal timestamp keeps the stored entry, so
		// replaying the same event twice is harmless.
		if (existingBlacklist == null || existingBlacklist.getTimestamp() < blacklistInfo.getTimestamp()) {
			store.putWithString(blacklistInfo.getFindingId(), StorageUtils.serialize(blacklistInfo));
		}
	}

	/** Remove the blacklist info of the given finding if newer */
	public void removeIfNewer(String findingId, long deletionTimestamp) throws StorageException {
		FindingBlacklistInfo existingBlacklist = getExistingBlacklistInfo(findingId);
		// A removal is applied only if it is newer than the stored entry. This keeps an older
		// deletion from one branch from erasing a newer blacklisting made on another branch.
		if (existingBlacklist == null || existingBlacklist.getTimestamp() < deletionTimestamp) {
			store.removeWithString(findingId);
		}
	}

	/** Get the blacklist info for the given finding if present */
	public FindingBlacklistInfo getExistingBlacklistInfo(String findingId) throws StorageException {
		byte[] serializedBlacklistInfo = store.getWithString(findingId);
		// A missing key is passed straight to deserialization, and callers above treat a null
		// result as "no entry".
		return StorageUtils.deserialize(serializedBlacklistInfo);
	}

	/** Get the blacklist infos for the given findings if present. */
	public List<FindingBlacklistInfo> getExistingBlacklistInfos(List<String> findingIds) throws StorageException {
		List<byte[]> serializedBlacklistInfo = store.getWithStrings(findingIds);
		// Findings without an entry may be absent from the returned list, so its size and order
		// need not match the requested IDs.
		return StorageUtils.deserializeValues(serializedBlacklistInfo);
	}

	/** Obtains a lock on the underlying store. */
	public Lock obtainStoreLock(String suffix) {
		return store.obtainLock(suffix);
	}
}
