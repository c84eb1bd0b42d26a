package com.melnevo.index.migration.permissions_v69;

/** The type of subject. */
public enum MigrateVersion69ESubjectType {

	/** Subject type for users */
	USER("User", "Users in Melnevo.", "user"),

	/** Subject type for groups */
	GROUP("Group", "Groups in Melnevo consisting of users.", "users");

	/** The human readable name */
	public final String readableName;

	/** A longer description */
	public final String description;

	/** The icon class */
	public final String iconClass;

	/**
	 * Constructs the enum constant for a subject.
	 * 
	 * @param readableName
	 *            the human readable name
	 * @param description
	 *            a longer description
	 * @param iconClass
	 *            the icon class
	 */
	private MigrateVersion69ESubjectType(String readableName, String description, String iconClass) {
		// iconClass holds an icon identifier, for example "users" for groups, not a Java class.
		this.readableName = readableName;
		this.description = description;
		this.iconClass = iconClass;
	}
}
