package com.melnevo.index.migration.permissions_v45;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Represents a user group. User groups have a given role that the users in them acquire for the chosen set of projects.
 * User groups can have only one role for all projects.
 */
public class UnmigratedV45UserGroup implements Serializable {

	/** Version of this class. */
	private static final long serialVersionUID = 1L;

	/** Names of users that are part of this group. */
	private final Set<String> userNames = new HashSet<>();

	/** Projects for which this group has the specified role. */
	private final Set<String> projects = new HashSet<>();

	/** The role granted for these projects. */
	private final UnmigratedV45ERole role;

	/** The name of the group for identification. */
	private final String name;

	/** The tool used to authenticate this group. */
	private final V45EAuthenticationTool authenticationTool;

	/** The remote group name, or null if not applicable. */
	@Nullable
	private String remoteGroup;

	/** The remote server, or null if not applicable. */
	@Nullable
	private String remoteServer;

	/**
	 * Creates a new group.
	 */
	public UnmigratedV45UserGroup(UnmigratedV45ERole role, String name, V45EAuthenticationTool authenticationTool,
			String remoteGroup, String remoteServer) {
		// The role is required because the migration chooses the new role assignments by it.
		CCSMAssert.isNotNull(role);
		CCSMAssert.isNotNull(authenticationTool);

		this.role = role;
		this.name = name;
		this.authenticationTool = authenticationTool;
		this.remoteGroup = remoteGroup;
		this.remoteServer = remoteServer;
	}

	/**
	 * Returns the project IDs or aliases of all projects for which this user role is granted.
	 */
	public UnmodifiableSet<String> getProjects() {
		// The set is read-only to callers; it is read when assigning project roles.
		return CollectionUtils.asUnmodifiable(projects);
	}

	/**
	 * Returns the role for the users.
	 */
	public UnmigratedV45ERole getRole() {
		return role;
	}

	/**
	 * Returns the name of the group.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the names of the users in this group.
	 */
	public UnmodifiableSet<String> getUserNames() {
		// Read-only set; the migration copies it into the migrated group.
		return CollectionUtils.asUnmodifiable(userNames);
	}

	/**
	 * Returns the authentication tool used by this group.
	 */
	public V45EAuthenticationTool getAuthenticationTool() {
		return authenticationTool;
	}

	/**
	 * Returns the remote group of this group, or null if not applicable.
	 */
	public String getRemoteGroup() {
		return remoteGroup;
	}

	/**
	 * Returns the remote server of this group, or null if not applicable.
	 */
	public String getRemoteServer() {
		return remoteServer;
	}

	@Override
	public String toString() {
		return name + " (" + role + ")";
	}
}
