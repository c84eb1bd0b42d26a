/*
 * Rewrites stored global roles so that each one also grants CREATE_SUPPORT_REQUEST, one key/value
 * pair at a time. Only entries whose key starts with "GLOBAL_ROLE#" are changed, and every key is
 * kept. Such a value is decompressed, deserialized through the class-name mappings set up in the
 * constructor as a v62 role, and converted to a v67 role with the extra permission. It is then
 * serialized and compressed again. Every other entry passes through untouched.
 */
package com.melnevo.index.migration.permissions_v67;

import com.melnevo.core.migration.store.MigrateCompressedIndexUtils;
import com.melnevo.index.migration.ClassNameMigrator;
import com.melnevo.index.migration.permissions_v62.MigratedV62EGlobalPermission;
import com.melnevo.index.migration.permissions_v62.MigratedV62GlobalRole;
import com.melnevo.index.migration.permissions_v62.MigratedV62IRole;
import com.melnevo.index.migration.permissions_v62.MigratedV62RoleBase;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Migrates the global roles of the permission index to the v67 classes. The
 * stored roles are read with the v62 classes.<br>
 * <br>
 *
 * In the permission index the {@link MigratedV67GlobalRole} and the
 * {@link MigratedV67EGlobalPermission} changed. The new permission
 * CREATE_SUPPORT_REQUEST is granted to every global role.
 */
public class MigrateVersion67SupportRequestPermission implements IPointwiseStorageMigrator {

	/**
	 * Holds the class-name mappings registered in the constructor; both deserialize and serialize
	 * in migrate depend on them.
	 */
	private final ClassNameMigrator classNameMigrator = new ClassNameMigrator();

	private static final String GLOBAL_ROLE_CLASS_NAME = "org.solmerio.engine.service.permissions.roles.GlobalRole";

	public MigrateVersion67SupportRequestPermission() {
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.roles.EGlobalPermission",
				MigratedV62EGlobalPermission.class);
		// The cast in migrate relies on this mapping, which makes a stored GlobalRole come back as
		// MigratedV62GlobalRole.
		classNameMigrator.registerUnmigratedClass(GLOBAL_ROLE_CLASS_NAME,
				MigratedV62GlobalRole.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.roles.EGlobalPermission",
				MigratedV62EGlobalPermission.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.permissions.roles.IRole", MigratedV62IRole.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.permissions.roles.RoleBase",
				MigratedV62RoleBase.class);
		// The same stored class names are paired with the v67 classes, so the converted role and
		// its permission enum are serialized under the names the stored data already uses.
		classNameMigrator.registerMigratedClass(GLOBAL_ROLE_CLASS_NAME,
				MigratedV67GlobalRole.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.EGlobalPermission",
				MigratedV67EGlobalPermission.class);
	}

	/** {@inheritDoc} */
	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		String stringKey = StringUtils.bytesToString(key);
		// The key prefix is the only test for whether an entry is a global role, so every value
		// under this prefix must deserialize to a global role.
		if (stringKey.startsWith("GLOBAL_ROLE#")) {

			try {
				// Decompression and the later compression both use getVersion(), so the rewritten
				// value keeps the same compressed format as the value it replaces.
				value = MigrateCompressedIndexUtils.decompress(getVersion(), value);
				MigratedV62GlobalRole unmigratedGlobalRole = (MigratedV62GlobalRole) classNameMigrator
						.deserialize(value);
				byte[] serializedMigratedGlobalRole = classNameMigrator
						.serialize(migrate(unmigratedGlobalRole));
				serializedMigratedGlobalRole = MigrateCompressedIndexUtils
						.compress(getVersion(), serializedMigratedGlobalRole);
				return new Pair<>(key, serializedMigratedGlobalRole);
			} catch (IOException e) {
				// An IOException is wrapped so that migrate only throws the StorageException its
				// signature declares.
				throw new StorageException(e);
			}
		}
		// Entries other than global roles are returned exactly as they came in.
		return new Pair<>(key, value);
	}

	/**
	 * Permissions are carried across by enum constant name. For example, a role holding {BACKUP,
	 * CREATE_USERS} becomes {BACKUP, CREATE_USERS, CREATE_SUPPORT_REQUEST}. valueOf throws
	 * IllegalArgumentException for any v62 name that has no v67 constant.
	 */
	private static MigratedV67GlobalRole migrate(MigratedV62GlobalRole unmigratedGlobalRole) {
		// need to map the enum here, because the resulting list would
		// otherwise be of type MigratedV62EGlobalPermission
		List<MigratedV67EGlobalPermission> newPermissions = CollectionUtils.map(
				unmigratedGlobalRole.getPermissions(),
				permission -> MigratedV67EGlobalPermission.valueOf(permission.name()));

		// add CREATE_SUPPORT_REQUEST permission to every global role
		newPermissions.add(MigratedV67EGlobalPermission.CREATE_SUPPORT_REQUEST);

		// Name, description and mutability are copied unchanged. The HashSet merges a duplicate
		// CREATE_SUPPORT_REQUEST if the role already held it.
		return new MigratedV67GlobalRole(unmigratedGlobalRole.getReadableName(),
				unmigratedGlobalRole.description, unmigratedGlobalRole.isMutable(),
				new HashSet<>(newPermissions));
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V67;
	}
}
