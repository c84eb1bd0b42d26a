package com.melnevo.index.findings;

import org.solmerio.engine.index.core.PathLookupIndex;

/**
 * Common logic that tool specific analyzers (e.g. Checkstyle, PMD) must perform.
 */
public abstract class FindingReportAnalyzerBase {

	/** Lookup to map the path reported by the tool to the uniform path */
	protected final PathLookupIndex pathLookupIndex;

	/** Create new instance */
	protected FindingReportAnalyzerBase(PathLookupIndex pathLookupIndex) {
		// Subclasses use this to map paths reported by the tool to uniform paths.
		this.pathLookupIndex = pathLookupIndex;
	}

}
