package com.melnevo.index.migration.permissions_v45;

import com.melnevo.index.migration.permissions_v62.MigratedV62EBasicRole;
import com.melnevo.index.migration.permissions_v62.MigratedV62GlobalRole;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Keeps track of which roles this subject has on which resources. Roles are stored by their readable names.
 */
public class MigratedV45SubjectRoleAssignments implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The subject type */
	private final MigratedV45ESubjectType subjectType;

	/** The subject id, which corresponds to the user name, or group name. */
	private final String subjectId;

	/** The global role names. */
	private final Set<String> globalRoles = new HashSet<>();

	/** The basic role names assigned globally per permission scope. */
	private final Map<MigratedV45EBasicPermissionScope, Set<String>> globalInstanceRoles = new HashMap<>();

	/** The instance role assignments (where the roles are basic). */
	private final Map<MigratedV45EBasicPermissionScope, Map<String, Set<String>>> instanceRoles = new HashMap<>();

	/** The project role names that apply to all projects. */
	private final Set<String> globalProjectRoles = new HashSet<>();

	/** The project role names, keyed by the project Id or alias. */
	private final Map<String, Set<String>> projectRoles = new HashMap<>();

	/** Initializes this object with the given subject */
	public MigratedV45SubjectRoleAssignments(MigratedV45ESubjectType subjectType, String subjectId) {
		// Both values build the store key and identify the subject, so null is rejected at
		// construction.
		CCSMAssert.isNotNull(subjectType);
		CCSMAssert.isNotNull(subjectId);
		this.subjectType = subjectType;
		this.subjectId = subjectId;
	}

	/** Returns the subject type. */
	public MigratedV45ESubjectType getSubjectType() {
		return subjectType;
	}

	/** Adds a role to the global roles of this subject. */
	public void addGlobalRole(MigratedV62GlobalRole globalRole) {
		globalRoles.add(globalRole.getReadableName());
	}

	/**
	 * Gets the roles that are assigned on this scope (so an existing reference is returned). Creates an empty entry if
	 * none exists yet.
	 */
	public Set<String> getGlobalBasicRoles(MigratedV45EBasicPermissionScope permissionScope) {
		// Entries are created lazily, so any lookup of a scope, even with no roles added, makes
		// isEmpty return false.
		Set<String> rolesOnScope = globalInstanceRoles.get(permissionScope);
		if (rolesOnScope == null) {
			rolesOnScope = new HashSet<>();
			globalInstanceRoles.put(permissionScope, rolesOnScope);
		}
		return rolesOnScope;
	}

	/**
	 * Adds a role on this permission scope. E.g. if you add {@link MigratedV62EBasicRole#OWNER} from
	 * {@link MigratedV45EBasicPermissionScope#ANALYSIS_PROFILES}.
	 */
	public void addGlobalBasicRole(MigratedV45EBasicPermissionScope permissionScope,
			MigratedV62EBasicRole basicRole) {
		// Roles are stored by readable name in a set, so adding the same role twice has no effect.
		getGlobalBasicRoles(permissionScope).add(basicRole.getReadableName());
	}

	/** Adds the given role on the project with the given Id or alias. */
	public void addProjectRole(String projectIdOrAlias, ProjectRole projectRole) {
		// Project keys are kept as given; an id and an alias of the same project become two
		// separate entries.
		getProjectRoles(projectIdOrAlias).add(projectRole.getReadableName());
	}

	/** Entails this subject having the given role on all projects. */
	public void addGlobalProjectRole(ProjectRole projectRole) {
		globalProjectRoles.add(projectRole.getReadableName());
	}

	/**
	 * Returns the roles on the given project, creating an empty entry if none exists yet.
	 */
	private Set<String> getProjectRoles(String projectIdOrAlias) {
		Set<String> projectRoles = this.projectRoles.get(projectIdOrAlias);
		if (projectRoles == null) {
			projectRoles = new HashSet<>();
			this.projectRoles.put(projectIdOrAlias, projectRoles);
		}

		return projectRoles;
	}

	/**
	 * Returns whether there are any roles set on this object.
	 */
	public boolean isEmpty() {
		// Only the presence of map entries is checked, so a scope or project entry whose role set
		// is empty still counts as non-empty.
		return globalRoles.isEmpty() && projectRoles.isEmpty() && globalProjectRoles.isEmpty()
				&& globalInstanceRoles.isEmpty() && instanceRoles.isEmpty();
	}

}
