package com.melnevo.index.repository.tfs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * A index with additional information on the repository, such as branches.
 */
@Index(name = "(dynamic)", options = {
		EStorageOption.COMPRESSED })
public class TfsRepositoryInfoIndex extends ProjectIndexWithDynamicNameBase implements IRollbackableIndex {

	/** The base name of all indices of this class. */
	public static final String BASE_NAME = "tfs-repository-infos";

	/** The key associated with the value holding the last scan revision. */
	private static final String LAST_SCAN_KEY = "last-scan";

	/** The key associated with the value holding the start revision. */
	private static final String START_REVISION_KEY = "start-revision";

	/** The key associated with the value holding the end revision. */
	private static final String END_REVISION_KEY = "end-revision";

	/** The key associated with the list of known branches. */
	private static final String KNOWN_BRANCHES_KEY = "branches";

	/** {@link Logger} instance. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor. */
	public TfsRepositoryInfoIndex(IStore store) {
		super(store);
	}

	/**
	 * Sets the set of known branches.
	 */
	public void setKnownBranches(Collection<String> branches) throws StorageException {
		// Branches are stored sorted, so the same set always produces the same serialized bytes.
		store.putWithString(KNOWN_BRANCHES_KEY,
				StorageUtils.serialize(new ArrayList<String>(CollectionUtils.sort(branches))));
	}

	/**
	 * Gets the set of known branches.
	 */
	public Set<String> getKnownBranches() throws StorageException {
		Set<String> result = new HashSet<>();
		// A missing key gives no stored list, and the result is then empty rather than null.
		ArrayList<String> values = StorageUtils
				.deserializeStringList(store.getWithString(KNOWN_BRANCHES_KEY));
		if (values != null) {
			result.addAll(values);
		}
		return result;
	}

	/**
	 * Returns the revision of last scan.
	 */
	public OptionalInt getLastScanRevision() throws StorageException {
		return getOptionalIntValue(LAST_SCAN_KEY);
	}

	/**
	 * Sets the revision of last scan.
	 */
	public void setLastScanRevision(int revision) throws StorageException {
		LOGGER.info("Setting last scan revision to " + revision);
		// The revision is stored as raw int bytes, and getOptionalIntValue decodes it with the
		// matching byteArrayToInt.
		store.putWithString(LAST_SCAN_KEY, ByteArrayUtils.intToByteArray(revision));
	}

	/**
	 * Sets the start revision.
	 */
	public void setStartRevision(int revision) throws StorageException {
		store.putWithString(START_REVISION_KEY, ByteArrayUtils.intToByteArray(revision));
	}

	/**
	 * Sets the end revision.
	 */
	public void setEndRevision(int revision) throws StorageException {
		store.putWithString(END_REVISION_KEY, ByteArrayUtils.intToByteArray(revision));
	}

	/**
	 * Returns the start revision.
	 */
	public OptionalInt getStartRevision() throws StorageException {
		return getOptionalIntValue(START_REVISION_KEY);
	}

	/**
	 * Returns the end revision.
	 */
	public OptionalInt getEndRevision() throws StorageException {
		return getOptionalIntValue(END_REVISION_KEY);
	}

	/** Returns the value as integer. */
	private OptionalInt getOptionalIntValue(String key) throws StorageException {
		byte[] value = store.getWithString(key);
		// An absent key means the value was never set or was cleared by a rollback, and it is
		// reported as empty.
		if (value != null) {
			return OptionalInt.of(ByteArrayUtils.byteArrayToInt(value));
		}

		return OptionalInt.empty();
	}

	/**
	 * Clears the whole store of this index.
	 */
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		LOGGER.info("Clearing TFS repository infos due to rollback");
		// The per-branch timestamps are ignored; any rollback wipes all stored infos, including
		// the last scan revision and the known branches.
		StorageUtils.clearStore(store);
	}

}
