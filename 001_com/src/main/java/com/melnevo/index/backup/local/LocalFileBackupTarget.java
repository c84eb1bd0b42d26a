/*
 * Resolves a backup location to a single local ZIP file and gives streams to write a new backup
 * there or read an existing one. The file is fixed in the constructor. An empty path selects a
 * temporary file, and any other path is forced to end in ".zip". Listing and deleting "backups in
 * the same location" scan the parent folder of that file for ZIPs and keep only those that the
 * given BackupLocationInfo accepts.
 */
package com.melnevo.index.backup.local;

import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.IBackupTarget;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileExtensionFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.MarkableFileInputStream;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The {@link LocalFileBackupTarget} is an {@link IBackupTarget} that uses a local file.
 */
public class LocalFileBackupTarget implements IBackupTarget {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Fixed at construction; the streams, deletion and the folder scan all work from this one
	 * file.
	 */
	private final File file;

	/** Constructor */
	public LocalFileBackupTarget(String backupPath) throws IOException {
		if (StringUtils.isEmpty(backupPath)) {
			file = IBackupTarget.getTemporaryFile();
		} else {
			file = getBackupFile(backupPath);
		}
	}

	/** Given a string containing a potential path to a backup file, returns the file. */
	private static File getBackupFile(String backupPath) {
		// The check ignores case, so "backups/nightly" becomes "backups/nightly.zip" while
		// "NIGHTLY.ZIP" stays unchanged.
		if (!backupPath.toLowerCase().endsWith(".zip")) {
			backupPath = backupPath + ".zip";
		}
		return new File(backupPath);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// The existence check comes first, so an existing backup is never overwritten and no
		// parent directories are created for a rejected call.
		if (file.exists()) {
			throw new IOException("A backup with the given path already exists.");
		}
		FileSystemUtils.ensureParentDirectoryExists(file);
		return new BufferedOutputStream(new FileOutputStream(file));
	}

	@Override
	public void deleteBackupFile() throws IOException {
		FileSystemUtils.deleteFile(file);

	}

	@Override
	public InputStream getInputStream() throws FileNotFoundException {
		// getLocalFile always returns a present Optional here, so get() cannot throw.
		return new MarkableFileInputStream(new FileInputStream(getLocalFile().get()));
	}

	@Override
	public Optional<File> getLocalFile() {
		return Optional.of(file);
	}

	/** Returns all potential backup files. */
	private File[] getBackupFiles() {
		File backupFolder = file.getAbsoluteFile().getParentFile();
		File[] zipsInFolder = backupFolder.listFiles(new FileExtensionFilter("zip"));
		// listFiles gives null when the folder is missing or unreadable; an empty array lets
		// callers loop without a null check.
		if (zipsInFolder == null) {
			return new File[0];
		}
		return zipsInFolder;
	}

	@Override
	public List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) {
		File[] zipsInFolder = getBackupFiles();
		List<BackupInfo> backupInfos = new ArrayList<>();
		for (File zipFile : zipsInFolder) {
			// The absolute path is used as the backup identifier, which
			// deleteBackupsInSameLocation later turns back into a File.
			BackupInfo backupInfo = new BackupInfo(zipFile.getAbsolutePath(), zipFile.lastModified());
			if (backupLocationInfo.isBackupsOfCurrentMelnevoInstance(backupInfo)) {
				backupInfos.add(backupInfo);
			}
		}
		return backupInfos;
	}

	@Override
	public void deleteBackupsInSameLocation(List<BackupInfo> backupInfos) {
		// Collecting into a set deletes each path only once. A failed delete is only logged, so
		// the remaining files are still tried.
		Set<String> filesToDelete = CollectionUtils.mapToSet(backupInfos, BackupInfo::getBackupIdentifier);
		for (String file : filesToDelete) {
			if (!new File(file).delete()) {
				LOGGER.warn("Unable to delete backup Zip file: " + file);
			}
		}
	}
}
