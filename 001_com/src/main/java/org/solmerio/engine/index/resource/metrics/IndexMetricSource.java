package org.solmerio.engine.index.resource.metrics;

import java.util.Objects;

/** A metric whose values are stored in a partition of the {@link MetricsIndex}. */
public class IndexMetricSource implements IMetricSource {

	/**
	 * Instances are serialized inside the source list of the metric schema index. The fixed
	 * serialVersionUID keeps stored sources readable.
	 */
	private static final long serialVersionUID = 1L;

	/** The partition of the metrics index. */
	private final String metricPartition;

	/** Constructor. */
	public IndexMetricSource(String metricPartition) {
		this.metricPartition = metricPartition;
	}

	/** Returns the partition of the metrics index. */
	public String getMetricPartition() {
		return metricPartition;
	}

	@Override
	public boolean equals(Object other) {
		// Equality depends only on the partition. MetricDirectoryIndexSynchronizer builds a new
		// instance and finds a metric's position with indexOf, which relies on this.
		return other instanceof IndexMetricSource
				&& Objects.equals(metricPartition, ((IndexMetricSource) other).metricPartition);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(metricPartition);
	}

	@Override
	public String toString() {
		return "Metrics index partition " + metricPartition;
	}
}
