package com.melnevo.index.backup;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemUtils;

/**
 * Information about the backup location that might refer to a remote location
 * where system details like host, port or instance name are omitted or
 * templated. This class can be used to differentiate backups created by the
 * current Melnevo instance from backups created by other instances (e.g. if
 * the instance uses the same S3 bucket but a distinct host, port or instance
 * name).
 */
public class BackupLocationInfo {

    /** The format that is used when appending the timestamp of the backup. */
    public static final DateTimeFormatter BACKUP_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final InstanceConfiguration instanceConfiguration;

    /** The URI of the backup after the instance-specific placeholders got filled. */
    private final String outputUri;

    /** If a timestamp is appended to the backup identifier, we show the prefix before the inserted timestamp. */
    private final String backupIdentifierPrefix;

    /** If a timestamp is appended to the backup identifier, this is the backup identifier's suffix after the timestamp. */
    private final String backupIdentifierSuffix;

    /**
     * Create a new backup location info from an {@link InstanceConfiguration} and
     * a output URI defined in an option.
     *
     * @param instanceConfiguration
     *            the Melnevo instance configuration.
     * @param option
     *            the option that defines the storage location.
     */
    public BackupLocationInfo(InstanceConfiguration instanceConfiguration, AutoBackupOptionBase option, ZonedDateTime now) {
        this.instanceConfiguration = instanceConfiguration;

        String instanceSpecificUri = getInstanceSpecificOutputUri(option);
        // The limit of -1 keeps trailing empty strings, so "x%t" splits into two parts ("x", "")
        // and the suffix check still applies.
        // Local backups are identified by their paths, so a "file:" scheme is not part of the prefix.
        String[] parts = instanceSpecificUri.replaceFirst("(?i)^file:(//)?", "").split("%t", -1);
        if (parts.length == 1) {
            backupIdentifierPrefix = parts[0];
            backupIdentifierSuffix = "";
        } else {
            // More than one "%t" is rejected because prefix and suffix could not then isolate a
            // single timestamp.
            CCSMAssert.isTrue(parts.length == 2, "Expected exactly one timestamp placeholder.");
            backupIdentifierPrefix = parts[0];
            backupIdentifierSuffix = parts[1];
        }

        // Every "%t" receives the same timestamp, e.g. "backup-%t.zip" becomes
        // "backup-20240101-120000.zip" in the yyyyMMdd-HHmmss format.
        outputUri = instanceSpecificUri.replaceAll("%t", now.format(BACKUP_DATE_TIME_FORMATTER));
    }

    private String getInstanceSpecificOutputUri(AutoBackupOptionBase option) {
        String outputPath = option.getStorageLocation();
        CCSMAssert.isFalse(StringUtils.isEmpty(outputPath), "Storage location of backup in option may not be empty!");
        // Host, port, instance name and URL prefix are filled in before the timestamp split, so
        // the prefix and suffix are specific to this instance.
        outputPath = outputPath.replaceAll("%h", SystemUtils.getHostName());
        outputPath = outputPath.replaceAll("%p", getConfiguredPort());
        // The instance name and URL prefix are sanitized because they come from configuration and
        // could hold path separators; the host name is inserted unchanged.
        outputPath = outputPath.replaceAll("%i", sanitizePathPart(instanceConfiguration.instanceName));
        outputPath = outputPath.replaceAll("%u", sanitizePathPart(instanceConfiguration.urlPrefix));
        return outputPath;
    }

    private String getConfiguredPort() {
        // The HTTPS port wins over the HTTP port; if neither is configured, the port becomes "0".
        int port = instanceConfiguration.httpsPort.orElseGet(() -> instanceConfiguration.httpPort.orElse(0));
        return Integer.toString(port);
    }

    private static String sanitizePathPart(String part) {
        // Every character outside letters, digits, underscore and hyphen becomes an underscore,
        // e.g. "my team/a" becomes "my_team_a".
        return part.replaceAll("[^a-zA-Z0-9_-]", "_");
    }

    /**
     * Returns true if the instance-specific fields in the
     * {@link BackupLocationInfo} match the passed {@link BackupInfo} and
     * therefore likely means that it has been created by this Melnevo
     * instance. Otherwise, returns false, which means that it was very likely
     * not created by this Melnevo instance and should not be touched (e.g.
     * not be deleted).
     */
    public boolean isBackupsOfCurrentMelnevoInstance(BackupInfo backupInfo) {
        String backupIdentifier = backupInfo.getBackupIdentifier();
        // With no "%t" the suffix is empty and the prefix is the whole URI, so only that exact
        // identifier or longer ones starting with it match.
        return backupIdentifier.startsWith(backupIdentifierPrefix) && backupIdentifier.endsWith(backupIdentifierSuffix);
    }

    /** If the backup identifier contains a timestamp, this will return the part of the identifer before the timestamp is appended */
    public String getBackupIdentifierPrefix() {
        return backupIdentifierPrefix;
    }

    /** @return The output URI with all placeholders resolved to actual information. */
    public String getOutputUri() {
        return outputUri;
    }
}
