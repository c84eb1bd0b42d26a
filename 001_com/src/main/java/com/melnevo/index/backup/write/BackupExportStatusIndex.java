/*
 * Persists BackupExportStatus values by serialization in a global index named backup-export-status
 * with compressed storage; BackupExportTrigger names this class as the index its status is kept
 * in.
 */
package com.melnevo.index.backup.write;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** A global index containing the backup export status. */
@Index(name = BackupExportStatusIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class BackupExportStatusIndex extends SerializationBasedValueIndexBase<BackupExportStatus>
		implements IGlobalIndex {

	/** This index's name. */
	public static final String INDEX_NAME = "backup-export-status";

	/** Constructor. */
	public BackupExportStatusIndex(IStore store) {
		// Reads and writes go through the inherited serialization-based base.
		super(store);
	}

}
