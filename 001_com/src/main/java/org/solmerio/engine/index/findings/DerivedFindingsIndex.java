package org.solmerio.engine.index.findings;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Findings derived from the findings of other files (e.g. findings of generated code shown on their models). */
@Index(name = DerivedFindingsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class DerivedFindingsIndex extends FindingsIndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "derived-findings";

	/** Constructor. */
	public DerivedFindingsIndex(IStore store) {
		// Same storage options as FindingsIndex, but a separate index name. Derived findings are
		// stored apart from the files' own findings.
		super(store);
	}
}
