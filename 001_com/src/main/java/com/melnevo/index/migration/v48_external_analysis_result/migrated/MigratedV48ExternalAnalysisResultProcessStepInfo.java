/*
 * Wraps external process step info as a migrated result. The given reference is held unchanged in
 * a final field and is neither copied nor validated.
 */
package com.melnevo.index.migration.v48_external_analysis_result.migrated;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ExternalProcessStepInfo;

public class MigratedV48ExternalAnalysisResultProcessStepInfo
		extends MigratedV48ExternalAnalysisResult<V48ExternalProcessStepInfo> {
	private static final long serialVersionUID = 1L;
	private final V48ExternalProcessStepInfo processInfo;

	public MigratedV48ExternalAnalysisResultProcessStepInfo(V48ExternalProcessStepInfo processInfo) {
		this.processInfo = processInfo;
	}
}
