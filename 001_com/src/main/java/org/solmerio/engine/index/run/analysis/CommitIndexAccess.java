package org.solmerio.engine.index.run.analysis;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.run.worker.RecordingStore;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StorageKey;

/**
 * Opens the indexes of a project as a run for one commit sees them: branched stores at the commit
 * on its branch (a branch without data in a store yet reads through the commit it was forked from),
 * as of the parent commits, and the global indexes. Writes to the indexes opened for writing are
 * recorded and handed out as {@link KeyDelta}s. Without a commit, the head of the default branch is
 * read.
 */
public class CommitIndexAccess {

	/** Access to the stored data. */
	private final IndexLayer indexLayer;

	/** The storage system of the project. */
	private final SchemaAwareStorageSystem projectStorageSystem;

	/** The commit of the run; {@code null} for runs at the head of the default branch. */
	private final ParentedCommitDescriptor commit;

	/** The recording stores of the indexes opened for writing, by index name. */
	private final Map<String, List<RecordingStore>> recordersByIndexName = new LinkedHashMap<>();

	/** Constructor. */
	public CommitIndexAccess(IndexLayer indexLayer, String projectId, ParentedCommitDescriptor commit)
			throws StorageException {
		this.indexLayer = indexLayer;
		this.projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		this.commit = commit;
	}

	/** @see #commit */
	public ParentedCommitDescriptor getCommit() {
		return commit;
	}

	/**
	 * Opens the project index of the given name at the commit; writes are recorded if requested (see
	 * {@link #obtainDeltas()}).
	 */
	public <T> T openIndex(String name, Class<T> indexClass, boolean recordWrites) throws StorageException {
		// Each call opens a new store. Opening an index twice for writing gives two recorders,
		// whose deltas obtainDeltas merges.
		IStore store = openStore(name, indexClass, commit);
		if (recordWrites) {
			RecordingStore recorder = new RecordingStore(store);
			recordersByIndexName.computeIfAbsent(name, key -> new ArrayList<>()).add(recorder);
			store = recorder;
		}
		return SchemaAwareStorageSystem.createIndex(indexClass, store);
	}

	/**
	 * Opens the project index of the given name as of the first parent of the commit (empty for a
	 * commit without parent).
	 */
	public <T> T openPreviousIndex(String name, Class<T> indexClass) throws StorageException {
		// Without a commit the parent stays null, so the head of the default branch is read.
		CommitDescriptor parent = null;
		if (commit != null) {
			parent = commit.getFirstParentCommit();
			if (parent == null) {
				// A commit without a parent reads its own branch just before its timestamp, so
				// writes of this commit are not seen.
				parent = new CommitDescriptor(commit.getBranchName(), commit.getTimestamp() - 1);
			}
		}
		return SchemaAwareStorageSystem.createIndex(indexClass, openStore(name, indexClass, parent));
	}

	/**
	 * Opens the project index of the given name as of each parent of the commit (an array of the class); a parent on
	 * the commit's branch is read just before the commit.
	 */
	public Object openParentIndexes(String name, Class<?> indexClass) throws StorageException {
		List<CommitDescriptor> parents = new ArrayList<>();
		if (commit != null) {
			// Without a commit the array is empty, so the loop below only runs when there is a
			// commit.
			parents.addAll(commit.getParentCommits());
		}
		Object indexes = Array.newInstance(indexClass, parents.size());
		for (int i = 0; i < parents.size(); i++) {
			CommitDescriptor parent = parents.get(i);
			// Example: a commit at 1000 whose parent at 900 is on its branch is read at 999.
			if (parent.getBranchName().equals(commit.getBranchName())) {
				// the branch as the commit finds it, with the commits of other repositories and uploads since the parent
				parent = new CommitDescriptor(parent.getBranchName(), commit.getTimestamp() - 1);
			}
			Array.set(indexes, i, SchemaAwareStorageSystem.createIndex(indexClass,
					openStore(name, indexClass, parent)));
		}
		return indexes;
	}

	/** Opens the branching layer of the branched project store of the given name. */
	public IBranchingLayer openBranchingLayer(String name, Class<?> indexClass) throws StorageException {
		return projectStorageSystem.openBranchingLayer(name, getIndexClass(name, indexClass));
	}

	/**
	 * Returns all keys of the project index of the given name at the commit as added keys, the input
	 * of a run that has to consider all data.
	 */
	public KeyDelta readAllKeys(String name) throws StorageException {
		List<StorageKey> keys = new ArrayList<>();
		// An empty prefix scans every key. The index class comes from the schema when the index is
		// known there; otherwise Object is used.
		openStore(name, getIndexClass(name, Object.class), commit).scanKeys(new byte[0],
				(key, value) -> keys.add(new StorageKey(key)));
		// Every key counts as added, and none as deleted.
		return new KeyDelta(keys, new ArrayList<>());
	}

	/** Opens the global index of the given name. */
	public <T> T openGlobalIndex(String name, Class<T> indexClass) throws StorageException {
		return indexLayer.openGlobalStorageSystem().openIndex(indexClass, name, null);
	}

	/**
	 * Returns the keys written and removed through the indexes opened for writing since the last call,
	 * by index name; indexes without changes are left out.
	 */
	public Map<String, KeyDelta> obtainDeltas() {
		Map<String, KeyDelta> deltas = new LinkedHashMap<>();
		recordersByIndexName.forEach((name, recorders) -> {
			for (RecordingStore recorder : recorders) {
				KeyDelta delta = recorder.obtainDelta();
				// Empty deltas are left out. Several recorders of one name are merged in the order
				// they were opened.
				if (!delta.isEmpty()) {
					deltas.merge(name, delta, KeyDeltaUtils::merge);
				}
			}
		});
		return deltas;
	}

	/**
	 * Opens the store of the index at the given commit (the head of the default branch if it is
	 * {@code null}: the storage system reads a branched store without branch on the default branch).
	 */
	private IStore openStore(String name, Class<?> indexClass, CommitDescriptor readCommit) throws StorageException {
		HistoryAccessOption option;
		if (readCommit == null) {
			option = HistoryAccessOption.readHeadUnbranched();
		} else {
			// the storage system reads (and writes) a branch without data in the store through its fork, as it does a
			// commit based on another branch after the branch's data (a later pre-commit upload)
			option = HistoryAccessOption.readTimestamp(readCommit.getBranchName(), readCommit.getTimestamp());
		}
		return projectStorageSystem.openStoreChecked(name, indexClass, projectStorageSystem, false, option);
	}

	/** Returns the class of the index of the given name from the schema, else the given class. */
	private Class<?> getIndexClass(String name, Class<?> defaultClass) throws StorageException {
		SchemaEntry entry = projectStorageSystem.getSchema().getEntry(name);
		if (entry == null) {
			return defaultClass;
		}
		try {
			// Passing false loads the class without running its static initializers.
			return Class.forName(entry.getIndexClassName(), false, getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new StorageException("Unknown class " + entry.getIndexClassName() + " of index " + name, e);
		}
	}
}
