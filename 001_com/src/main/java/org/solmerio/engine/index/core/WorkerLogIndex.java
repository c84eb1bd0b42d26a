package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Global index of the summaries of the logs of triggers that belong to no project. */
@Index(name = WorkerLogIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class WorkerLogIndex extends LogIndexBase<ShortWorkerLog> implements IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "worker-log";

	/** Constructor. */
	public WorkerLogIndex(IStore store) {
		super(store);
	}
}
