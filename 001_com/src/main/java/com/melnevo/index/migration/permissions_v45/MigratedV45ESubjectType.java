package com.melnevo.index.migration.permissions_v45;

/**
 * The type of a {@link MigratedV45ISubject subject}.
 */
public enum MigratedV45ESubjectType {
	/** The user subject type. */
	USER,

	/** The group subject type. */
	GROUP;
}
