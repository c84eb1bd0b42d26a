package com.melnevo.index.migration.permissions_v45;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Represents a user group after the migration. Roles are no longer stored in the group.
 */
public class MigratedV45UserGroup implements Serializable, MigratedV45ISubject {

	/** Version of this class. */
	private static final long serialVersionUID = 1L;

	/** Names of users that are part of this group. */
	private final Set<String> userNames = new HashSet<>();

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
	public MigratedV45UserGroup(String name, V45EAuthenticationTool authenticationTool, String remoteGroup,
			String remoteServer) {
		// Name and remote fields are not checked; only the authentication tool must be present.
		CCSMAssert.isNotNull(authenticationTool);

		this.name = name;
		this.authenticationTool = authenticationTool;
		this.remoteGroup = remoteGroup;
		this.remoteServer = remoteServer;
	}

	/**
	 * Adds a user to this group, if not already present.
	 */
	public void addUser(String userName) {
		userNames.add(userName);
	}

	/**
	 * Returns the name of the group.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Groups use their name as subject id, matching the key used for their role assignments.
	 */
	@Override
	public String getSubjectId() {
		return getName();
	}

	@Override
	public ESubjectType getSubjectType() {
		return ESubjectType.GROUP;
	}
}
