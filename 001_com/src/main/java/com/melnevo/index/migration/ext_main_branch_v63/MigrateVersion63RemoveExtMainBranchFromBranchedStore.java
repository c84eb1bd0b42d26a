/*
 * Copies every entry of a branched store into a new store and renames the system-level branch to
 * the project's default branch on the way. The default branch comes from the migration context, so
 * setContext must run before migrate. Both stores are wrapped in CompressingStore, and keys are
 * read in chunks. Each entry is handed to a BranchRenamingBranchedStoreWriter, which gets the
 * rename map, a cache size and the temp store factory, and is closed with finishWrite at the end.
 */
package com.melnevo.index.migration.ext_main_branch_v63;

import com.melnevo.index.external.tools.BranchRenamingBranchedStoreWriter;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IBatchStorageMigrator;
import org.solmerio.engine.index.migration.IStorageMigrator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.factory.IFactory;

public class MigrateVersion63RemoveExtMainBranchFromBranchedStore implements IBatchStorageMigrator {

	/** Entries that get fetched at a time. Can be overridden with system property. */
	private static final int CHUNK_SIZE = Integer.parseInt(System
			.getProperty("com.melnevo.migration-v63.chunk.size", Long.toString(200L)));

	/** Cache size in bytes. Can be overridden with system property. */
	private static final int CACHE_SIZE_IN_BYTES = Integer
			.parseInt(System.getProperty("com.melnevo.migration-v63.cache-size", "512")) * 1024 * 1024;

	/**
	 * Set by setContext and read only in migrate, where it supplies the project configuration used
	 * to find the default branch.
	 */
	private IStorageMigrator.MigrationContext migrationContext;

	@Override
	public void setContext(IStorageMigrator.MigrationContext context) {
		this.migrationContext = context;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V63;
	}

	@Override
	public void migrate(IStore inputStore, IStore outputStore, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		IStore compressedInputStore = new CompressingStore(inputStore);
		IStore compressedOutputStore = new CompressingStore(outputStore);

		// Empty when no connector of the project has a known type; an assertion fails when the
		// connectors yield more than one distinct branch name.
		Optional<String> defaultBranchName = MigrateVersion63ExtMainBranchUtils.determineDefaultBranch(migrationContext);

		// Without a default branch, entries are copied without renaming any branch.
		Map<String, String> branchRenames = Collections.emptyMap();
		if (defaultBranchName.isPresent()) {
			branchRenames = Collections.singletonMap(MigrateVersion63ExtMainBranchUtils.EXT_MAIN_BRANCH,
					defaultBranchName.get());
		}

		BranchRenamingBranchedStoreWriter storeWriter = new BranchRenamingBranchedStoreWriter(compressedOutputStore,
				branchRenames, CACHE_SIZE_IN_BYTES, tempStoreFactory);
		// Keys arrive in chunks of CHUNK_SIZE (200 unless the property is set), and each chunk
		// costs one bulk get. The returned values are index-aligned with the keys, so value i
		// belongs to key i.
		StorageUtils.batchProcessKeys(compressedInputStore, CHUNK_SIZE, keys -> {
			List<byte[]> valuesChunk = compressedInputStore.get(keys);
			for (int i = 0; i < keys.size(); i++) {
				storeWriter.migrateAndWriteStoreEntry(keys.get(i), valuesChunk.get(i));
			}
		});

		// Runs only after the last chunk, so the writer has received every entry before it
		// completes its output.
		storeWriter.finishWrite();
	}
}
