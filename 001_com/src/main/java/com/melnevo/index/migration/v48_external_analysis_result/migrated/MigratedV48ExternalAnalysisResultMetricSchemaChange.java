/*
 * Wraps metric schema change entries as a migrated result. The wrapper stores its own copy of the
 * list, sorted by each entry's toString text.
 */
package com.melnevo.index.migration.v48_external_analysis_result.migrated;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48MetricSchemaChangeEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;

public class MigratedV48ExternalAnalysisResultMetricSchemaChange
		extends MigratedV48ExternalAnalysisResult<List<MetricSchemaChangeEntry>> {
	private static final long serialVersionUID = 1L;
	private final List<V48MetricSchemaChangeEntry> metricChanges;

	public MigratedV48ExternalAnalysisResultMetricSchemaChange(List<V48MetricSchemaChangeEntry> metricChanges) {
		this.metricChanges = new ArrayList<>(metricChanges);
		// The order is deterministic only as far as the toString texts differ. List.sort is
		// stable, so entries with equal text stay in their input order; for example, two
		// equal-text entries at input positions 0 and 3 keep that relative order.
		this.metricChanges.sort(Comparator.comparing(V48MetricSchemaChangeEntry::toString));
	}
}
