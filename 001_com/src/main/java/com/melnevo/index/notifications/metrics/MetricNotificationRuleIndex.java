package com.melnevo.index.notifications.metrics;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index of metric notification rules. This index is global, across all users and projects
 */
@Index(name = MetricNotificationRuleIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class MetricNotificationRuleIndex extends SerializationBasedValueIndexBase<MetricNotificationRules>
		implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "metric-notification-rules";

	/** Constructor. */
	public MetricNotificationRuleIndex(IStore store) {
		// A global index across all users and projects; the rules are stored compressed and are
		// included in backups.
		super(store);
	}
}
