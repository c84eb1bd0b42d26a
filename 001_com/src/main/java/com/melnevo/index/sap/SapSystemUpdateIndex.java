package com.melnevo.index.sap;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/** Stores the state (INITIATED, UPDATING, DONE, CANCELED) of SAP system updates */
@Index(name = SapSystemUpdateIndex.INDEX_NAME, options = {})
public class SapSystemUpdateIndex extends SerializationBasedValueIndexBase<SapSystemUpdate> implements IGlobalIndex {

	/** Index name. */
	public static final String INDEX_NAME = "sap-system-update-index";

	/** Generates an unique update Id */
	public static String generateUpdateId() {
		return UUID.randomUUID().toString();
	}

	/** Constructor */
	public SapSystemUpdateIndex(IStore store) {
		super(store);
	}

	/**
	 * Sets the state of the update <code>sapSystemId</code>/<code>updateId</code> to <code>INITIATED</code>.
	 * No commit time is associated to the update.
	 */
	public void setStateToInitiated(String sapSystemId, String updateId) throws StorageException {
		// This overwrites any earlier state stored under the same key, whatever that state was.
		super.setValue(makeKey(sapSystemId, updateId), SapSystemUpdate.createInitited());
	}

	/**
	 * Sets the state of the update <code>sapSystemId</code>/<code>updateId</code> to
	 * <code>UPDATING</code>.
	 * The <code>lastCommitTime</code> is assigned to the update and indicates the commit until which the content of the
	 * SAP system has been downloaded.
	 */
	public void setStateToUpdating(String sapSystemId, String updateId, Instant lastCommitTime)
			throws StorageException {
		setValue(makeKey(sapSystemId, updateId), SapSystemUpdate.createUpdating(lastCommitTime));
	}


	/**
	 * Sets the state of the update <code>sapSystemId</code>/<code>updateId</code> from <code>UPDATING</code> to
	 * <code>DONE</code>, and keeps the original commit time.
	 */
	public void setStateToDone(String sapSystemId, String updateId) throws StorageException {
		// The stored value must be in a state with a commit time, normally UPDATING. If nothing is
		// stored or the state is INITIATED or CANCELED, createDone fails.
		SapSystemUpdate sapSystemUpdate = getValue(makeKey(sapSystemId, updateId));
		super.setValue(makeKey(sapSystemId, updateId), SapSystemUpdate.createDone(sapSystemUpdate));
	}

	/**
	 * Store the state for <code>sapSystemId</code>/<code>updateId</code> as <code>CANCELED</code>.
	 */
	public void setStateToCanceled(String sapSystemId, String updateId) throws StorageException {
		super.setValue(makeKey(sapSystemId, updateId), SapSystemUpdate.createCanceled());
	}

	/** Determines the id of the current <code>INITIATED</code> update of <code>sapSystemId</code>. */
	public Optional<String> getUpdateId(String sapSystemId) throws StorageException {
		// The prefix "sapSystemId:" selects every update of this system. A system ID that itself
		// contains ':' could also match the keys of another system whose ID starts with it.
		List<String> initiatedKeys = getEntriesStartingWith(makeKey(sapSystemId, ""))
				.filter((key, update) -> update.getState() == SapSystemUpdate.State.INITIATED).getFirstList();
		if (initiatedKeys.isEmpty()) {
			return Optional.empty();
		} else {
			// Only one update per system may be INITIATED at a time. A second INITIATED entry
			// under the same system fails this assertion rather than being chosen arbitrarily.
			CCSMAssert.isTrue(initiatedKeys.size() == 1, "Exactly one initiated update entry must exist.");
			return Optional.of(extractUpdateId(initiatedKeys.get(0)));
		}

	}

	/** Returns the update for <code>sapSystemId</code>/<code>updateId</code>. */
	public Optional<SapSystemUpdate> getUpdateState(String sapSystemId, String updateId) throws StorageException {
		return Optional.ofNullable(getValue(makeKey(sapSystemId, updateId)));
	}

	/** Creates a key from the sapSystemId and updateId. */
	private static String makeKey(String sapSystemId, String updateId) {
		// For example, system "S1" with update "abc" gives the key "S1:abc". The UUIDs from
		// generateUpdateId contain no ':', so the last part after ':' is the update ID.
		return sapSystemId + ':' + updateId;
	}

	/** Extracts the update ID from a key. */
	private static String extractUpdateId(String key) {
		return StringUtils.getLastPart(key, ':');
	}

}
