/*
 * Copies the permission index from an input store to an output store. Raw role-assignment entries
 * are copied byte for byte. The role schema is read through a class-name mapping into local copies
 * of the permission classes, then rebuilt as separate global and project role entries. One
 * ClassNameMigrator, filled in the constructor, handles both the reading and the writing, so it
 * must be fully registered before migrate runs. Both admin roles are left out, and permission
 * constants are matched across the two enums by name.
 */
package com.melnevo.index.migration.permissions_v62;

import com.melnevo.index.migration.ClassNameMigrator;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IBatchStorageMigrator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.service.permissions.PermissionIndexKeyUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Migrates the permission index of a Melnevo instance.
 */
public class MigrateVersion62PermissionIndex implements IBatchStorageMigrator {

	/**
	 * Shared by migrateRoles and both role writers; it is used to deserialize the input and to
	 * serialize the output, so its two registration sets must cover the same class names.
	 */
	private final ClassNameMigrator classNameMigrator = new ClassNameMigrator();

	/**
	 * The same ten stored class names are registered twice: once against an Unmigrated copy for
	 * reading and once against a Migrated copy for writing. A name added to one list without the
	 * other leaves that class unmapped on one side.
	 */
	public MigrateVersion62PermissionIndex() {
		// original classes
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.DefaultGlobalRoles",
				UnmigratedV62DefaultGlobalRoles.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.DefaultProjectRoles",
				UnmigratedV62DefaultProjectRoles.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.roles.EBasicRole",
				UnmigratedV62EBasicRole.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.roles.EGlobalPermission",
				UnmigratedV62EGlobalPermission.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.roles.EProjectPermission",
				UnmigratedV62EProjectPermission.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.roles.GlobalRole",
				UnmigratedV62GlobalRole.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.roles.IRole",
				UnmigratedV62IRole.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.roles.ProjectRole",
				UnmigratedV62ProjectRole.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.roles.RoleBase",
				UnmigratedV62RoleBase.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.RoleSchema",
				UnmigratedV62RoleSchema.class);

		// migrated classes
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.DefaultGlobalRoles",
				MigratedV62DefaultGlobalRoles.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.DefaultProjectRoles",
				MigratedV62DefaultProjectRoles.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.EBasicRole",
				MigratedV62EBasicRole.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.EGlobalPermission",
				MigratedV62EGlobalPermission.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.EProjectPermission",
				MigratedV62EProjectPermission.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.GlobalRole",
				MigratedV62GlobalRole.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.IRole",
				MigratedV62IRole.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.ProjectRole",
				MigratedV62ProjectRole.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.RoleBase",
				MigratedV62RoleBase.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.RoleSchema",
				MigratedV62RoleSchema.class);
	}

	/**
	 * Migrates the permission index.
	 *
	 * @param inputStore the input store that contains the current permission index (v62).
	 * @param outputStore the output store where a migrated version of the index will be stored.
	 */
	@Override
	public void migrate(IStore inputStore, IStore outputStore,
			IFactory<IStore, StorageException> tempStoreFactory) throws StorageException {

		// Both stores get the same CompressingStore and ConvenientStore wrapping, so the bytes
		// copied in transferRoleAssignments pass through matching layers on read and write.
		ConvenientStore unmigratedPermissionsStore = new ConvenientStore(new CompressingStore(inputStore));
		ConvenientStore migratedPermissionsStore = new ConvenientStore(new CompressingStore(outputStore));
		// Both steps only read from the input store and only write to the output store.
		transferRoleAssignments(unmigratedPermissionsStore, migratedPermissionsStore);
		migrateRoles(unmigratedPermissionsStore, migratedPermissionsStore);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V62;
	}

	/** Transfers the raw role assignments unchanged to the new store */
	private static void transferRoleAssignments(ConvenientStore unmigratedPermissionsStore, ConvenientStore migratedPermissionsStore)
			throws StorageException {
		// Every entry under the role-assignment prefix is fetched at once as key/value byte pairs,
		// with nothing decoded.
		PairList<byte[], byte[]> rawUnmigratedRoleAssignments = unmigratedPermissionsStore
				.getEntriesStartingWith(UnmigratedV62PermissionIndexKeyUtils.createAllRoleAssignmentKeyPrefix());
		migratedPermissionsStore.put(rawUnmigratedRoleAssignments);
	}

	private void migrateRoles(ConvenientStore unmigratedPermissionsStore, ConvenientStore migratedPermissionsStore)
			throws StorageException {
		// The whole role schema is stored as one value under a single string key.
		byte[] rawUnmigratedV62RoleSchema = unmigratedPermissionsStore.get(
				StringUtils.stringToBytes(UnmigratedV62PermissionIndexKeyUtils.createRoleSchemaKey()));
		// The cast works only if the registrations in the constructor make the stored schema come
		// back as UnmigratedV62RoleSchema; any other type throws ClassCastException here.
		UnmigratedV62RoleSchema unmigratedRoleSchema = (UnmigratedV62RoleSchema)
				classNameMigrator.deserialize(rawUnmigratedV62RoleSchema);
		// Global and project roles are written under separate keys built from each role's readable
		// name, so no schema object is written to the output.
		migrateGlobalRoles(unmigratedRoleSchema, migratedPermissionsStore);
		migrateProjectRoles(unmigratedRoleSchema, migratedPermissionsStore);
	}

	private void migrateGlobalRoles(UnmigratedV62RoleSchema unmigratedRoleSchema,
			ConvenientStore migratedPermissionStore) throws StorageException {
		for (UnmigratedV62GlobalRole unmigratedGlobalRole : unmigratedRoleSchema.getGlobalRoles()) {
			// The skipped role gets no key in the output store, even though the input schema
			// contains it.
			if (unmigratedGlobalRole.equals(UnmigratedV62DefaultGlobalRoles.INSTANCE_ADMIN)) {
				// the instance admin role is not migrated
				continue;
			}
			// This constructor passes no mutability flag, so MigratedV62RoleBase marks every
			// migrated role mutable, whatever the source role's flag was.
			MigratedV62GlobalRole migratedGlobalRole = new MigratedV62GlobalRole(
					unmigratedGlobalRole.getReadableName(),
					unmigratedGlobalRole.getDescription(),
					migrateGlobalPermissionsFrom(unmigratedGlobalRole));
			// The key comes only from the readable name, so two roles with the same name map to
			// the same key.
			migratedPermissionStore.putWithString(PermissionIndexKeyUtils.createGlobalRoleKey(
					unmigratedGlobalRole.getReadableName()),
					classNameMigrator.serialize(migratedGlobalRole));
		}
	}

	private static Set<MigratedV62EGlobalPermission> migrateGlobalPermissionsFrom(UnmigratedV62GlobalRole unmigratedGlobalRole) {
		Set<MigratedV62EGlobalPermission> migratedPermissions = new HashSet<>();
		for (UnmigratedV62EGlobalPermission unmigratedPermission : unmigratedGlobalRole.getPermissions()) {
			// Each constant is mapped by name, so CREATE_PROJECTS becomes CREATE_PROJECTS. A name
			// that is missing from the migrated enum makes valueOf throw IllegalArgumentException
			// and stops the migration.
			migratedPermissions.add(MigratedV62EGlobalPermission.valueOf(unmigratedPermission.name()));
		}
		return migratedPermissions;
	}

	private void migrateProjectRoles(UnmigratedV62RoleSchema unmigratedRoleSchema,
			ConvenientStore migratedPermissionStore) throws StorageException {
		for (UnmigratedV62ProjectRole unmigratedProjectRole : unmigratedRoleSchema.getProjectRoles()) {
			// The project admin role is skipped here in the same way as the instance admin role in
			// migrateGlobalRoles.
			if (unmigratedProjectRole.equals(UnmigratedV62DefaultProjectRoles.PROJECT_ADMIN)) {
				// the project admin role is not migrated
				continue;
			}
			// As with global roles, the three-argument constructor makes the migrated project role
			// mutable.
			MigratedV62ProjectRole migratedProjectRole = new MigratedV62ProjectRole(
					unmigratedProjectRole.getReadableName(),
					unmigratedProjectRole.getDescription(),
					migrateProjectPermissionsFrom(unmigratedProjectRole));
			migratedPermissionStore.putWithString(PermissionIndexKeyUtils.createProjectRoleKey(
					unmigratedProjectRole.getReadableName()),
					classNameMigrator.serialize(migratedProjectRole));
		}
	}

	private static Set<MigratedV62EProjectPermission> migrateProjectPermissionsFrom(
			UnmigratedV62ProjectRole unmigratedProjectRole) {
		Set<MigratedV62EProjectPermission> migratedPermissions = new HashSet<>();
		for (UnmigratedV62EProjectPermission unmigratedPermission : unmigratedProjectRole.getPermissions()) {
			// This one permission is split in two, so {VIEW, EDIT_BLACKLIST} becomes {VIEW,
			// EXCLUDE_RED_FINDINGS, EXCLUDE_YELLOW_FINDINGS}. Because the result is a HashSet, a
			// role that already holds either exclusion permission keeps a single copy of it.
			if (unmigratedPermission == UnmigratedV62EProjectPermission.EDIT_BLACKLIST) {
				migratedPermissions.add(MigratedV62EProjectPermission.EXCLUDE_RED_FINDINGS);
				migratedPermissions.add(MigratedV62EProjectPermission.EXCLUDE_YELLOW_FINDINGS);
			} else {
				// Every other permission is matched by constant name, so any name other than
				// EDIT_BLACKLIST must also exist in MigratedV62EProjectPermission, or valueOf
				// throws.
				migratedPermissions.add(MigratedV62EProjectPermission.valueOf(unmigratedPermission.name()));
			}
		}
		return migratedPermissions;
	}
}
