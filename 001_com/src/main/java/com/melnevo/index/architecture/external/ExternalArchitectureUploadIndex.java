package com.melnevo.index.architecture.external;

import com.melnevo.index.external.ExternalUploadIndexBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Type of index for storing architecture file uploads. The index uses a branching layer to enable
 * branch creation.
 */
@Index(name = ExternalArchitectureUploadIndex.INDEX_NAME, options = {EStorageOption.BRANCHED, EStorageOption.BACKUP, EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK})
public class ExternalArchitectureUploadIndex extends ExternalUploadIndexBase<ArchitectureUploadInfo> {

	public static final String INDEX_NAME = "external-architecture-uploads";

	// Uses the delimiter-wrapped key so it is unlikely to clash with other keys in this store.
	private static final String ARCHITECTURES_PATH_KEY = "#-#architectures#-#";

	/**
	 * The index generally uses {@link StorageUtils} to store objects. Do not close the store from here.
	 */
	public ExternalArchitectureUploadIndex(IStore store) {
		super(store);
	}

	@Override
	public void setCommitInfo(ArchitectureUploadInfo commit) throws StorageException {
		super.setCommitInfo(commit);

		// Read-modify-write of the path set: concurrent commits could overwrite each other's
		// update.
		Set<String> newExistingArchitectures = new HashSet<>(getAllArchitecturePaths());
		newExistingArchitectures.addAll(commit.getUniformPaths());
		// Deletions are applied after additions, so a path both uploaded and deleted in one commit
		// ends up absent.
		newExistingArchitectures.removeAll(commit.getDeletedArchitectures());

		// Stored as a list built from a set, so the order is unspecified and there are no
		// duplicates.
		store.putWithString(ARCHITECTURES_PATH_KEY, StorageUtils.serialize(new ArrayList<>(newExistingArchitectures)));
	}

	/** Returns the list of all currently existing architecture paths */
	public List<String> getAllArchitecturePaths() throws StorageException {
		List<String> paths = StorageUtils.deserializeStringList(store.getWithString(ARCHITECTURES_PATH_KEY));
		// Before any commit info is stored, the result is an empty list rather than null.
		return CollectionUtils.emptyIfNull(paths);
	}
}
