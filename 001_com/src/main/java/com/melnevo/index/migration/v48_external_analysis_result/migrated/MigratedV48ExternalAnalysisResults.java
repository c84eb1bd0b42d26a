/*
 * Collects migrated results into lists keyed by the serialized class name that a ClassNameMigrator
 * reports for each result's runtime class.
 */
package com.melnevo.index.migration.v48_external_analysis_result.migrated;

import com.melnevo.index.migration.ClassNameMigrator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MigratedV48ExternalAnalysisResults implements Serializable {
	private static final long serialVersionUID = 1L;

	public final Map<String, List<MigratedV48ExternalAnalysisResult<?>>> results = new HashMap<>();

	public void addResult(MigratedV48ExternalAnalysisResult<?> result, ClassNameMigrator classNameMigrator) {
		String className = classNameMigrator.getSerializedClassName(result.getClass());
		// A bucket is created only for the first result of a class; later results of that class
		// are appended in call order.
		results.putIfAbsent(className, new ArrayList<>());
		results.get(className).add(result);
	}

	/**
	 * Each bucket is created together with its first entry, so this returns true only while no
	 * result has been added.
	 */
	public boolean isEmpty() {
		return results.isEmpty();
	}
}
