package com.melnevo.index.search;

import com.melnevo.index.utils.StringPoolDeserializer;
import com.melnevo.index.utils.StringPoolSerializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Holds search tokens from all source files.
 */
@Index(name = CodeSearchIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class CodeSearchIndex extends IndexBase implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "code-search-base";

	/** Creates a new index in the given store. */
	public CodeSearchIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores the given tokens in the index. If there already tokens for the files, the stored ones are overwritten.
	 */
	public void storeTokens(List<SearchToken> tokens) throws StorageException {
		// Tokens are grouped per source first so that each source gets exactly one stored value.
		// The whole token list of a source is replaced, never merged with what was stored before.
		ListMap<ByteArrayWrapper, SearchToken> grouped = new ListMap<>();
		for (SearchToken token : tokens) {
			// ByteArrayWrapper supplies content equality, which plain byte arrays lack as map
			// keys.
			byte[] key = makeKey(token.getSourceType(), token.getSourceName());
			grouped.add(new ByteArrayWrapper(key), token);
		}

		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (ByteArrayWrapper key : grouped.getKeys()) {
			// The source is omitted in the stored value because the key already encodes it.
			// deserializeTokens must therefore be given the source when reading these values.
			keysValues.add(key.getBytes(), serializeTokens(grouped.getCollection(key), true));
		}
		store.put(keysValues);
	}

	/** Removes all tokens from the index that belongs to one of the given sources. */
	public void removeSources(ESearchTokenSourceType sourceType, List<String> sourceNames) throws StorageException {
		store.remove(CollectionUtils.map(sourceNames, sourceName -> makeKey(sourceType, sourceName)));
	}

	/**
	 * Create index key. The first byte encodes the source type, the remaining bytes are the source name.
	 */
	private static byte[] makeKey(ESearchTokenSourceType sourceType, String sourceName) {
		// For example, a type with encoding byte 2 and name "a.c" gives the bytes {2,'a','.','c'}.
		// parseKey relies on exactly one type byte coming first.
		return ByteArrayUtils.concat(new byte[] { sourceType.getEncodingByte() }, StringUtils.stringToBytes(sourceName));
	}

	/** Creates a key for the {@link SearchSource}. */
	private static byte[] makeKey(SearchSource source) {
		return makeKey(source.getSourceType(), source.getSourceName());
	}

	/** Parses a key into a SearchSource info. Inverse of {@link #makeKey(ESearchTokenSourceType, String)} */
	static SearchSource parseKey(byte[] key) {
		// The key must hold at least one byte. A key of length 1 gives an empty source name.
		return new SearchSource(ESearchTokenSourceType.fromEncodingByte(key[0]),
				StringUtils.bytesToString(Arrays.copyOfRange(key, 1, key.length)));
	}

	/** Returns the tokens per source file. The order of the tokens is arbitrary. */
	public List<SearchToken> getTokensBySource(Collection<SearchSource> sources) throws StorageException {
		return getTokensBySource(sources, this.store, null);
	}

	/** Retrieves the tokens by the given sources. */
	static List<SearchToken> getTokensBySource(Collection<SearchSource> sources, IStore store, byte[] prefix)
			throws StorageException {
		List<SearchSource> sourcesList = new ArrayList<>(sources);
		List<byte[]> keys = CollectionUtils.map(sourcesList, CodeSearchIndex::makeKey);
		// Keys can be prefixed so that a store holding several namespaces can be read with the
		// same source keys.
		if (prefix != null) {
			keys = CollectionUtils.map(keys, key -> ByteArrayUtils.concat(prefix, key));
		}
		List<byte[]> values = store.get(keys);
		List<SearchToken> result = new ArrayList<>();
		// Values line up with the keys by position. A source that has nothing stored yields a null
		// value, which adds no tokens.
		for (int i = 0; i < sourcesList.size(); i++) {
			result.addAll(deserializeTokens(values.get(i), sourcesList.get(i)));
		}
		return result;
	}

	/** Returns the raw data store for the given keys. */
	List<byte[]> getRawData(List<byte[]> rawKeys) throws StorageException {
		return store.get(rawKeys);
	}

	/**
	 * Serializes a list of tokens to a byte array. If <code>omitSource</code> is set to <code>true</code>, the data
	 * about
	 * the source will not be serialized. This can be used to optimize storage if the tokens are already stored by file.
	 */
	static byte[] serializeTokens(List<SearchToken> tokens, boolean omitSource) {
		// This sorts the caller's list in place, so the list passed in must be mutable and its
		// order changes. Sorting gives a stable byte layout for equal token sets.
		tokens.sort(Comparator.comparingLong(SearchToken::getOffset).thenComparing(SearchToken::getText));
		StringPoolSerializer serializer = new StringPoolSerializer() {

			/** Writes tokens to the data output stream. */
			@Override
			protected void serializeData(DataOutputStream dos) throws IOException {
				dos.writeInt(tokens.size());
				for (SearchToken token : tokens) {
					writeToken(omitSource, dos, token);
				}
			}

			/** Writes a single token to the data output stream. */
			private void writeToken(boolean omitSource, DataOutputStream dos, SearchToken token) throws IOException {
				writeString(token.getText(), dos);
				dos.writeInt(token.getOffset());
				dos.writeByte(token.getSignificance());

				if (!omitSource) {
					dos.writeByte(token.getSourceType().getEncodingByte());
					writeString(token.getSourceName(), dos);
				}
			}
		};
		// The pool is filled before serialize runs, so every string that writeString writes must
		// already have been added. The omitSource flag must match the one writeToken uses.
		fillStringPool(tokens, omitSource, serializer);

		return serializer.serialize();
	}

	/** Fills the string pool of the serializer with the strings included in the tokens. */
	private static void fillStringPool(List<SearchToken> tokens, boolean omitSource, StringPoolSerializer serializer) {
		for (SearchToken token : tokens) {
			serializer.addString(token.getText());
			if (!omitSource) {
				serializer.addString(token.getSourceName());
			}
		}
	}

	/**
	 * Reconstructs the tokens that were serialized with {@link CodeSearchIndex#serializeTokens(List, boolean)}. If the
	 * source type/source name information is included in the byte array, <code>source</code> must be
	 * <code>null</code>; otherwise it provides the source for all tokens.
	 */
	static List<SearchToken> deserializeTokens(byte[] value, SearchSource source) {
		// A missing value reads as no tokens rather than an error.
		if (value == null) {
			return new ArrayList<>();
		}

		List<SearchToken> result = new ArrayList<>();
		new StringPoolDeserializer() {
			@Override
			protected void deserializeData(DataInputStream din) throws IOException {
				int numberOfTokens = din.readInt();
				for (int i = 0; i < numberOfTokens; i++) {
					result.add(readSearchToken(source, din));
				}
			}

			private SearchToken readSearchToken(SearchSource source, DataInputStream din) throws IOException {
				String text = readString(din);
				int offset = din.readInt();
				byte significance = din.readByte();
				ESearchTokenSourceType sourceType;
				String sourceName;
				// The read order must mirror writeToken exactly: text, offset, significance, and
				// then, only when the source was serialized, the type byte and the name.
				if (source == null) {
					sourceType = ESearchTokenSourceType.fromEncodingByte(din.readByte());
					sourceName = readString(din);
				} else {
					sourceType = source.getSourceType();
					sourceName = source.getSourceName();
				}
				return new SearchToken(text, sourceType, sourceName, offset, significance);
			}
		}.deserialize(value);
		return result;
	}

}
