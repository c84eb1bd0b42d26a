/*
 * Wraps library type names as a migrated result. The names are copied into a TreeSet, which orders
 * them naturally and keeps one entry per distinct name.
 */
package com.melnevo.index.migration.v48_external_analysis_result.migrated;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class MigratedV48ExternalAnalysisResultLibraryTypes
		extends MigratedV48ExternalAnalysisResult<Set<String>> {
	private static final long serialVersionUID = 1L;
	private final Set<String> libraryTypes;

	public MigratedV48ExternalAnalysisResultLibraryTypes(Collection<String> libraryTypes) {
		this.libraryTypes = new TreeSet<>(libraryTypes);
	}
}
