package org.solmerio.engine.service.index;

import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Global index of the summaries of the logs of service calls that belong to no project. */
@Index(name = ServiceLogIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class ServiceLogIndex extends LogIndexBase<ShortLogEntryBase> implements IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "service-log";

	/** Constructor. */
	public ServiceLogIndex(IStore store) {
		// All behaviour comes from LogIndexBase. This class only fixes the entry type and the
		// global index name "service-log".
		super(store);
	}
}
