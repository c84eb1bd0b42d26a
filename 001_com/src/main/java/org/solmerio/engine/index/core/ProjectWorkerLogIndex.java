package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the summaries of the logs of the triggers of a project. */
@Index(name = ProjectWorkerLogIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class ProjectWorkerLogIndex extends LogIndexBase<ShortWorkerLog> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "worker-log";

	/** Constructor. */
	public ProjectWorkerLogIndex(IStore store) {
		// Same index name as the global WorkerLogIndex; this one implements IProjectIndex, the
		// other IGlobalIndex.
		super(store);
	}
}
