/*
 * Holds the identifier and last-modified timestamp of one stored backup, and orders backups by
 * timestamp with ties broken by identifier.
 */
package com.melnevo.index.backup;

import java.util.Comparator;

/**
 * Information about a backup that has been previously written to a backup
 * location.
 */
public class BackupInfo implements Comparable<BackupInfo> {

    private final String backupIdentifier;
    private final long lastModifiedTimestamp;

    public BackupInfo(String backupIdentifier, long lastModifiedTimestamp) {
        this.backupIdentifier = backupIdentifier;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    public String getBackupIdentifier() {
        return backupIdentifier;
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    @Override
    public int compareTo(BackupInfo backupInfo) {
        // Compares timestamps first and identifiers only on a tie, so two backups with the same
        // timestamp and ids "a" and "b" still sort "a" first.
        return Comparator.comparing(BackupInfo::getLastModifiedTimestamp)
                .thenComparing(BackupInfo::getBackupIdentifier)
                .compare(this, backupInfo);
    }
}
