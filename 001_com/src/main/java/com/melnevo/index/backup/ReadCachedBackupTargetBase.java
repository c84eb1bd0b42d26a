package com.melnevo.index.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.solmerio.lib.commons.filesystem.MarkableFileInputStream;

/**
 * Base class for {@link IBackupTarget}s that support reading. This base class
 * does some caching of the backup to be able to return an {@link InputStream}.
 * If your backup target supports streaming out of the box, perhaps use
 * {@link IBackupTarget} directly.
 */
public abstract class ReadCachedBackupTargetBase implements IBackupTarget {

	@Override
	public InputStream getInputStream() throws IOException {
		// The whole backup is copied to local disk before any byte can be read, so this needs free
		// space for the full backup.
		File temporaryFile = IBackupTarget.getTemporaryFile();
		writeToTemporaryFile(temporaryFile);
		return new FilterInputStream(new MarkableFileInputStream(new FileInputStream(temporaryFile))) {
			@Override
			public void close() throws IOException {
				super.close();
				// The temporary file is deleted only when the stream is closed; a stream that is
				// never closed leaves the file behind.
				temporaryFile.delete();
			}
		};
	}

	/**
	 * Writes the content of the backup to a temporary file that gets read from for
	 * the stream returned by {@link #getInputStream()}.
	 */
	protected abstract void writeToTemporaryFile(File temporaryFile) throws IOException;

	@Override
	public Optional<File> getLocalFile() {
		return Optional.empty();
	}

}
