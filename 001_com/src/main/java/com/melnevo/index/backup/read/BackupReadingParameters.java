/*
 * Holds, unchanged after construction, the import options together with the index layer,
 * specification loader, temporary data directory and lock provider that backup reading needs.
 * BackupImportTrigger builds one instance per run from its own fields and passes it to each
 * BackupReader.importBackupData call, so every import URI in that run shares the same options and
 * resources.
 */
package com.melnevo.index.backup.read;

import java.io.File;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.distribution.ILockProvider;

/**
 * Parameters for backup reading.
 */
public class BackupReadingParameters {

	private final IndexLayer indexLayer;
	private final SpecificationLoader specificationLoader;
	private final BackupImportOptions backupImportOptions;
	/**
	 * Comes from the trigger's temporary directory and is used for data sources while a backup is
	 * read.
	 */
	private final File tempDataStorageDirectory;
	private final ILockProvider lockProvider;

	/** Constructor. */
	public BackupReadingParameters(BackupImportOptions backupImportOptions, IndexLayer indexLayer,
			SpecificationLoader specificationLoader, File tempDataStorageDirectory,
			ILockProvider lockProvider) {
		this.backupImportOptions = backupImportOptions;
		this.indexLayer = indexLayer;
		this.specificationLoader = specificationLoader;
		this.tempDataStorageDirectory = tempDataStorageDirectory;
		this.lockProvider = lockProvider;
	}

	/** Returns the index layer. */
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/** Returns the Backup import options. */
	public BackupImportOptions getBackupImportOptions() {
		return backupImportOptions;
	}

	/** Returns the temporary directory for data sources. */
	public File getTempDataStorageDirectory() {
		return tempDataStorageDirectory;
	}

	/** Returns the specification loader. */
	public SpecificationLoader getSpecificationLoader() {
		return specificationLoader;
	}

	/** Returns the lock provider. */
	public ILockProvider getLockProvider() {
		return lockProvider;
	}

}
