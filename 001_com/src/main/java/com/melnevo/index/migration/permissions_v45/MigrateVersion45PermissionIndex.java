/*
 * Migrates the V45 user groups and builds the permission store alongside them. Old group records
 * from the "user-groups" store are deserialized through a class-name mapping and rewritten as
 * role-free groups under their names. Into the permission store go first a role schema holding the
 * changeable default roles, then one role-assignment record per group derived from its old role.
 * The run is rejected when no group is named exactly "Administrators"; this check happens after
 * the permission records are written but before any migrated group is stored.
 */
package com.melnevo.index.migration.permissions_v45;

import com.melnevo.index.migration.ClassNameMigrator;
import com.melnevo.index.migration.permissions_v62.MigratedV62DefaultGlobalRoles;
import com.melnevo.index.migration.permissions_v62.MigratedV62EBasicRole;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62DefaultGlobalRoles;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62DefaultProjectRoles;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62EBasicRole;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62EGlobalPermission;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62EProjectPermission;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62GlobalRole;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62IRole;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62PermissionIndexKeyUtils;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62ProjectRole;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62RoleBase;
import com.melnevo.index.migration.permissions_v62.UnmigratedV62RoleSchema;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IMultiStoreMigrator;
import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.permissions.DefaultProjectRoles;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Migrates the V45 user groups and creates the permission store with a default role schema and role assignments
 * derived from the old group roles.
 */
public class MigrateVersion45PermissionIndex implements IMultiStoreMigrator {

	/** The user-groups store. */
	private static final String USER_GROUP_INDEX_NAME = "user-groups";

	/** The permission store to create new for roles and permissions. */
	private static final String PERMISSION_INDEX_NAME = "permissions";

	/**
	 * Maps the class names stored in the serialized bytes to the classes of this package and of
	 * permissions_v62; it is used both to read the old groups and to write every new object.
	 */
	private final ClassNameMigrator classNameMigrator;

	public MigrateVersion45PermissionIndex() {
		classNameMigrator = new ClassNameMigrator();

		classNameMigrator.registerUnmigratedClass("org.solmerio.engine.service.shared.data.EPermission",
				UnmigratedV45EPermission.class);

		classNameMigrator.registerUnmigratedClass("org.solmerio.engine.service.shared.data.ERole",
				UnmigratedV45ERole.class);

		classNameMigrator.registerUnmigratedClass("org.solmerio.engine.service.shared.data.UserGroup",
				UnmigratedV45UserGroup.class);

		// The same stored class name is registered above with UnmigratedV45UserGroup and here with
		// MigratedV45UserGroup. This matters because migrate deserializes old groups into the
		// former while migrateGroupsAndCreatePermissions serializes the latter.
		classNameMigrator.registerMigratedClass("org.solmerio.engine.service.shared.data.UserGroup",
				MigratedV45UserGroup.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.index.shared.ISubject", MigratedV45ISubject.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.service.permissions.SubjectRoleAssignments",
				MigratedV45SubjectRoleAssignments.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.index.shared.ESubjectType",
				MigratedV45ESubjectType.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.EBasicPermissionScope",
				MigratedV45EBasicPermissionScope.class);
		// The V62 role classes are registered so that the role schema and the role assignments
		// written by this migrator carry the engine's class names.
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.DefaultGlobalRoles",
				UnmigratedV62DefaultGlobalRoles.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.DefaultProjectRoles",
				UnmigratedV62DefaultProjectRoles.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.EBasicRole",
				UnmigratedV62EBasicRole.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.EGlobalPermission",
				UnmigratedV62EGlobalPermission.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.EProjectPermission",
				UnmigratedV62EProjectPermission.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.GlobalRole",
				UnmigratedV62GlobalRole.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.IRole",
				UnmigratedV62IRole.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.ProjectRole",
				UnmigratedV62ProjectRole.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.RoleBase",
				UnmigratedV62RoleBase.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.RoleSchema",
				UnmigratedV62RoleSchema.class);

		// Both the old and the new group class hold a V45EAuthenticationTool field, so this enum
		// is needed both when reading and when writing groups.
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.EAuthenticationTool",
				V45EAuthenticationTool.class);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V45;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getInputStoreNames() {
		// Only the old groups are read; the permission store has no V45 input.
		return CollectionUtils.asHashSet(USER_GROUP_INDEX_NAME);
	}

	@Override
	public Set<String> getOutputStoreNames() {
		// The group store is rewritten, and the permission store is filled from scratch.
		return CollectionUtils.asHashSet(USER_GROUP_INDEX_NAME, PERMISSION_INDEX_NAME);
	}

	@Override
	public void migrate(Map<String, IStore> inputStoresByName, Map<String, IStore> outputStoresByName)
			throws StorageException {
		IStore unmigratedUserGroupStore = inputStoresByName.get(USER_GROUP_INDEX_NAME);
		IStore migratedUserGroupStore = outputStoresByName.get(USER_GROUP_INDEX_NAME);

		// Every write to the permission store passes through compression, and the outer wrapper
		// supplies putWithString for string keys.
		ConvenientStore permissionStore = new ConvenientStore(
				new CompressingStore(outputStoresByName.get(PERMISSION_INDEX_NAME)));

		// The schema is written before any group is read, so it exists even when the group loop
		// later fails its check.
		writeDefaultRoleSchema(permissionStore);

		// All values are fetched in one call and their keys are dropped; the new keys are rebuilt
		// from each group's name.
		List<byte[]> rawUnmigratedGroups = unmigratedUserGroupStore
				.get(StorageUtils.listKeys(unmigratedUserGroupStore));
		// A value that fails to deserialize aborts the whole migration, and each value must
		// deserialize to an UnmigratedV45UserGroup.
		List<UnmigratedV45UserGroup> unmigratedUserGroups = CollectionUtils.mapWithException(rawUnmigratedGroups,
				classNameMigrator::deserialize);

		migrateGroupsAndCreatePermissions(migratedUserGroupStore, permissionStore, unmigratedUserGroups);
	}

	/**
	 * Migrates user groups by changing their internal structure and the resources they refer to. And creates the basis
	 * infrastructure for permissions in the default store {@link #PERMISSION_INDEX_NAME}.
	 */
	private void migrateGroupsAndCreatePermissions(IStore migratedUserGroupStore, ConvenientStore permissionStore,
			List<UnmigratedV45UserGroup> unmigratedUserGroups) throws StorageException, AssertionError {
		boolean foundAdministratorGroup = false;
		// Migrated groups are collected here and stored in a single put, only after the
		// administrator check passes.
		PairList<byte[], byte[]> rawMigratedUserGroups = new PairList<>();

		for (UnmigratedV45UserGroup unmigratedGroup : unmigratedUserGroups) {
			// The role and the project set are not carried into the new group; they reappear only
			// as role assignments in the permission store.
			MigratedV45UserGroup migratedUserGroup = new MigratedV45UserGroup(unmigratedGroup.getName(),
				unmigratedGroup.getAuthenticationTool(), unmigratedGroup.getRemoteGroup(),
				unmigratedGroup.getRemoteServer());

			Set<String> usernames = new HashSet<>(unmigratedGroup.getUserNames());
			// The check is an exact, case-sensitive match on the group name, not on the role. A
			// group named "admins" with role ADMIN does not satisfy it.
			if ("Administrators".equals(migratedUserGroup.getName())) {
				foundAdministratorGroup = true;
			}

			usernames.forEach(migratedUserGroup::addUser);
			// Each entry is keyed by the group name's bytes and holds the group serialized with
			// the migrated class names.
			rawMigratedUserGroups.add(StringUtils.stringToBytes(migratedUserGroup.getName()),
					classNameMigrator.serialize(migratedUserGroup));

			// The assignment record is written at once for each group, before the administrator
			// check below.
			assignDefaultRoles(permissionStore, unmigratedGroup);
		}

		// If this fails, the permission store already holds the schema and all group assignments,
		// but the group store has received nothing.
		CCSMAssert.isTrue(foundAdministratorGroup,
				"Administrators group is missing. Please recreate a default group with role ADMIN called 'Administrators' before backup import.");
		migratedUserGroupStore.put(rawMigratedUserGroups);
	}

	/**
	 * Creates a role schema using default roles from V62 and writes it into the permissions store.
	 */
	private void writeDefaultRoleSchema(ConvenientStore permissionStore) throws StorageException {
		UnmigratedV62RoleSchema roleSchema = new UnmigratedV62RoleSchema();

		for (UnmigratedV62ProjectRole role : UnmigratedV62DefaultProjectRoles.CHANGEABLE_PROJECT_ROLES) {
			roleSchema.setProjectRole(null, role);
		}

		for (UnmigratedV62GlobalRole role : UnmigratedV62DefaultGlobalRoles.CHANGEABLE_GLOBAL_ROLES) {
			roleSchema.setGlobalRole(null, role);
		}

		permissionStore.putWithString(UnmigratedV62PermissionIndexKeyUtils.createRoleSchemaKey(),
				classNameMigrator.serialize(roleSchema));
	}

	/**
	 * Assigns the default roles corresponding to the old {@link UnmigratedV45ERole} of the given group and writes the
	 * resulting role assignments into the permission store.
	 */
	private void assignDefaultRoles(ConvenientStore permissionStore, UnmigratedV45UserGroup unmigratedGroup)
			throws StorageException {
		String groupName = unmigratedGroup.getName();
		// The record is tied to the group as a GROUP subject, with the group name as its id.
		MigratedV45SubjectRoleAssignments roleAssignments = new MigratedV45SubjectRoleAssignments(
				MigratedV45ESubjectType.GROUP, groupName);

		// The group constructor asserts that the role is not null. Each of the five
		// UnmigratedV45ERole values has its own case, so the default branch is reached only if
		// that enum gains a value.
		switch (unmigratedGroup.getRole()) {
		case ADMIN:
			assignAdminRoles(roleAssignments);
			break;
		case BUILD:
			assignRoleOnProjects(unmigratedGroup, roleAssignments, DefaultProjectRoles.BUILD);
			break;
		case DEVELOPER:
			assignRoleOnProjects(unmigratedGroup, roleAssignments, DefaultProjectRoles.DEVELOPER);
			break;
		case PROJECT_LEAD:
			assignRoleOnProjects(unmigratedGroup, roleAssignments, DefaultProjectRoles.PROJECT_LEAD);
			break;
		case PROJECT_ADMIN:
			assignProjectAdminRoles(unmigratedGroup, roleAssignments);
			break;
		default:
			CCSMAssert.fail("Unexpected ERole value.");
		}

		// The key is built from the engine's ESubjectType.GROUP, while the record itself stores
		// MigratedV45ESubjectType.GROUP.
		permissionStore.putWithString(
				UnmigratedV62PermissionIndexKeyUtils
						.createRoleAssignmentKey(ESubjectType.GROUP, groupName),
				classNameMigrator.serialize(roleAssignments));
	}

	/**
	 * The old PROJECT_ADMIN maps to the following: PROJECT_ADMIN on each listed project and on all
	 * projects, OWNER on analysis profiles and on metric threshold configurations, and the
	 * project-creator global role. For example, a group with projects {a, b} gets project roles
	 * for a and b, one global project role, two basic-scope entries and one global role.
	 */
	private void assignProjectAdminRoles(UnmigratedV45UserGroup unmigratedGroup,
			MigratedV45SubjectRoleAssignments roleAssignments) {
		assignRoleOnProjects(unmigratedGroup, roleAssignments, DefaultProjectRoles.PROJECT_ADMIN);
		roleAssignments.addGlobalProjectRole(DefaultProjectRoles.PROJECT_ADMIN);
		roleAssignments.addGlobalBasicRole(MigratedV45EBasicPermissionScope.ANALYSIS_PROFILES,
				MigratedV62EBasicRole.OWNER);
		roleAssignments.addGlobalBasicRole(MigratedV45EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
				MigratedV62EBasicRole.OWNER);
		roleAssignments.addGlobalRole(MigratedV62DefaultGlobalRoles.PROJECT_CREATOR);
	}

	/**
	 * The old project list is ignored here. Admins get the instance-admin global role,
	 * PROJECT_ADMIN on all projects, and OWNER on every one of the five basic permission scopes.
	 */
	private static void assignAdminRoles(MigratedV45SubjectRoleAssignments roleAssignments) {
		roleAssignments.addGlobalRole(MigratedV62DefaultGlobalRoles.INSTANCE_ADMIN);
		roleAssignments.addGlobalProjectRole(DefaultProjectRoles.PROJECT_ADMIN);
		Arrays.stream(MigratedV45EBasicPermissionScope.values())
				.forEach(scope -> roleAssignments.addGlobalBasicRole(scope, MigratedV62EBasicRole.OWNER));
	}

	/**
	 * Each project id or alias gets the given role. A group with no projects adds nothing here,
	 * yet its empty record is still written by assignDefaultRoles.
	 */
	private static void assignRoleOnProjects(UnmigratedV45UserGroup unmigratedGroup,
			MigratedV45SubjectRoleAssignments roleAssignments, ProjectRole projectRole) {
		unmigratedGroup.getProjects().forEach(project -> roleAssignments.addProjectRole(project, projectRole));
	}

}
