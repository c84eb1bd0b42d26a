package org.solmerio.engine.index.run.worker;

import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Global index of the status of the workers of the nodes, by worker ID. */
@Index(name = WorkerIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class WorkerIndex extends SerializationBasedValueIndexBase<WorkerClusterStatus> implements IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "workers";

	/** Constructor. */
	public WorkerIndex(IStore store) {
		super(store);
	}

	/** Returns access to the stored worker status. */
	public WorkerClusterStatusAccess getWorkerClusterStatusAccess() {
		// A new access object is created on each call; it reads and writes the enclosing index.
		return new WorkerClusterStatusAccess();
	}

	/** Access to the status of the workers. */
	public class WorkerClusterStatusAccess {

		/** Returns the status of all workers. */
		public List<WorkerClusterStatus> listAll() throws StorageException {
			// Returns one status per worker ID that has stored one, in the index's order.
			return getAllEntries().extractSecondList();
		}

		/** Stores the status of a worker. */
		public void update(WorkerClusterStatus status) throws StorageException {
			// The worker ID is the key, so a node's newer status replaces its older one.
			setValue(status.getWorkerId(), status);
		}
	}
}
