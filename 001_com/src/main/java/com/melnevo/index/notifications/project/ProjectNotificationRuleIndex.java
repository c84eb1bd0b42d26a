/*
 * Declares the global index named "project-notification-rules", which holds
 * ProjectNotificationRules values through the serialization-based base class and is stored
 * compressed and included in backups.
 */
package com.melnevo.index.notifications.project;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index that stores the project notification rules.
 */
@Index(name = ProjectNotificationRuleIndex.INDEX_NAME,
		options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class ProjectNotificationRuleIndex extends SerializationBasedValueIndexBase<ProjectNotificationRules>
		implements IGlobalIndex {

	/** Default index name. */
	public static final String INDEX_NAME = "project-notification-rules";

	/** Constructor. */
	public ProjectNotificationRuleIndex(IStore store) {
		// The store is only handed to the base class.
		super(store);
	}
}
