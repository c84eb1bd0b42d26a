package com.melnevo.index.backup.read;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index for storing the status of backup imports in a global index.
 */
@Index(name = BackupImportStatusIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class BackupImportStatusIndex extends SerializationBasedValueIndexBase<BackupImportStatus>
		implements IGlobalIndex {

	/** Name of this index */
	public static final String INDEX_NAME = "backup-import-status";

	/** Constructor */
	public BackupImportStatusIndex(IStore store) {
		// The statuses are stored compressed in a global index, so they do not belong to any
		// single project.
		super(store);
	}

}
