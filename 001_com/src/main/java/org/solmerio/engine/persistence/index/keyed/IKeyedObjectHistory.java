package org.solmerio.engine.persistence.index.keyed;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * History of keyed objects: each object may have several versions over time.
 */
public interface IKeyedObjectHistory {

	/** Returns the newest version of each object not newer than the timestamp. */
	Collection<? extends IKeyedObject> getObjectsAt(long timestamp) throws StorageException;

	/** Returns the distinct timestamps of versions in the range (inclusive), ascending. */
	List<Long> getChangeTimestamps(long start, long end) throws StorageException;
}
