package com.melnevo.index.audit.analysis.xclones;

import java.util.List;

import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Stores results of the external cross clone detection, keyed by clone class ID or, in case of the
 * {@link #STATUS_KEY}, the current status of computation.
 */
@Index(name = ExternalXCloneIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK, EStorageOption.COMPRESSED })
public class ExternalXCloneIndex extends IndexBase implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "ext-x-clones";

	// This key is stored as a string, while clone classes are stored under keys that start with
	// the 'c' byte prefix. A prefix scan or removeByPrefix on CLONE_KEY_PREFIX therefore only
	// reaches the status entry if the encoded string key begins with 'c'.
	private static final String STATUS_KEY = "status";

	/** Key prefix of stored clone classes (the byte of 'c'). */
	private static final byte[] CLONE_KEY_PREFIX = { 'c' };

	/** Constructor. */
	public ExternalXCloneIndex(IStore store) {
		super(store);
	}

	/** Returns current status on clone detection. */
	public ExternalXCloneStatus getStatus() throws StorageException {
		byte[] value = store.getWithString(STATUS_KEY);
		if (value == null) {
			// When no status has been stored yet, a fresh default status is returned instead of
			// null; it is not saved.
			return new ExternalXCloneStatus("No detection scheduled");
		}
		return StorageUtils.deserialize(value);
	}

	/** Sets a new status. */
	public void updateStatus(ExternalXCloneStatus status) throws StorageException {
		store.putWithString(STATUS_KEY, StorageUtils.serialize(status));
	}

	/** Adds a clone class. */
	public void addCloneClass(ExternalXCloneClass cloneClass) throws StorageException {
		// The key is derived from the clone class ID alone, so adding a second class with the same
		// ID overwrites the first one.
		store.put(makeCloneKey(cloneClass.getId()), StorageUtils.serialize(cloneClass));
	}

	/** Returns all clone classes. */
	public List<ExternalXCloneClass> getAllCloneClasses() throws StorageException {
		ResultListCallback<ExternalXCloneClass> callback = new ResultListCallback<>();
		store.scan(CLONE_KEY_PREFIX, callback);
		return callback.getResultOrThrowException();
	}

	// The key is 'c' followed by the byte form of the ID, which keeps every clone class under one
	// scannable prefix.
	private static byte[] makeCloneKey(int id) {
		return ByteArrayUtils.concat(CLONE_KEY_PREFIX, ByteArrayUtils.intToByteArray(id));
	}

	/** Clears all clones found so far. */
	public void clearClones() throws StorageException {
		store.removeByPrefix(CLONE_KEY_PREFIX);
	}

}
