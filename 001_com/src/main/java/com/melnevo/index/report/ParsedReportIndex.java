/*
 * Declares a project-level value index, registered as parsed-report-content with compressed and
 * branched storage, whose values are ExternalAnalysisImportInfos objects serialized by the base
 * class; it adds no behavior beyond that registration.
 */
package com.melnevo.index.report;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/**
 * Caching index that stores the {@link ExternalAnalysisImportInfos} read from raw report files.
 */
@Index(name = ParsedReportIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class ParsedReportIndex extends SerializationBasedValueIndexBase<ExternalAnalysisImportInfos>
		implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "parsed-report-content";

	/** Constructor. */
	public ParsedReportIndex(IStore store) {
		// Reading, writing and serialization are all left to the base class, which gets this
		// store.
		super(store);
	}
}
