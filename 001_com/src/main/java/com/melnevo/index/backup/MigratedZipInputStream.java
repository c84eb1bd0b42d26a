package com.melnevo.index.backup;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

/**
 * {@link ZipArchiveInputStream} decorator which converts uses migrated path
 * names of entries according to the list of given backup file versions (see
 * {@link EBackupZipFileVersion#migrate(String)}).
 */
public class MigratedZipInputStream extends ZipArchiveInputStream {

	/** The file versions that should be attempted to migrate. */
	private final List<EBackupZipFileVersion> backupFileVersions;

	public MigratedZipInputStream(InputStream in, List<EBackupZipFileVersion> backupFileVersions) {
		super(in);
		this.backupFileVersions = backupFileVersions;
	}

	@Override
	public ZipArchiveEntry getNextZipEntry() throws IOException {
		// A null result marks the end of the archive and is passed on unchanged.
		ZipArchiveEntry unmigratedEntry = super.getNextZipEntry();
		if (unmigratedEntry == null) {
			return null;
		}

		String unmigratedEntryName = unmigratedEntry.getName();
		String migratedEntryName = getMigratedPath(unmigratedEntryName);
		// Entries whose names do not change are returned as they are, with all their metadata.
		if (unmigratedEntryName.equals(migratedEntryName)) {
			return unmigratedEntry;
		}

		// Renamed entries get a new entry that keeps the compression method
		ZipArchiveEntry migratedEntry = new ZipArchiveEntry(migratedEntryName);
		// Only the name and compression method are carried over; size, time and other metadata are
		// dropped from the renamed entry.
		migratedEntry.setMethod(unmigratedEntry.getMethod());
		return migratedEntry;
	}

	@Override
	public ArchiveEntry getNextEntry() throws IOException {
		// Both entry methods are routed through the renaming, so callers get migrated names
		// whichever method they use.
		return getNextZipEntry();
	}

	/** Checks the {@link EBackupZipFileVersion}s for the given path to migrate. */
	private String getMigratedPath(String unmigratedPath) {
		String migratedPath = unmigratedPath;
		for (EBackupZipFileVersion backupFileVersion : backupFileVersions) {
			// Migrations are chained, so each version sees the path already renamed by the
			// versions before it.
			migratedPath = backupFileVersion.migrate(migratedPath);
		}
		return migratedPath;
	}

}
