package com.melnevo.index.backup;

import com.melnevo.index.backup.local.LocalFileBackupTarget;
import com.melnevo.index.backup.s3.S3BackupTarget;
import com.melnevo.index.backup.tempfile.TemporaryFileIndexBackupTarget;

import java.io.IOException;
import java.net.URI;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Factory class for creation of new {@link IBackupTarget} instances.
 */
public class BackupTargetFactory {

    /**
     * @param uriString
     *            The location of the backup target, may be one of the following:
     *            <ul>
     *            <li>file://path -> {@link LocalFileBackupTarget}</li>
     *            <li>s3+http://bucket-name -> {@link S3BackupTarget}</li>
     *            <li>s3+https://bucket-name -> {@link S3BackupTarget}</li>
     *            <li>index://index-key -> {@link TemporaryFileIndexBackupTarget}</li>
     *            </ul>
     */
    public static IBackupTarget getTargetForUri(String uriString, ExternalCredentialsIndex externalCredentialsIndex,
            TemporaryFileIndex fileIndex) throws StorageException {
        // Backslashes are converted first, because URI.create rejects them and Windows paths would
        // otherwise fail to parse.
        URI uri = URI.create(normalizeSeparators(uriString));
        String scheme = uri.getScheme();
        try {
            if ("file".equalsIgnoreCase(scheme)) {
                return new LocalFileBackupTarget(uri.getPath());
            } else if ("s3+http".equalsIgnoreCase(scheme) || "s3+https".equalsIgnoreCase(scheme)) {
                return new S3BackupTarget(uri, externalCredentialsIndex);
            } else if ("index".equalsIgnoreCase(scheme)) {
                return new TemporaryFileIndexBackupTarget(uri, fileIndex);
            } else {
                // Any other or missing scheme, e.g. a plain "C:\backups" path, is treated as a
                // local path, and the original unnormalized string is passed on.
                return new LocalFileBackupTarget(uriString);
            }
        } catch (IOException e) {
            // IOExceptions from target construction are rethrown as StorageException, keeping the
            // cause.
            throw new StorageException(e.getMessage(), e);
        }
    }

    /** Converts backslashes (used as file separators on Windows) to forward slashes. URIs must always have forward slashes. */
    public static String normalizeSeparators(String uriString) {
        return uriString.replace('\\', '/');
    }

}
