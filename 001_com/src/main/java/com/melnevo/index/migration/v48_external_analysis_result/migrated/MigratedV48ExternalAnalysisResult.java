/*
 * Serializable base type that every migrated result wrapper extends, parameterized by its payload
 * type.
 */
package com.melnevo.index.migration.v48_external_analysis_result.migrated;

import java.io.Serializable;

public abstract class MigratedV48ExternalAnalysisResult<ResultType> implements Serializable {
	private static final long serialVersionUID = 1L;
}
