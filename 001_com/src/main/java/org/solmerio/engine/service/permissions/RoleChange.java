package org.solmerio.engine.service.permissions;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.service.shared.data.UserGroup;

/** Assignment of a role (by name) to a user or group. */
public class RoleChange {

	/** The type of the subject that gets the role. */
	private final ESubjectType subjectType;

	/** The id of the subject that gets the role. */
	private final String subjectId;

	/** The name of the role. */
	private final String roleName;

	/** Constructor for assigning a role to a group. */
	public RoleChange(UserGroup group, String roleName) {
		// This is the only constructor shown, so every change built here targets a group.
		this.subjectType = ESubjectType.GROUP;
		// The group is identified by its name, captured now; it is also the id used to look up
		// group assignments.
		this.subjectId = group.getName();
		this.roleName = roleName;
	}

	/** @see #subjectType */
	public ESubjectType getSubjectType() {
		return subjectType;
	}

	/** @see #subjectId */
	public String getSubjectId() {
		return subjectId;
	}

	/** @see #roleName */
	public String getRoleName() {
		return roleName;
	}
}
