package org.solmerio.engine.index.migration;

/**
 * Versions of the format of the stored data. Each version that changed the format has migrators
 * (see {@link StorageMigrationRegistry}) that turn data of the previous version into its format.
 * The constants are ordered by version.
 */
public enum EStorageSystemVersion {

	/** Format of version 11, the oldest one the migrators read. */
	STORAGE_SYSTEM_V11,

	/** Format of version 12. */
	STORAGE_SYSTEM_V12,

	/** Format of version 23. */
	STORAGE_SYSTEM_V23,

	/** Format of version 42. */
	STORAGE_SYSTEM_V42,

	/** Format of version 43. */
	STORAGE_SYSTEM_V43,

	/** Format of version 44. */
	STORAGE_SYSTEM_V44,

	/** Format of version 45. */
	STORAGE_SYSTEM_V45,

	/** Format of version 47. */
	STORAGE_SYSTEM_V47,

	/** Format of version 48. */
	STORAGE_SYSTEM_V48,

	/** Format of version 49. */
	STORAGE_SYSTEM_V49,

	/** Format of version 51. */
	STORAGE_SYSTEM_V51,

	/** Format of version 53. */
	STORAGE_SYSTEM_V53,

	/** Format of version 54. */
	STORAGE_SYSTEM_V54,

	/** Format of version 55. */
	STORAGE_SYSTEM_V55,

	/** Format of version 62. */
	STORAGE_SYSTEM_V62,

	/** Format of version 63. */
	STORAGE_SYSTEM_V63,

	/** Format of version 66. */
	STORAGE_SYSTEM_V66,

	/** Format of version 67. */
	STORAGE_SYSTEM_V67,

	/** Format of version 69. */
	STORAGE_SYSTEM_V69,

	/** Format of version 70. */
	STORAGE_SYSTEM_V70,

	/** Format of version 78. */
	STORAGE_SYSTEM_V78;

	/** The version of the data this program writes. */
	public static final EStorageSystemVersion CURRENT_VERSION = STORAGE_SYSTEM_V78;

	/** Returns whether this version is older than the given one. */
	public boolean isBefore(EStorageSystemVersion other) {
		// Compares declaration order, not the number in the name. A new version must be declared
		// after the current last one, and CURRENT_VERSION moved to it.
		return compareTo(other) < 0;
	}
}
