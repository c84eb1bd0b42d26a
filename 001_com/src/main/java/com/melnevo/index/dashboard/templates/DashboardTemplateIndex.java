/*
 * Declares the global index that holds dashboard template descriptors, stored compressed and
 * included in backups, with storage and serialization of values left to the generic value-index
 * base class working on the given store.
 */
package com.melnevo.index.dashboard.templates;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index for storing {@link DashboardTemplateDescriptor}s.
 */
@Index(name = DashboardTemplateIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP})
public class DashboardTemplateIndex extends SerializationBasedValueIndexBase<DashboardTemplateDescriptor>
		implements IGlobalIndex {

	// The annotation on the class refers to this constant, so the registered index name and this
	// value always agree.
	public static final String INDEX_NAME = "dashboard-templates";

	/**
	 * Constructor.
	 */
	public DashboardTemplateIndex(IStore store) {
		super(store);
	}
}
