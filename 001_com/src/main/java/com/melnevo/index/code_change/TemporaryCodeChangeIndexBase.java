package com.melnevo.index.code_change;

import java.io.Serializable;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** The base class for the Code Change synchronization. */
public abstract class TemporaryCodeChangeIndexBase<T extends Serializable>
		extends SerializationBasedValueIndexBase<T> implements IRollbackableIndex, IProjectIndex {

	/** Separator between the branch name and the data specific part of a key. */
	protected static final String KEY_SEPARATOR = "-_##-##_-";

	/** Key in the index under which the analyzed timestamp of a branch is stored */
	private static final String ANALYZED_TIMESTAMP_KEY = "analysis-timestamp";

	/** Constructor. */
	protected TemporaryCodeChangeIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Clears the stored entries for the given branch.
	 */
	public void clear(String branch) throws StorageException {
		// makeKey(branch, "") gives "main-_##-##_-" for branch "main". The separator keeps this
		// from also clearing a branch such as "main2".
		store.removeByPrefix(StringUtils.stringToBytes(makeKey(branch, "")));
	}

	/** Returns the current timestamp. */
	public Long getCurrentTimestamp(CommitDescriptor commit) throws StorageException {
		return getCurrentTimestamp(commit.getBranchName());
	}

	/** Returns the current timestamp by an explicitly specified branch. */
	private Long getCurrentTimestamp(String branch) throws StorageException {
		return getSerializable(branch, ANALYZED_TIMESTAMP_KEY);
	}

	/**
	 * Clears the entries of every given branch whose analyzed timestamp is newer than the given rollback timestamp.
	 */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		for (String branch : timestampByBranch.keySet()) {
			Long currentTimestamp = getCurrentTimestamp(branch);
			// A branch with no stored timestamp is left untouched. A timestamp equal to the
			// rollback timestamp is kept; only a strictly newer one clears the branch.
			if (currentTimestamp != null && currentTimestamp > timestampByBranch.get(branch)) {
				clear(branch);
			}
		}
	}

	public void setCurrentCommit(CommitDescriptor commit) throws StorageException {
		// This timestamp is what performRollback compares against, and a new RefactoringDetector
		// is created with it.
		setSerializable(commit.getBranchName(), ANALYZED_TIMESTAMP_KEY, commit.getTimestamp());
	}

	/**
	 * Creates a key of the form '(branchName)KEY_SEPARATOR(dataSpecificKey)'
	 */
	protected static String makeKey(String branchName, String dataSpecificKey) {
		// For example, makeKey("main", "x") gives "main-_##-##_-x". Every key of this index starts
		// with its branch and the separator, so clear(branch) reaches all of them.
		return branchName + KEY_SEPARATOR + dataSpecificKey;
	}

	/**
	 * Retrieves the raw serialized object from this index and deserializes it.
	 */
	@SuppressWarnings("unchecked")
	protected <S extends Serializable> S getSerializable(String currentBranch, String key) throws StorageException {
		// The cast is unchecked; if the stored type differs from S, the ClassCastException
		// surfaces at the caller's assignment. A missing key is returned as null by the callers'
		// contract here.
		return (S) StorageUtils.deserialize(store.getWithString(makeKey(currentBranch, key)));
	}

	/**
	 * Serializes and stores the given object for the current branch/commit with the given key.
	 */
	protected void setSerializable(String currentBranch, String key, Serializable item) throws StorageException {
		store.putWithString(makeKey(currentBranch, key), StorageUtils.serialize(item));
	}
}
