/*
 * Rewrites the serialized values of an unbranched store so that commit descriptors naming the
 * system-level branch name the project's default branch instead. The base class hands each parsed
 * entity pool to migrate. The branch name is resolved from the context on first use and then
 * cached.
 */
package com.melnevo.index.migration.ext_main_branch_v63;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;
import com.melnevo.index.external.tools.BranchRenamingBranchedStoreWriter;

import java.util.Collections;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

public class MigrateVersion63RemoveExtMainBranchFromUnBranchedStore extends SerializedValueMigratorBase {

	private IStorageMigrator.MigrationContext migrationContext;

	/** The name of the default branch. */
	private String defaultBranchName;

	public MigrateVersion63RemoveExtMainBranchFromUnBranchedStore(boolean compressed) {
		super(compressed);
	}

	@Override
	public void setContext(IStorageMigrator.MigrationContext context) {
		this.migrationContext = context;
	}

	private String getDefaultBranchName() {
		if (defaultBranchName == null) {
			// Optional.get throws NoSuchElementException when no connector has a known type, so
			// this migration needs a resolvable default branch. The null check means the
			// connectors are scanned only once per instance.
			defaultBranchName = MigrateVersion63ExtMainBranchUtils.determineDefaultBranch(migrationContext).get();
		}
		return defaultBranchName;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V63;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException {
		BranchRenamingBranchedStoreWriter.migrateAllCommitDescriptors(entityPool, Collections.singletonMap(
				MigrateVersion63ExtMainBranchUtils.EXT_MAIN_BRANCH, getDefaultBranchName()));
	}
}
