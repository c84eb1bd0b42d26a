package com.melnevo.index.testcoverage;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;

/**
 * Index that maps from uniform path to the {@link ProbeCoverageInfo}.
 */
@Index(name = ProbeCoverageIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class ProbeCoverageIndex extends CoverageIndexBase<ProbeCoverageInfo> {

	/** Index name. */
	public static final String INDEX_NAME = "probe-coverage";

	/** Constructor. */
	public ProbeCoverageIndex(IStore store) {
		// Per the annotation, stored values are compressed and kept separately for each branch.
		super(store);
	}
}
