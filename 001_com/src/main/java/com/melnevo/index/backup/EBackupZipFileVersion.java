package com.melnevo.index.backup;

/**
 * All versions of .zip files that we might import. Each version has a
 * {@link #migrate(String)} method. When we create another version, it migrates
 * all the entries from the version before. When we also remove support for
 * another version, we should remove the {@link #migrate(String)} method of the
 * one before as well.
 */
public enum EBackupZipFileVersion {

	/**
	 * Declaration order matters: CURRENT_VERSION is the last constant, and migrations are applied
	 * in list order.
	 */
	FILE_VERSION_V1, FILE_VERSION_V2 {
		@Override
		public String migrate(String path) {
			switch (path) {
			/** files that changed naming */
			case "custom-external-findings/finding-descriptions.json":
				// Maps a V2-era path to its current name; all other paths pass through unchanged.
				return "custom-external-findings/custom-finding-descriptions.json";
			case "custom-external-findings/groups.json":
				return "custom-external-findings/custom-finding-groups.json";

			default:
				return path;
			}
		}
	};

	/** The newest file version available. */
	public static final EBackupZipFileVersion CURRENT_VERSION = values()[values().length - 1];

	/**
	 * Returns the path name used in the current version of Melnevo for the file
	 * with the given {@code path} in this file version, or {@code path} if there
	 * was no change of the file name.
	 */
	public String migrate(String path) {
		// The default makes no change, so versions without renames pass paths through.
		return path;
	}

}
