package com.melnevo.index.backup.tempfile;

import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.ReadCachedBackupTargetBase;
import com.melnevo.index.backup.TemporaryFileIndex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An {@link IBackupTarget} that stores a backup in a {@link TemporaryFileIndex}.
 */
public class TemporaryFileIndexBackupTarget extends ReadCachedBackupTargetBase {

	/** The schema for the URI of this backup target type. */
	public static final String SCHEME = "index";

	/** The name to use for the backup. */
	private final String name;

	/** The temporary file index to use for storage. */
	private final TemporaryFileIndex fileIndex;

	/** Constructor. */
	public TemporaryFileIndexBackupTarget(URI uri, TemporaryFileIndex fileIndex) {
		// The leading slash is removed so the name matches what buildURI prepends, e.g. "/foo"
		// becomes "foo".
		this.name = StringUtils.stripPrefix(uri.getPath(), "/");
		this.fileIndex = fileIndex;
	}

	/** Returns the name of the backup. */
	public String getName() {
		return name;
	}

	@Override
	public OutputStream getOutputStream() {
		// Writing goes straight to the file index under the stripped name; reading is served
		// through the temporary file of the base class.
		return fileIndex.writeFile(name);
	}

	@Override
	protected void writeToTemporaryFile(File temporaryFile) throws IOException {
		// Both streams are closed by try-with-resources even when copying fails.
		try (OutputStream out = new FileOutputStream(temporaryFile); InputStream in = fileIndex.readFile(name)) {
			FileSystemUtils.copy(in, out);
		}
	}

	@Override
	public void deleteBackupFile() throws IOException {
		// Storage failures are wrapped so callers only see IOException as the method declares.
		try {
			fileIndex.deleteFile(name);
		} catch (StorageException e) {
			throw new IOException(e);
		}
	}

	@Override
	public List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) {
		// This target has no notion of sibling backups, so listing them is rejected outright.
		throw new UnsupportedOperationException(
				"The backup target " + TemporaryFileIndexBackupTarget.class.getName() +
						" doesn't support retrieving the backups in the same location as the backup target.");
	}

	@Override
	public void deleteBackupsInSameLocation(List<BackupInfo> listOfBackups) {
		// Rejected for the same reason as listing: there is no shared location to clean up.
		throw new UnsupportedOperationException(
				"The backup target " + TemporaryFileIndexBackupTarget.class.getName() +
						" doesn't support deleting backups in the same location as the backup target.");
	}

	/** Helper to build the URI from the name. */
	public static URI buildURI(String name) {
		try {
			// Only the path is set, as "/" plus the name, which the constructor strips again; e.g.
			// "a" gives "index:/a".
			return new URI(SCHEME, null, "/" + name, null);
		} catch (URISyntaxException e) {
			// The scheme is a fixed non-empty string and the path starts with a slash, so this is
			// not expected to be reached.
			throw new AssertionError(e);
		}
	}

}
