package org.solmerio.engine.index.code_clones;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores for each file (uniform path) its clone chunks in order. The chunk length the index was filled with is kept
 * under a hidden key.
 */
@Index(name = CloneChunkByPathIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class CloneChunkByPathIndex extends SerializationBasedValueIndexBase<ArrayList<CloneChunk>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "clone-chunks-by-path";

	/** The chunk length of indexes that hold no chunk length yet. */
	public static final int DEFAULT_CHUNK_LENGTH = 5;

	/** The hidden key of the chunk length. */
	private static final String CHUNK_LENGTH_KEY = "#chunk-length";

	/** Constructor. */
	public CloneChunkByPathIndex(IStore store) {
		super(store);
	}

	/** Returns the chunk length of the stored chunks. */
	public int getChunkLength() throws StorageException {
		byte[] value = store.get(toKey(CHUNK_LENGTH_KEY));
		if (value == null) {
			return DEFAULT_CHUNK_LENGTH;
		}
		// The length is stored as decimal text in UTF-8.
		return Integer.parseInt(new String(value, StandardCharsets.UTF_8));
	}

	/**
	 * Computes and stores the chunks of the files (replacing their previous chunks). The chunk length must be the same
	 * for all files of the index: a differing length removes all stored chunks first.
	 */
	public void insertFiles(List<TokenElementInfo> elements, int chunkLength) throws StorageException {
		// A length below one yields no usable chunks.
		if (chunkLength < 1) {
			throw new IllegalArgumentException("Chunk length must be positive: " + chunkLength);
		}
		// Chunks of different lengths have incomparable hashes, so all stored chunks are dropped
		// before the new length is used.
		if (chunkLength != getChunkLength() && !getAllKeys().isEmpty()) {
			removeValues(getAllKeys());
		}
		// Written before the files, so the stored length matches even when no element is given.
		store.put(toKey(CHUNK_LENGTH_KEY), String.valueOf(chunkLength).getBytes(StandardCharsets.UTF_8));
		for (TokenElementInfo element : elements) {
			List<CloneChunk> chunks = CloneUnitNormalizer.createChunks(CloneUnitNormalizer.createUnits(element),
					chunkLength);
			// Copied into an ArrayList because that is the stored value type.
			setValue(element.getUniformPath(), new ArrayList<>(chunks));
		}
	}

	/** Returns the chunks of the file (empty if it has none). */
	public List<CloneChunk> getChunks(String uniformPath) throws StorageException {
		ArrayList<CloneChunk> chunks = getValue(uniformPath);
		if (chunks == null) {
			// A file without chunks gets a new empty list, so callers need no null check.
			return new ArrayList<>();
		}
		return chunks;
	}

	/** Removes the chunks of the files. */
	public void removeFiles(Collection<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}

	@Override
	protected boolean isHiddenKey(String key) {
		// Keeps the chunk length entry apart from the file keys.
		return CHUNK_LENGTH_KEY.equals(key);
	}
}
