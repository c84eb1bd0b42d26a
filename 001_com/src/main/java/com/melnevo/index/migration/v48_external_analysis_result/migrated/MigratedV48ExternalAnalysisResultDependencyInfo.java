/*
 * Wraps dependency info as a migrated result. The given reference is stored directly in a final
 * field, so later changes the caller makes to that object are visible through this wrapper.
 */
package com.melnevo.index.migration.v48_external_analysis_result.migrated;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ExternalDependencyInfo;

public class MigratedV48ExternalAnalysisResultDependencyInfo
		extends MigratedV48ExternalAnalysisResult<V48ExternalDependencyInfo> {
	private static final long serialVersionUID = 1L;
	private final V48ExternalDependencyInfo dependencyInfo;

	public MigratedV48ExternalAnalysisResultDependencyInfo(V48ExternalDependencyInfo dependencyInfo) {
		this.dependencyInfo = dependencyInfo;
	}
}
