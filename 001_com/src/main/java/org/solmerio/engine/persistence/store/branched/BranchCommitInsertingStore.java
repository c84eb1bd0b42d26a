package org.solmerio.engine.persistence.store.branched;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * View of a branched raw store that reads as of a commit and writes into the layer of that
 * commit. The commit is created (with the given parent) on the first write if it does not exist.
 */
public class BranchCommitInsertingStore extends BranchCommitReadingStore {

	/** The commit written to. */
	private final byte[] commitName;

	/** The parent for the commit if it has to be created; may be null. */
	private final byte[] parentCommitName;

	/** Used to create the commit. */
	private final CommitLayeringBranchingLayer branchingLayer;

	/** Whether the commit is known to exist. */
	private boolean commitExists;

	/** Constructor. */
	public BranchCommitInsertingStore(IStore rawStore, byte[] commitName, byte[] parentCommitName)
			throws StorageException {
		super(rawStore, commitName);
		this.commitName = commitName;
		this.parentCommitName = parentCommitName;
		this.branchingLayer = new CommitLayeringBranchingLayer(rawStore);
		// The superclass finds layers only for a commit that already exists, so a non-empty array
		// means no creation is needed.
		this.commitExists = layers.length > 0;
		if (!commitExists && parentCommitName != null) {
			// read through the parent until the commit exists
			BranchCommitInfo parent = branchingLayer.readCommit(parentCommitName);
			if (parent != null) {
				// Before the first write, reads see the parent chain; the commit's own layer is
				// listed first but holds no entries yet.
				layers = withPredecessors(commitName, withPredecessors(parentCommitName,
						BranchCommitInfoBasedBranchingLayerBase.predecessorsOf(parent)));
			}
		}
	}

	/** Creates the commit if needed. */
	private synchronized void ensureCommit() throws StorageException {
		if (commitExists) {
			return;
		}
		// Created only on the first write, so a store that is only read never adds a commit. The
		// returned info supplies the layers, so an already existing commit keeps its own parent
		// chain.
		BranchCommitInfo commitInfo = branchingLayer.createCommitIfMissing(commitName, parentCommitName);
		layers = withPredecessors(commitName, BranchCommitInfoBasedBranchingLayerBase.predecessorsOf(commitInfo));
		commitExists = true;
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();
		keysValues.add(key, value);
		put(keysValues);
	}

	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		// The commit info is written before any entries of its layer.
		ensureCommit();
		PairList<byte[], byte[]> rawEntries = new PairList<>();
		for (int i = 0; i < keysValues.size(); i++) {
			byte[] value = keysValues.getSecond(i);
			byte[] stored;
			if (value == null) {
				// A removal writes a tomb stone into this layer rather than deleting, so it also
				// hides values of predecessor commits.
				stored = TOMB_STONE;
			} else if (needsReference(value)) {
				stored = createReference(value);
				// The data entry goes into the same batch as the layer entry that refers to it.
				rawEntries.add(dataKey(stored), value);
			} else {
				stored = value;
			}
			rawEntries.add(layerKey(commitName, keysValues.getFirst(i)), stored);
		}
		rawStore.put(rawEntries);
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		put(key, null);
	}

	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (byte[] key : keys) {
			keysValues.add(key, null);
		}
		put(keysValues);
	}

	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		// Keys come from the read view, so keys inherited from predecessor layers are included;
		// each gets a tomb stone in this layer.
		scanKeys(prefix, (key, value) -> {
			synchronized (keys) {
				keys.add(key);
			}
		});
		remove(keys);
	}
}
