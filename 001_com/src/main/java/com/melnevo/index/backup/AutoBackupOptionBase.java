package com.melnevo.index.backup;

import java.io.File;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Common base class for automatic backup options. */
public abstract class AutoBackupOptionBase implements IOption {

	/** UID used by Java for {@link java.io.Serializable}. */
	private static final long serialVersionUID = 1;

	/** Expands to the current timestamp when auto backup runs. */
	public static final String TIMESTAMP_PLACEHOLDER = "%t";

	/** Expands to the hostname of the machine that runs Melnevo. */
	public static final String HOSTNAME_PLACEHOLDER = "%h";

	/** Expands to the port Melnevo runs on (HTTPS or HTTP). */
	public static final String PORT_PLACEHOLDER = "%p";

	/** Expands to the Melnevo instance name. */
	public static final String INSTANCE_NAME_PLACEHOLDER = "%i";

	/** Expands to the Melnevo URL prefix. */
	public static final String URL_PREFIX_PLACEHOLDER = "%u";

	/** Property name. */
	protected static final String STORAGE_LOCATION_PROPERTY = "storageLocation";

	/** Storage location description. */
	protected static final String STORAGE_LOCATION_DESCRIPTION = "Full path or URL to store the backup ZIP into. '" +
			TIMESTAMP_PLACEHOLDER + "' is replaced by the current date/time stamp. '" + HOSTNAME_PLACEHOLDER + "' is " +
			"replaced by the name of the host machine. '" + PORT_PLACEHOLDER + "' is replaced by the configured HTTPS " +
			"or HTTP port. '" + INSTANCE_NAME_PLACEHOLDER + "' is replaced by the instance name defined in the server " +
			"configuration (melnevo.properties). '" + URL_PREFIX_PLACEHOLDER + "' is replaced by the configured URL " +
			"prefix.";

	/** Returns the default value for the storage location. */
	protected String getStorageLocationDefaultValue() {
		// Defaults to a file in the JVM temp directory, e.g. <tmpdir>/melnevo-backup-%t.zip,
		// with the timestamp placeholder expanded at backup time.
		return new File(System.getProperty("java.io.tmpdir"),
				determineDefaultFilenamePrefix() + "-" + TIMESTAMP_PLACEHOLDER + ".zip").getAbsolutePath();
	}

	/** Returns the default filename prefix for the storage location. */
	protected abstract String determineDefaultFilenamePrefix();

	/** Validates the storage location. */
	protected static String validateStorageLocation(String storageLocation) {
		// Returns null when valid, otherwise a user-facing error message.
		if (StringUtils.isEmpty(storageLocation)) {
			return "Storage location for backup ZIP may not be empty!";
		}

		// only apply timestamp placeholder to filename
		String[] split = FileSystemUtils.getPathSegments(storageLocation);
		// all segments except the filename
		for (int i = 0; i < split.length - 1; i++) {
			// A timestamp in a directory segment would spread each backup into a new folder, which
			// the cleanup looking for backups in one location could not find.
			if (split[i].contains(TIMESTAMP_PLACEHOLDER)) {
				return "Timestamp placeholder of storage location must be within the file name.";
			}
		}
		if (split.length > 0) {
			// filename
			if (split[split.length - 1].split(TIMESTAMP_PLACEHOLDER).length > 2) {
				return "Can't use timestamp placeholder twice in file name.";
			}
		}
		return null;
	}

	/** Get the storage location. */
	protected abstract String getStorageLocation();
}
