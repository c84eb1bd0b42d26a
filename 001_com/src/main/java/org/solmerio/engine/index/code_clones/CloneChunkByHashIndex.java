package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The inverse of the {@link CloneChunkByPathIndex}: for each chunk hash and file, the positions of the chunks with
 * that hash in the file. Keys are {@code hash/uniformPath}.
 */
@Index(name = CloneChunkByHashIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class CloneChunkByHashIndex extends SerializationBasedValueIndexBase<int[]> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "clone-chunks-by-hash";

	/** Separates hash and uniform path in the keys (hashes contain no slash). */
	private static final String SEPARATOR = "/";

	/** Constructor. */
	public CloneChunkByHashIndex(IStore store) {
		super(store);
	}

	/** Records the chunks of the file (replacing the positions recorded for their hashes in that file). */
	public void addChunks(String uniformPath, List<CloneChunk> chunks) throws StorageException {
		PairList<String, int[]> entries = new PairList<>();
		for (Map.Entry<String, List<Integer>> entry : groupPositionsByHash(chunks).entrySet()) {
			// One key per hash and file, holding all positions of that hash in the file, e.g. a
			// hash at units 3 and 17 gives "hash/path" with [3, 17].
			entries.add(entry.getKey() + SEPARATOR + uniformPath, toArray(entry.getValue()));
		}
		// Only keys of hashes present now are written; entries of hashes the file no longer has
		// stay until removeChunks.
		setValues(entries);
	}

	/** Removes the file's entries for the hashes of the chunks. */
	public void removeChunks(String uniformPath, Collection<CloneChunk> chunks) throws StorageException {
		List<String> keys = new ArrayList<>();
		// Only the hashes matter for removal; the positions are ignored.
		for (String hash : groupPositionsByHash(chunks).keySet()) {
			keys.add(hash + SEPARATOR + uniformPath);
		}
		removeValues(keys);
	}

	/** Returns for each file containing chunks with the hash the positions of those chunks. */
	public PairList<String, int[]> getOccurrences(String hash) throws StorageException {
		// The separator is part of the prefix, so a hash that is a prefix of a longer hash does
		// not match that hash's entries.
		String prefix = hash + SEPARATOR;
		PairList<String, int[]> result = new PairList<>();
		PairList<String, int[]> entries = getEntriesStartingWith(prefix);
		for (int i = 0; i < entries.size(); i++) {
			result.add(entries.getFirst(i).substring(prefix.length()), entries.getSecond(i));
		}
		return result;
	}

	private static Map<String, List<Integer>> groupPositionsByHash(Collection<CloneChunk> chunks) {
		// TreeMap sorts the keys by hash; positions keep the chunk order of the list.
		Map<String, List<Integer>> positionsByHash = new TreeMap<>();
		for (CloneChunk chunk : chunks) {
			positionsByHash.computeIfAbsent(chunk.getHash(), hash -> new ArrayList<>())
					.add(chunk.getFirstUnitIndex());
		}
		return positionsByHash;
	}

	private static int[] toArray(List<Integer> values) {
		int[] result = new int[values.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = values.get(i);
		}
		return result;
	}
}
