package com.melnevo.index.migration.permissions_v69;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Stores all the global or project (instance) roles that are assigned to the
 * specified subject. In the basic permission case the roles are given per
 * scope. <br>
 * <br>
 * In the permission tree, it is stored at key:
 * PermissionIndexKeyUtils.createRoleAssignmentKey("type", "id").
 */
public class MigrateVersion69SubjectRoleAssignments implements Serializable {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** type of subject (user or group) */
	private final MigrateVersion69ESubjectType subjectType;

	/** id of the subject that is mapped by these roles */
	private final String subjectId;

	/** All global roles assigned to the specified subject */
	private final Set<String> globalRoles = new HashSet<>();

	/** All global basic roles which are assigned to the subject by scope */
	private final Map<MigrateVersion69EBasicPermissionScope, Set<String>> globalInstanceRoles = new HashMap<>();

	/**
	 * All roles on basic instances (not the collection of the instances, e.g. any
	 * project instance) that are assigned to the subject by scope and instance id
	 */
	private final Map<MigrateVersion69EBasicPermissionScope, Map<String, Set<String>>> instanceRoles = new HashMap<>();

	/**
	 * The ids of all projects which are assigned to the subject with global
	 * permissions. This inherently allows the subject to access all projects.
	 */
	private final Set<String> globalProjectRoles = new HashSet<>();

	/**
	 * The ids of all projects which are assigned to the subject with project
	 * permissions. The map maps project ids to the ids of the roles which are
	 * assigned to the subject on that project.
	 */
	private final Map<String, Set<String>> projectRoles = new HashMap<>();

	/**
	 * Constructs the object.
	 */
	public MigrateVersion69SubjectRoleAssignments(MigrateVersion69ESubjectType subjectType,
			String subjectId) {
		// Type and id must be non-null; the role collections start empty.
		CCSMAssert.isNotNull(subjectType);
		CCSMAssert.isNotNull(subjectId);
		this.subjectType = subjectType;
		this.subjectId = subjectId;
	}

	/**
	 * Returns a set of ids of global roles of a basic entity. The set is created
	 * and stored if the scope has none yet.
	 * 
	 * @param permissionScope
	 *            the permission scope for which the roles are returned
	 */
	public Set<String> getGlobalBasicRoles(MigrateVersion69EBasicPermissionScope permissionScope) {
		// Creates the scope entry on demand, so even a read call makes the map non-empty and
		// changes isEmpty.
		Set<String> rolesOnScope = globalInstanceRoles.get(permissionScope);
		if (rolesOnScope == null) {
			rolesOnScope = new HashSet<>();
			globalInstanceRoles.put(permissionScope, rolesOnScope);
		}
		return rolesOnScope;
	}

	/**
	 * Adds the given basic role to the global roles of the given scope.
	 * 
	 * @param permissionScope
	 *            the permission scope
	 * @param basicRole
	 *            the role to add
	 */
	public void addGlobalBasicRole(MigrateVersion69EBasicPermissionScope permissionScope, MigrateVersion69EBasicRole basicRole) {
		// Roles are stored by readable name, for example "Owner", not by enum constant; renaming a
		// readable name splits old and new entries.
		getGlobalBasicRoles(permissionScope).add(basicRole.getReadableName());
	}

	/**
	 * Returns the id of the subject that is mapped by these roles.
	 */
	public String getSubjectId() {
		return subjectId;
	}

	/**
	 * Returns the type of of the subject (user or group).
	 */
	public MigrateVersion69ESubjectType getSubjectType() {
		return subjectType;
	}

	/**
	 * Returns whether this object contains any roles for this subject.
	 */
	public boolean isEmpty() {
		// Empty only when all five collections are empty; an existing scope entry with an empty
		// set still counts as not empty.
		return globalRoles.isEmpty() && projectRoles.isEmpty() && globalProjectRoles.isEmpty()
				&& globalInstanceRoles.isEmpty() && instanceRoles.isEmpty();
	}
}
