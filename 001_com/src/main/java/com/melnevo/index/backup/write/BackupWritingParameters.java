package com.melnevo.index.backup.write;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.distribution.ILockProvider;

/**
 * This class contains all necessary parameters for a {@link BackupWriter}
 */
public class BackupWritingParameters {

	/** Contains the export configuration. */
	private final BackupExportOptions backupExportOptions;

	/** Used for generating global/project storage systems. */
	private final IndexLayer indexLayer;

	/** Used to check project locks for anything that may write to project stores. */
	private final ILockProvider lockProvider;

	/**
	 * No argument is checked. Options and the index layer are used on every backup, and the lock
	 * provider for each included project, so all three must be non-null.
	 */
	public BackupWritingParameters(BackupExportOptions backupExportOptions,
			IndexLayer indexLayer, ILockProvider lockProvider) {
		this.backupExportOptions = backupExportOptions;
		this.indexLayer = indexLayer;
		this.lockProvider = lockProvider;
	}

	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	public BackupExportOptions getBackupExportOptions() {
		return backupExportOptions;
	}

	public ILockProvider getLockProvider() {
		return lockProvider;
	}
}
