package com.melnevo.index.notifications.findings;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index of findings notification rules. This index is global, as the rules span over multiple projects, whereas the
 * typical storage system has a project-based scope.
 */
@Index(name = FindingsNotificationRuleIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BACKUP })
public class FindingsNotificationRuleIndex extends SerializationBasedValueIndexBase<FindingsNotificationRules>
		implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "findings-notification-rules";

	/** Constructor. */
	public FindingsNotificationRuleIndex(IStore store) {
		// The store is passed to the base class unchanged; the rules are stored as serialized
		// values in a global index instead of per project.
		super(store);
	}
}
