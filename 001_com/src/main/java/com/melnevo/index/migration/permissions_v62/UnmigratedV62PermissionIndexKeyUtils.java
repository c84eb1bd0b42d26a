package com.melnevo.index.migration.permissions_v62;

import org.solmerio.engine.index.shared.ESubjectType;

/** This class provides key mapping methods for all items of the permission index. */
public class UnmigratedV62PermissionIndexKeyUtils {

	/**
	 * Subject ids are appended unescaped, so an id containing this delimiter yields a key with
	 * extra segments.
	 */
	private static final String KEY_DELIMITER = "#";

	/** The entry type of the item in the permission index. */
	private enum EEntryType {

		/** An entry containing the role schema. */
		ROLE_SCHEMA,

		/** Entries containing role assignments. */
		ROLE_ASSIGNMENTS;
	}

	/**
	 * Create a key for an entry that describes the role assignments of a user or group, identified by the subject type
	 * and subject id.
	 */
	public static String createRoleAssignmentKey(ESubjectType subjectType, String subjectId) {
		// Example: ROLE_ASSIGNMENTS#<subject type>#<subject id>. The enum constants are joined
		// through their toString, that is their names.
		return EEntryType.ROLE_ASSIGNMENTS + KEY_DELIMITER + subjectType + KEY_DELIMITER + subjectId;
	}

	/**
	 * This creates a prefix for all keys that contain role assignments of any user or group.
	 */
	public static String createAllRoleAssignmentKeyPrefix() {
		// Prefix scans with this string match every assignment key, but not the schema key, whose
		// entry type name differs.
		return EEntryType.ROLE_ASSIGNMENTS.toString();
	}

	/**
	 * Create a key for an entry that contains an object of type {@link UnmigratedV62RoleSchema}.
	 */
	public static String createRoleSchemaKey() {
		// A single fixed key, so the index holds exactly one role schema entry.
		return EEntryType.ROLE_SCHEMA.toString();
	}

}
