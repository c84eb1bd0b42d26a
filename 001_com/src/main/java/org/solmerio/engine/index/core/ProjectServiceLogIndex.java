package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the summaries of the logs of service calls for a project. */
@Index(name = ProjectServiceLogIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class ProjectServiceLogIndex extends LogIndexBase<ShortLogEntryBase> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "service-log";

	/** Constructor. */
	public ProjectServiceLogIndex(IStore store) {
		// Key layout, ordering and level filtering come from LogIndexBase; this class only fixes
		// the name and the storage options, including NO_ROLLBACK.
		super(store);
	}
}
