package org.solmerio.engine.persistence.rollback;

import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index that keeps data per commit in a way a plain rollback of branched stores does not cover,
 * and thus removes data newer than a timestamp itself.
 */
public interface IRollbackableIndex {

	/**
	 * Removes all data of commits newer than the given timestamp of their branch, for each
	 * branch in the map.
	 */
	void performRollback(Map<String, Long> timestampByBranch) throws StorageException;
}
