package com.melnevo.index.external.update;

import java.util.List;

import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Updates {@link TokenElementIndex} and {@link ElementHistoryIndex}. */
public class TokenElementIndexesUpdater {

	/**
	 * Informations about elements (files) present in a revision (like their
	 * hash).
	 */
	private final TokenElementIndex elementIndex;

	/**
	 * Contains historic data about elements aka. past revisions where these
	 * elements were changed (edited or added).
	 */
	private final ElementHistoryIndex elementHistoryIndex;

	/** Constructor */
	public TokenElementIndexesUpdater(TokenElementIndex elementIndex, ElementHistoryIndex elementHistoryIndex) {
		this.elementIndex = elementIndex;
		this.elementHistoryIndex = elementHistoryIndex;
	}

	/**
	 * Calculates and stores deltas (what elements were added/changed) between
	 * the current revision and the files currently written to disk.
	 */
	public void calculateAndStoreAddedOrChangedHistory(CommitDescriptor commit,
			PairList<String, TokenElementInfo> elements) throws StorageException {
		// The result list is read by position, so it must hold one entry per path in the same
		// order as elements, with null marking a path the index does not know yet.
		List<TokenElementInfo> existingEntries = elementIndex.getValues(elements.extractFirstList());

		PairList<String, ElementHistoryEntry> historyEntries = new PairList<>();
		PairList<String, TokenElementInfo> changedOrNewElements = new PairList<>();

		for (int i = 0; i < elements.size(); i++) {
			TokenElementInfo existingEntry = existingEntries.get(i);
			String uniformPath = elements.getFirst(i);
			if (existingEntry != null) {
				// An element whose text is unchanged gets no history entry and is not rewritten,
				// so only real edits appear in the history.
				if (!existingEntry.getText().equals(elements.getSecond(i).getText())) {
					historyEntries.add(uniformPath, new ElementHistoryEntry(ERepositoryChangeType.EDIT, commit));
					changedOrNewElements.add(uniformPath, elements.getSecond(i));
				}
			} else {
				// A path with no stored entry counts as added in this commit.
				historyEntries.add(uniformPath, new ElementHistoryEntry(ERepositoryChangeType.ADD, commit));
				changedOrNewElements.add(uniformPath, elements.getSecond(i));
			}
		}
		// History is written before the element index; both lists are built in the same loop, so
		// they name the same paths.
		elementHistoryIndex.setValues(historyEntries);
		elementIndex.setValues(changedOrNewElements);
	}
}
