package com.melnevo.index.fileloaders;

import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.read.BackupImportOptions;
import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.index.backup.read.BackupReader;
import com.melnevo.index.backup.read.BackupReadingParameters;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.service.fileloader.IFileLoader;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Loads Melnevo backup zip files. */
public class MelnevoBackupFileLoader implements IFileLoader {

	/** File name extension (without leading dot) to be used by files of this type. */
	public static final String EXTENSION = "zip";

	/**
	 * {@inheritDoc}
	 *
	 * The backup is imported including its global data.
	 */
	@Override
	public String loadFile(File file, IndexLayer indexLayer, SpecificationLoader specificationLoader,
			ILockProvider lockProvider) throws IOException {
		// try-with-resources closes the file stream whether the import succeeds, reports failure
		// or throws.
		try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
			// Global data is imported too, not just project data.
			BackupImportOptions backupImportOptions = new BackupImportOptions().setImportGlobalData(true);
			BackupReadingParameters parameters = new BackupReadingParameters(backupImportOptions, indexLayer,
					specificationLoader, FileSystemUtils.getTmpDir(), lockProvider);

			BackupImportStatus importStatus = BackupReader.importBackupData(inputStream, parameters);
			// A FAILURE status does not throw by itself, so it is turned into an IOException that
			// carries the status message.
			if (importStatus.getStatus() == EBackupStatus.FAILURE) {
				throw new IOException("Loading " + file + " failed: " + importStatus.getStatusMessage());
			}
		} catch (SolmeRioException e) {
			// Import errors of the SolmeRio kind are rewrapped as IOException so the loader keeps
			// its contract.
			throw new IOException("Could not import backup: " + file, e);
		}
		return "Successfully loaded: " + file;
	}

}
