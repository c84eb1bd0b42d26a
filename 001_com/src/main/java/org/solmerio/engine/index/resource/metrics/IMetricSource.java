package org.solmerio.engine.index.resource.metrics;

import java.io.Serializable;

/**
 * Describes where the values of a metric of the metric schema come from (e.g. a partition of the
 * {@link MetricsIndex}). The metric sources of a project are stored in the {@link MetricSchemaIndex}.
 */
public interface IMetricSource extends Serializable {
	// marker interface
}
