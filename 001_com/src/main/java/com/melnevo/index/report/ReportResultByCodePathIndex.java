package com.melnevo.index.report;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/**
 * Index that maps absolute paths of the source files the report results are connected to to the report result.
 */
@Index(name = ReportResultByCodePathIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class ReportResultByCodePathIndex extends SerializationBasedValueIndexBase<ExternalAnalysisImportInfos>
		implements IProjectIndex {

	/** The name of the index */
	public static final String INDEX_NAME = "parsed-report-by-path";

	/** Constructor. */
	public ReportResultByCodePathIndex(IStore store) {
		// Storage options come from the @Index annotation: values are compressed and kept per
		// branch. Keys are source file paths, not report paths as in ParsedReportIndex.
		super(store);
	}

}
