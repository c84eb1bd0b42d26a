package com.melnevo.index.backup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Represents a target file to write a backup to.
 */
public interface IBackupTarget {

    /** The file extension of backups. */
    String ZIP_EXTENSION = ".zip";

    /**
     * @return the output stream that can be written to.
     */
    OutputStream getOutputStream() throws IOException;

    /**
     * @return the input stream that can be read from.
     */
    InputStream getInputStream() throws IOException;

    /**
     * Deletes the target file of the backup.
     */
    void deleteBackupFile() throws IOException;

    /**
     * @return the {@link File} at this location or Optional.empty if it does not
     * exist on the local file system.
     */
    Optional<File> getLocalFile();

    /**
     * @return a list of all backup files in the same location as this target file.
     */
    List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) throws IOException;

    /**
     * Deletes the given backup files from the same location as this target file.
     */
    void deleteBackupsInSameLocation(List<BackupInfo> backupsToDelete) throws IOException;

    /**
     * @return a temporary {@link File} in the Melnevo temp folder.
     */
    static File getTemporaryFile() throws IOException {
        // Each call creates a new, distinct empty file in the temp folder; callers must delete it
        // themselves.
        return File.createTempFile("tempBackup", ZIP_EXTENSION, FileSystemUtils.getTmpDir());
    }

}
