package com.melnevo.index.migration.permissions_v62;

import java.util.Set;

/** A set of project permissions. */
public class UnmigratedV62ProjectRole extends UnmigratedV62RoleBase<UnmigratedV62EProjectPermission> {

	/** serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor for role
	 *
	 * @param readableName
	 *            Mnemonic human readable name of the role
	 * @param description
	 *            A short description describing the role (to supply further information).
	 * @param permissions
	 *            An enum set of permissions.
	 */
	public UnmigratedV62ProjectRole(String readableName, String description, Set<UnmigratedV62EProjectPermission> permissions) {
		// Roles built with this constructor are mutable.
		super(readableName, description, permissions);
	}

	/**
	 * Constructor for immutable roles.
	 *
	 * @param readableName
	 *            Mnemonic human readable name of the role
	 * @param description
	 *            A short description describing the role (to supply further information).
	 * @param isMutable
	 *            Flag indicating if this role is mutable or immutable.
	 * @param permissions
	 *            An enum set of permissions.
	 */
	public UnmigratedV62ProjectRole(String readableName, String description, boolean isMutable,
			Set<UnmigratedV62EProjectPermission> permissions) {
		// Pass false for fixed roles such as the project administrator.
		super(readableName, description, isMutable, permissions);
	}

	/**
	 * Constructor for role
	 *
	 * @param readableName
	 *            Mnemonic human readable name of the role
	 * @param description
	 *            A short description describing the role (to supply further information).
	 * @param permissions
	 *            The permissions of the role.
	 */
	public UnmigratedV62ProjectRole(String readableName, String description, UnmigratedV62EProjectPermission... permissions) {
		// The varargs are copied into a HashSet; zero arguments give an empty set, which the role
		// schema rejects when the role is stored.
		super(readableName, description, permissions);
	}

}
