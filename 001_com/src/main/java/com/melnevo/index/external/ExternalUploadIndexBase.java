package com.melnevo.index.external;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class contains common functionality to store external uploads in an
 * index.
 */
public abstract class ExternalUploadIndexBase<COMMIT extends Serializable>
		extends IndexBase implements IProjectIndex {

	/** The key to use to store the commit info in an index. */
	public static final String COMMIT_KEY = "#-#commit#-#";

	/**
	 * Default constructor.
	 */
	protected ExternalUploadIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Returns the commit (for which this index is used) for which
	 * corresponding data has been stored.
	 */
	public COMMIT getCommitInfo() throws StorageException {
		// The commit info lives in the same store as the data, under a fixed key that is never a
		// path key.
		return StorageUtils.deserialize(store.getWithString(COMMIT_KEY));
	}

	/** Sets the commit info for the commit being uploaded. */
	public void setCommitInfo(COMMIT commitInfo) throws StorageException {
		store.putWithString(COMMIT_KEY, StorageUtils.serialize(commitInfo));
	}

	/**
	 * Loads the commits corresponding to the given resource layer.
	 */
	@SuppressWarnings("unchecked")
	public static <COMMIT> List<COMMIT> loadCommitInfos(
			CommitLayeringBranchingLayer branchingLayer) throws StorageException {
		// Commit keys of the branching layer are turned into commit names first, because values
		// are read per commit name.
		List<byte[]> commitNames = CollectionUtils.map(
				branchingLayer.getCommitKeys(), value -> BranchCommitInfoBasedBranchingLayerBase
                        .extractCommitNameFromCommitKey(value));
		// One value is read for each commit name, always under COMMIT_KEY, so the list keeps the
		// order of the commit keys.
		List<byte[]> values = branchingLayer.getValues(commitNames,
				StringUtils.stringToBytes(COMMIT_KEY));
		// The cast is unchecked; the caller's type parameter must match what was serialized under
		// COMMIT_KEY.
		return (List<COMMIT>) CollectionUtils.mapWithException(values,
				value -> StorageUtils.deserialize(value));
	}

	/**
	 * Loads the commit info for the provided resource layer which corresponds
	 * to the provided commit.
	 */
	@SuppressWarnings("unchecked")
	public static <COMMIT> COMMIT loadCommitInfo(CommitLayeringBranchingLayer branchingLayer, CommitDescriptor commit) throws StorageException {
		// The commit name is derived from branch and timestamp, so any commit with that branch and
		// timestamp resolves to the same entry.
		byte[] commitName = BranchCommitInfoBasedBranchingLayerBase
				.createCommitName(commit.getBranchName(), commit.getTimestamp());
		List<byte[]> values = branchingLayer.getValues(Arrays.asList(commitName),
				StringUtils.stringToBytes(COMMIT_KEY));
		// Only one name is requested, so the single result is taken from position zero.
		return (COMMIT) StorageUtils.deserialize(values.get(0));
	}
}
