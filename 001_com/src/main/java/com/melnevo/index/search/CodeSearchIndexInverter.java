/*
 * Keeps the inverted token index in step with the per-source base index by recomputing posting
 * lists only for texts touched by a delta. The framework passes the base index and its key delta
 * through setCodeSearchIndexAndDelta, which must run before process. process turns changed and
 * deleted keys into sources and reads their new tokens from the base index and their old tokens
 * from the inverted index. It then rebuilds the posting list of each affected lowercase text and
 * writes the old-token record and the posting lists back.
 */
package com.melnevo.index.search;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Converts the base source (tokens by source) into the inverted code search index (token postings).
 */
@ASolmeRioProcessor
public class CodeSearchIndexInverter extends SolmeRioProcessorBase {

	/** The input index. */
	private CodeSearchIndex codeSearchIndex;

	/** The data about the changed keys of the input index */
	private KeyDelta codeSearchDelta;

	/** The output index. */
	@ASolmeRioFieldParameter(parameter = "code-search-inverted", attribute = "rw-index")
	public InvertedCodeSearchIndex invertedCodeSearchIndex;

	/** Sets the input index and delta information. */
	@ASolmeRioParameter(name = "code-search-base", minOccurrences = 1, maxOccurrences = 1)
	public void setCodeSearchIndexAndDelta(@ASolmeRioAttribute(name = "r-index") CodeSearchIndex codeSearchIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta codeSearchDelta) {
		this.codeSearchIndex = codeSearchIndex;
		this.codeSearchDelta = codeSearchDelta;
	}

	/** Updates the inverted index from the changed sources of the input index. */
	@Override
	public Void process() throws SolmeRioException {
		Set<SearchSource> changedSources = new HashSet<>();
		for (StorageKey key : codeSearchDelta.getAddedOrChangedKeys()) {
			changedSources.add(CodeSearchIndex.parseKey(key.getBytes()));
		}

		// New tokens are fetched before deleted keys are added to the set, so only added or
		// changed sources are read from the base index.
		List<SearchToken> newTokens = codeSearchIndex
				.getTokensBySource(changedSources);

		for (StorageKey key : codeSearchDelta.getDeletedKeys()) {
			changedSources.add(CodeSearchIndex.parseKey(key.getBytes()));
		}

		// Deleted sources are included here so that texts found only in removed sources still
		// count as affected and lose their postings.
		List<SearchToken> oldTokens = invertedCodeSearchIndex.getOldTokensBySource(changedSources);

		Set<String> affectedTokens = new HashSet<>();
		ListMap<String, SearchToken> newTokensByText = new ListMap<>();
		for (SearchToken token : oldTokens) {
			// Texts are lowercased, so "Foo" and "foo" share one posting list.
			affectedTokens.add(token.getText().toLowerCase());
		}
		for (SearchToken token : newTokens) {
			String lowerCaseText = token.getText().toLowerCase();
			affectedTokens.add(lowerCaseText);
			newTokensByText.add(lowerCaseText, token);
		}

		// The sorted order fixes positions: entry i of every list below belongs to
		// tokenTexts.get(i).
		List<String> tokenTexts = CollectionUtils.sort(affectedTokens);

		List<List<SearchToken>> invertedTokensByText = determineUpdatedInvertedTokens(newTokensByText, changedSources,
				tokenTexts);

		// Old tokens were read above, before this call overwrites them.
		invertedCodeSearchIndex.updateOldTokens(codeSearchIndex, codeSearchDelta);
		invertedCodeSearchIndex.updateInvertedTokens(tokenTexts, invertedTokensByText);

		return null;
	}

	/** Determines the updated lists of inverted tokens. */
	private List<List<SearchToken>> determineUpdatedInvertedTokens(ListMap<String, SearchToken> newTokensByText,
			Set<SearchSource> changedSources, List<String> tokenTexts) throws StorageException {
		List<List<SearchToken>> invertedTokensByText = invertedCodeSearchIndex.getTokensByText(tokenTexts);

		for (int i = 0; i < tokenTexts.size(); i++) {
			List<SearchToken> list = invertedTokensByText.get(i);
			// Postings of every changed or deleted source are dropped, and only their current
			// tokens are added back.
			list.removeIf(token -> changedSources.contains(token.getSearchSource()));

			String text = tokenTexts.get(i);
			// A text that no source still contains keeps only its other postings, which may leave
			// an empty list.
			if (newTokensByText.containsCollection(text)) {
				list.addAll(newTokensByText.getCollection(text));
			}
		}
		return invertedTokensByText;
	}

}
