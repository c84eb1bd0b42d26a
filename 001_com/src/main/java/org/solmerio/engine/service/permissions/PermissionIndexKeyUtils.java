package org.solmerio.engine.service.permissions;

import org.solmerio.engine.index.shared.ESubjectType;

/** Creates the keys of the entries of the {@link PermissionIndex}. */
public class PermissionIndexKeyUtils {

	/** Separates the parts of a key. */
	private static final String KEY_DELIMITER = "#";

	/** The kinds of entries of the permission index. */
	private enum EEntryType {

		/** The role assignments of a user or group. */
		ROLE_ASSIGNMENTS,

		/** A global role. */
		GLOBAL_ROLE,

		/** A project role. */
		PROJECT_ROLE
	}

	/** Returns the key of the role assignments of the user or group. */
	public static String createRoleAssignmentKey(ESubjectType subjectType, String subjectId) {
		// The entry type comes first, so every assignment key starts with
		// createAllRoleAssignmentKeyPrefix(); renaming EEntryType constants changes the keys of
		// entries already stored.
		return EEntryType.ROLE_ASSIGNMENTS + KEY_DELIMITER + subjectType + KEY_DELIMITER + subjectId;
	}

	/** Returns the key prefix of all role assignments. */
	public static String createAllRoleAssignmentKeyPrefix() {
		return EEntryType.ROLE_ASSIGNMENTS + KEY_DELIMITER;
	}

	/** Returns the key of the global role with the given name. */
	public static String createGlobalRoleKey(String roleName) {
		// For example, "Project Creator" gives the key "GLOBAL_ROLE#Project Creator"; role names
		// go in unescaped.
		return EEntryType.GLOBAL_ROLE + KEY_DELIMITER + roleName;
	}

	/** Returns the key of the project role with the given name. */
	public static String createProjectRoleKey(String roleName) {
		return EEntryType.PROJECT_ROLE + KEY_DELIMITER + roleName;
	}
}
