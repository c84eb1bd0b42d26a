/*
 * Copies the whole permission index to the target store, then overwrites two of the copied
 * entries. The project creator global role gains CREATE_QUALITY_REPORTS. The "Administrators"
 * group gains the OWNER basic role in the REPORTS scope. Both updated values are read from the
 * unmigrated store, changed in memory and written to the target under the same key. Stored class
 * names are mapped to the v69 copies for reading and for writing alike. The two updates therefore
 * run only after the copy, so that their writes replace the copied values.
 */
package com.melnevo.index.migration.permissions_v69;

import com.melnevo.index.migration.ClassNameMigrator;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IBatchStorageMigrator;
import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.permissions.DefaultGlobalRoles;
import org.solmerio.engine.service.permissions.PermissionIndexKeyUtils;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Migrates the permission index to v69. The version 69 classes are used for
 * reading and writing.<br/>
 * <br/>
 *
 * It also adds the create quality report permission <br/>
 * <ul>
 * <li>to the project creator role (adding CREATE_QUALITY_REPORTS to its
 * global permissions)</li>
 * <li>to the "Administrators" group (adding REPORTS - OWNER to its global role
 * assignments).</li>
 * </ul>
 */
public class MigrateVersion69PermissionIndex implements IBatchStorageMigrator {

	/**
	 * Shared by both update helpers for their deserialize and serialize calls; its mappings are
	 * registered once in the constructor.
	 */
	private final ClassNameMigrator classNameMigrator = new ClassNameMigrator();

	/**
	 * Each class that can occur in a stored role or role assignment is mapped to its v69 copy.
	 * This includes the enums referenced from those objects, so the object graphs can be read and
	 * written back.
	 */
	public MigrateVersion69PermissionIndex() {
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.permissions.roles.GlobalRole",
				MigrateVersion69GlobalRole.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.permissions.roles.RoleBase",
				MigrateVersion69RoleBase.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.permissions.roles.EGlobalPermission",
				MigrateVersion69EGlobalPermission.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.permissions.roles.IRole",
				MigrateVersion69IRole.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.permissions.SubjectRoleAssignments",
				MigrateVersion69SubjectRoleAssignments.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.permissions.roles.EBasicPermissionScope",
				MigrateVersion69EBasicPermissionScope.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.ESubjectType",
				MigrateVersion69ESubjectType.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.permissions.roles.EBasicRole",
				MigrateVersion69EBasicRole.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.permissions.roles.EBasicPermission",
				MigrateVersion69EBasicPermission.class);
	}

	@Override
	public void migrate(IStore unmigratedPermissionIndex, IStore targetStore,
			IFactory<IStore, StorageException> tmpStoreFactory) throws StorageException {

		// Both stores get the same CompressingStore and ConvenientStore wrapping. Values therefore
		// move between them in one encoding, and the string-key get/put calls used below are
		// available.
		ConvenientStore unmigratedSystemVariableConvenientStore = new ConvenientStore(
				new CompressingStore(unmigratedPermissionIndex));
		ConvenientStore migratedSystemVariableIndex = new ConvenientStore(
				new CompressingStore(targetStore));

		// Runs before the two updates. Their puts then overwrite the copied entries instead of
		// being overwritten by the copy.
		StorageUtils.copyStore(unmigratedSystemVariableConvenientStore, migratedSystemVariableIndex);

		addCreateReportPermissionToProjectCreator(unmigratedSystemVariableConvenientStore,
				migratedSystemVariableIndex);
		addReportOwnerPermissionToAdministratorsGroup(unmigratedSystemVariableConvenientStore,
				migratedSystemVariableIndex);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V69;
	}

	private void addCreateReportPermissionToProjectCreator(ConvenientStore unmigratedSystemVariableConvenientStore,
			ConvenientStore migratedSystemVariableIndex) throws StorageException {

		// The key is built from the readable name of the current default project creator role. The
		// migration therefore only finds the role if it is stored under that name.
		String projectCreatorKey = PermissionIndexKeyUtils
				.createGlobalRoleKey(DefaultGlobalRoles.PROJECT_CREATOR.getReadableName());
		MigrateVersion69GlobalRole projectCreator = (MigrateVersion69GlobalRole) classNameMigrator
				.deserialize(unmigratedSystemVariableConvenientStore.getWithString(projectCreatorKey));

		// getPermissions returns the role's own set, so adding to it changes the object that is
		// then serialized. If the permission is already present, the set stays the same.
		projectCreator.getPermissions().add(MigrateVersion69EGlobalPermission.CREATE_QUALITY_REPORTS);
		// Writes under the same key, replacing the copy of the project creator role made earlier.
		migratedSystemVariableIndex.putWithString(projectCreatorKey,
				classNameMigrator.serialize(projectCreator));
	}

	private void addReportOwnerPermissionToAdministratorsGroup(ConvenientStore unmigratedSystemVariableConvenientStore,
			ConvenientStore migratedSystemVariableIndex) throws StorageException {
		// The key uses the current ESubjectType.GROUP together with the fixed group id
		// "Administrators".
		String adminGroupRoleAssignmentKey = PermissionIndexKeyUtils.createRoleAssignmentKey(ESubjectType.GROUP,
				"Administrators");
		MigrateVersion69SubjectRoleAssignments adminGroupRoleAssignments = (MigrateVersion69SubjectRoleAssignments) classNameMigrator
				.deserialize(unmigratedSystemVariableConvenientStore.getWithString(adminGroupRoleAssignmentKey));
		// Stores OWNER's readable name, "Owner", under the REPORTS scope. If the group had no
		// REPORTS entry, getGlobalBasicRoles creates one, giving REPORTS -> {"Owner"}. If "Owner"
		// is already there, the set does not change.
		adminGroupRoleAssignments.addGlobalBasicRole(MigrateVersion69EBasicPermissionScope.REPORTS, MigrateVersion69EBasicRole.OWNER);
		// Replaces the copied assignments of the Administrators group with the updated object.
		migratedSystemVariableIndex.putWithString(adminGroupRoleAssignmentKey,
				classNameMigrator.serialize(adminGroupRoleAssignments));
	}
}
