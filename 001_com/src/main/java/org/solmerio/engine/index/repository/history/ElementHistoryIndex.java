package org.solmerio.engine.index.repository.history;

import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IUniformPathKeyIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores the last change of each element by uniform path. Being branched, it yields the history of an element when
 * read at different commits.
 */
@Index(name = ElementHistoryIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class ElementHistoryIndex extends SerializationBasedValueIndexBase<ElementHistoryEntry>
		implements IProjectIndex, IUniformPathKeyIndex<ElementHistoryEntry> {

	/** The name of the index. */
	public static final String INDEX_NAME = "elementhistory";

	/** Constructor. */
	public ElementHistoryIndex(IStore store) {
		// The class adds no behavior; reading the history at a commit depends on the BRANCHED
		// option in the annotation above.
		super(store);
	}
}
