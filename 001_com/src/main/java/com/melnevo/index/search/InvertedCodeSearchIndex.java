package com.melnevo.index.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Index persisting an inverted index of the code search tokens. */
@Index(name = InvertedCodeSearchIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK})
public class InvertedCodeSearchIndex extends IndexBase implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "code-search-inverted";

	/** Prefix for data keys of old code search index entries. */
	private static final byte[] OLD_DATA_PREFIX = { 'o' };

	/** Prefix for data keys of the inverted code search index. */
	private static final byte[] INVERTED_DATA_PREFIX = { 'i' };

	/** Constructor for index read. */
	public InvertedCodeSearchIndex(IStore store) {
		super(store);
	}

	/** Read the old stored {@link SearchToken}s for the given {@link SearchSource}s. */
	public List<SearchToken> getOldTokensBySource(Collection<SearchSource> sources)
			throws StorageException {
		return CodeSearchIndex.getTokensBySource(sources, store, OLD_DATA_PREFIX);
	}

	/** Update the old {@link SearchToken}s from the given code search delta. */
	public void updateOldTokens(CodeSearchIndex codeSearchIndex, KeyDelta codeSearchDelta)
			throws StorageException {
		// Old entries mirror the code search index under the 'o' prefix. Deleted keys are removed
		// there under the same prefix.
		if (!codeSearchDelta.getDeletedKeys().isEmpty()) {
			store.remove(CollectionUtils.map(codeSearchDelta.getDeletedKeys(),
					key -> ByteArrayUtils.concat(OLD_DATA_PREFIX, key.getBytes())));
		}

		if (!codeSearchDelta.getAddedOrChangedKeys().isEmpty()) {
			List<byte[]> rawKeys = CollectionUtils.map(codeSearchDelta.getAddedOrChangedKeys(),
					StorageKey::getBytes);
			// The raw bytes are copied as they are, in key order, so rawData must line up
			// one-to-one with rawKeys for the zip.
			List<byte[]> rawData = codeSearchIndex.getRawData(rawKeys);

			store.put(PairList.zip(CollectionUtils.map(rawKeys,
					key -> ByteArrayUtils.concat(OLD_DATA_PREFIX, key)), rawData));
		}
	}

	/** Finds {@link SearchToken}s by their exact text. */
	public List<List<SearchToken>> getTokensByText(List<String> tokenTexts) throws StorageException {
		// Lookup lowercases the text, but updates do not, so callers must pass lowercased texts to
		// updateInvertedTokens for the keys to match.
		List<byte[]> values = store.get(CollectionUtils.map(tokenTexts,
				text -> makeInvertedDataKey(text.toLowerCase())));

		return CollectionUtils.map(values, value -> CodeSearchIndex.deserializeTokens(value, null));
	}

	/**
	 * Update the inverted {@link SearchToken}s based on the given informations
	 * about the updated tokens.
	 */
	public void updateInvertedTokens(List<String> tokenTexts, List<List<SearchToken>> tokenLists)
			throws StorageException {
		CCSMAssert.isTrue(tokenTexts.size() == tokenLists.size(), "Both input list must have same number of elements!");

		List<byte[]> keysToRemove = new ArrayList<>();
		PairList<byte[], byte[]> keysValues = new PairList<byte[], byte[]>();

		for (int i = 0; i < tokenTexts.size(); i++) {
			byte[] key = makeInvertedDataKey(tokenTexts.get(i));

			// A null or empty token list deletes the key instead of storing an empty entry.
			if (CollectionUtils.isNullOrEmpty(tokenLists.get(i))) {
				keysToRemove.add(key);
			} else {
				keysValues.add(key, CodeSearchIndex.serializeTokens(tokenLists.get(i), false));
			}
		}

		if (!keysToRemove.isEmpty()) {
			store.remove(keysToRemove);
		}
		if (!keysValues.isEmpty()) {
			store.put(keysValues);
		}
	}

	/**
	 * Create data key for inverted index.
	 */
	private static byte[] makeInvertedDataKey(String tokenText) {
		return ByteArrayUtils.concat(INVERTED_DATA_PREFIX, StringUtils.stringToBytes(tokenText));
	}

	/** Finds {@link SearchToken}s by their prefix. */
	public List<SearchToken> getTokensByPrefix(String prefix, int maxResults) throws StorageException {
		// The limit is applied to keys before reading values. Each returned token is only the
		// first one of its entry, so this yields one token per distinct text.
		List<byte[]> keys = StorageUtils.listKeysStartingWith(makeInvertedDataKey(prefix), store);
		if (keys.size() > maxResults) {
			keys = keys.subList(0, maxResults);
		}

		List<byte[]> values = store.get(keys);

		return CollectionUtils.map(values,
				value -> CodeSearchIndex.deserializeTokens(value, null).get(0));
	}
}
