package org.solmerio.engine.service.permissions;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;

/**
 * The roles assigned to one user or group (the subject), by role name: global roles, basic roles
 * on all or single objects of a scope, and project roles on all or single projects. Stored in
 * the {@link PermissionIndex} under {@link PermissionIndexKeyUtils#createRoleAssignmentKey}.
 */
public class SubjectRoleAssignments implements Serializable {

	/**
	 * Instances are stored serialized in the PermissionIndex; changing this value makes already
	 * stored assignments unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** The type of the subject. */
	private final ESubjectType subjectType;

	/** The id of the subject. */
	private final String subjectId;

	/** The global roles. */
	private final Set<String> globalRoles = new HashSet<>();

	/** Basic roles on all objects of a scope. */
	private final Map<EBasicPermissionScope, Set<String>> globalInstanceRoles = new HashMap<>();

	/** Basic roles on single objects, by scope and object id. */
	private final Map<EBasicPermissionScope, Map<String, Set<String>>> instanceRoles = new HashMap<>();

	/** Project roles on all projects. */
	private final Set<String> globalProjectRoles = new HashSet<>();

	/** Project roles by project id. */
	private final Map<String, Set<String>> projectRoles = new HashMap<>();

	/** Constructor. */
	public SubjectRoleAssignments(ESubjectType subjectType, String subjectId) {
		this.subjectType = subjectType;
		this.subjectId = subjectId;
	}

	/** @see #subjectType */
	public ESubjectType getSubjectType() {
		return subjectType;
	}

	/** @see #subjectId */
	public String getSubjectId() {
		return subjectId;
	}

	/** Returns the global roles. */
	public Set<String> getGlobalRoles() {
		// These are read-only views; changes go through addBasicRole or addAll.
		return Collections.unmodifiableSet(globalRoles);
	}

	/** Returns the basic roles on all objects of the scope. */
	public Set<String> getGlobalBasicRoles(EBasicPermissionScope scope) {
		// A scope without roles yields an empty set, never null.
		return Collections.unmodifiableSet(globalInstanceRoles.getOrDefault(scope, Collections.emptySet()));
	}

	/** Returns the basic roles on the object of the scope. */
	public Set<String> getBasicRoles(EBasicPermissionScope scope, String instanceId) {
		// A missing scope or a missing object id both yield an empty set.
		return Collections.unmodifiableSet(
				instanceRoles.getOrDefault(scope, Collections.emptyMap()).getOrDefault(instanceId, Collections.emptySet()));
	}

	/** Adds a basic role on the object of the scope. */
	public void addBasicRole(EBasicPermissionScope scope, String instanceId, String roleName) {
		// The inner map and set are created on demand, and a duplicate role name is absorbed by
		// the set.
		instanceRoles.computeIfAbsent(scope, key -> new HashMap<>()).computeIfAbsent(instanceId, key -> new HashSet<>())
				.add(roleName);
	}

	/** Returns the project roles on all projects. */
	public Set<String> getGlobalProjectRoles() {
		return Collections.unmodifiableSet(globalProjectRoles);
	}

	/** Returns the project roles on the project. */
	public Set<String> getProjectRoles(String projectId) {
		return Collections.unmodifiableSet(projectRoles.getOrDefault(projectId, Collections.emptySet()));
	}

	/** Adds all assignments of the other subject to this one. */
	public void addAll(SubjectRoleAssignments other) {
		// Merging is a union, and nothing is ever removed; a role held both directly and through a
		// group appears once.
		globalRoles.addAll(other.globalRoles);
		// New sets are created here, so later additions to this object never alter the other one's
		// sets.
		other.globalInstanceRoles
				.forEach((scope, roles) -> globalInstanceRoles.computeIfAbsent(scope, key -> new HashSet<>()).addAll(roles));
		// This goes through addBasicRole so that missing inner maps and sets are created the same
		// way as for single additions.
		other.instanceRoles.forEach((scope, rolesByInstance) -> rolesByInstance
				.forEach((instanceId, roles) -> roles.forEach(role -> addBasicRole(scope, instanceId, role))));
		globalProjectRoles.addAll(other.globalProjectRoles);
		other.projectRoles
				.forEach((projectId, roles) -> projectRoles.computeIfAbsent(projectId, key -> new HashSet<>()).addAll(roles));
	}

	/** Returns whether no role is assigned. */
	public boolean isEmpty() {
		// Only the outer maps are checked; this is enough because addBasicRole creates entries
		// only together with a role.
		return globalRoles.isEmpty() && globalInstanceRoles.isEmpty() && instanceRoles.isEmpty()
				&& globalProjectRoles.isEmpty() && projectRoles.isEmpty();
	}
}
